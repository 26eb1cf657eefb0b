// Stand-in for the set-top box's IPTV library: the box's one manager keeps the status listener, and
// the box (here the example or a test) delivers each status event to it through notifyStatus.
package com.kaon.iptvlibrary

import android.content.Context
import android.os.Bundle

class HOrangeIpTvManager private constructor() {
    fun interface OnIptvStatusListener {
        fun onIptvStatus(retCode: Int, eventArgs: Bundle)
    }

    private var statusListener: OnIptvStatusListener? = null

    fun setOnIptvStatusListener(listener: OnIptvStatusListener?) {
        statusListener = listener
    }

    fun notifyStatus(retCode: Int, eventArgs: Bundle) {
        statusListener?.onIptvStatus(retCode, eventArgs)
    }

    companion object {
        private val manager = HOrangeIpTvManager()

        fun getManager(context: Context): HOrangeIpTvManager = manager
    }
}
