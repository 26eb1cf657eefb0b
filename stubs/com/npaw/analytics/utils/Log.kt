// Stand-in for the analytics library's own log category, reached as Log.analytics.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analyticsCategory = SharedLog.Category("analytics")
    val SharedLog.analytics: SharedLog.Category get() = analyticsCategory
}
