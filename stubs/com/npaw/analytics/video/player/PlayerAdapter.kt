// Stand-in for the analytics library's player adapter: it keeps the view's flags and hands each event
// to the attached VideoAdapter, which keeps them in order in place of sending them.
package com.npaw.analytics.video.player

import com.npaw.analytics.video.VideoAdapter

open class PlayerAdapter<T>(player: T) {
    class FlagsState {
        var isStarted = false
        var isJoined = false
    }

    var player: T? = player
    var videoAdapter: VideoAdapter? = null
    val flagsState = FlagsState()

    open fun registerListeners() {}
    open fun unregisterListeners() {}
    open fun getBitrate(): Long? = null
    open fun getPlayerName(): String? = null

    private fun send(event: String) {
        videoAdapter?.events?.add(event)
    }

    fun fireStart() {
        if (flagsState.isStarted) return
        flagsState.isStarted = true
        send("start")
    }

    fun fireJoin() {
        if (!flagsState.isStarted || flagsState.isJoined) return
        flagsState.isJoined = true
        send("join")
    }

    fun fireError(code: String, message: String) {
        send("error $code: $message")
    }

    open fun fireStop(params: Map<String, String>?) {
        if (!flagsState.isStarted) return
        flagsState.isStarted = false
        flagsState.isJoined = false
        send("stop")
    }
}
