// Stand-in for the analytics library's video adapter: it keeps the options and, in order, the events
// that the player adapter fires.
package com.npaw.analytics.video

class VideoAdapter {
    class Options {
        var contentMetrics: Map<String, Any>? = null
    }

    val options = Options()
    val analyticsOptions = Options()
    val events = mutableListOf<String>()
}
