/*
 * Adapts an Android TvView to the analytics PlayerAdapter, turning TvInputCallback events and IPTV
 * status events from the manager into start, join and error events. In IPTV mode, join waits for
 * the first displayed frame, which also starts a main-looper task that, every 60 seconds while
 * joined, reports packet loss since the last report and adds multicast affection time to content
 * metrics. Bitrate comes from the latest status event's input rate and is handed out once.
 * fireStop and unregisterListeners stop the task, and fireStop also clears the QoS counters.
 */
package com.npaw.kaon

import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.os.Handler
import android.os.Looper
import com.kaon.iptvlibrary.HOrangeIpTvManager
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.shared.extensions.Log

class KaonAdapter(player: TvView) : PlayerAdapter<TvView>(player) {

    companion object {
        // Errors
        private const val ERROR_VIDEO_UNAVAILABLE_WEAK_SIGNAL =
            "error.video.unavailable.weak.signal"
        private const val ERROR_VIDEO_UNAVAILABLE_REASON_UNKNOWN =
            "error.video.unavailable.reason.unknown"

        /**
         * In packets per second and compared with a strict greater-than, so over a 60 s interval
         * 180 lost packets (3.0) is not affected but 181 (about 3.02) is.
         */
        private const val DEFAULT_PACKET_LOSS_THRESHOLD = 3.0
    }

    private var mOrangeIpTvManager: HOrangeIpTvManager? = null
    var kaonTvInputCallback: TvView.TvInputCallback? = null

    /**
     * -1 means no unreported bitrate, and getBitrate then returns null.
     */
    private var lastBitrateReported = -1L
    private var iptvMode: Boolean = false

    /* QoS */
    private var packetsLostReported: Int = 0
    private var packetsLost: Int = 0
    private val qosReportingFrequencyMs: Long = 60000
    /**
     * In milliseconds; it grows by a whole 60000 for each affected interval and is cleared only in
     * fireStop.
     */
    private var multicastAffectionTime: Long = 0 // Accumulated time

    private var packetLossThreshold: Double = DEFAULT_PACKET_LOSS_THRESHOLD

    /* Periodic QoS reporting task */
    private val qosHandler = Handler(Looper.getMainLooper())
    /**
     * Set when the runnable runs, not when it is posted; activateQoSTask still queues only one
     * copy because it removes pending callbacks before posting.
     */
    private var qosTaskRunning = false
    private val qosRunnable = object : Runnable {
        override fun run() {
            // The loop keeps rescheduling only while IPTV mode is on and a video adapter is
            // attached; reports are skipped while not joined, but the timer keeps running.
            if (iptvMode && videoAdapter != null) {
                qosTaskRunning = true
                if (flagsState.isJoined) {
                    reportQoS()
                }
                qosHandler.postDelayed(this, qosReportingFrequencyMs)
            } else {
                qosTaskRunning = false
            }
        }
    }

    init {
        // The manager must be fetched before registerListeners, otherwise the status listener
        // would not be attached.
        mOrangeIpTvManager = HOrangeIpTvManager.getManager(player.context)
        registerListeners()
    }

    fun setIptvMode(iptvMode: Boolean) {
        Log.analytics.debug("KaonAdapter: setIptvMode: $iptvMode")
        this.iptvMode = iptvMode
    }

    /**
     * Starts the periodic QoS loop immediately unless a run has already marked it running.
     */
    private fun activateQoSTask() {

        if (qosTaskRunning) {
            return
        } else {
            deactivateQoSTask()
            qosHandler.post(qosRunnable)
        }
    }

    private fun deactivateQoSTask() {
        qosTaskRunning = false
        qosHandler.removeCallbacks(qosRunnable)
    }

    override fun registerListeners() {
        super.registerListeners()
        // Outside IPTV mode the event is dropped entirely, so neither loss counts nor bitrate are
        // updated.
        mOrangeIpTvManager?.setOnIptvStatusListener { retCode, eventArgs ->
            if (!iptvMode) return@setOnIptvStatusListener

            val firstDisplayed = eventArgs.getBoolean("firstDisplayed", false)
            if (firstDisplayed) {
                fireJoin()

                activateQoSTask()

                Log.analytics.debug("KaonAdapter: onFirstDisplayed")
            }

            // If the event has no lostPacket entry, the current count is kept, so loss not yet
            // reported still counts in the next interval.
            packetsLost = eventArgs.getInt("lostPacket", packetsLost)

            // A missing inputRate and an explicit -1 both give no bitrate.
            val bitrate = eventArgs.getInt("inputRate", -1).takeIf { it != -1 }?.toLong()

            // Multiplied by 8, so an inputRate of 500000 becomes 4000000; an event without
            // inputRate clears any value not yet read.
            lastBitrateReported = bitrate?.let { it * 8 } ?: -1
        }

        player?.setCallback(object : TvView.TvInputCallback() {

            override fun onVideoAvailable(inputId: String?) {
                // The external callback is notified first so the host app keeps receiving every
                // TvView event.
                kaonTvInputCallback?.onVideoAvailable(inputId)
                super.onVideoAvailable(inputId)

                fireStart()

                if (!iptvMode) {
                    // fires join at onFirstDisplayed if IPTV Mode is ON
                    fireJoin()
                }

                Log.analytics.debug("KaonAdapter: onVideoAvailable")
            }

            override fun onVideoUnavailable(inputId: String?, reason: Int) {
                kaonTvInputCallback?.onVideoUnavailable(inputId, reason)
                super.onVideoUnavailable(inputId, reason)
                // Reason codes other than these two produce no error.
                when (reason) {
                    TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN -> fireError(
                        reason.toString(),
                        "VIDEO_UNAVAILABLE_REASON_UNKNOWN"
                    )
                    TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL -> fireError(
                        reason.toString(),
                        "VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL"
                    )
                }

                Log.analytics.debug("KaonAdapter: onVideoUnavailable")
            }

            override fun onDisconnected(inputId: String?) {
                kaonTvInputCallback?.onDisconnected(inputId)
                super.onDisconnected(inputId)

                Log.analytics.debug("KaonAdapter: onDisconnected")
            }

            override fun onConnectionFailed(inputId: String?) {
                kaonTvInputCallback?.onConnectionFailed(inputId)
                super.onConnectionFailed(inputId)

                Log.analytics.debug("KaonAdapter: onConnectionFailed")
            }
        })
    }

    override fun getBitrate(): Long? {
        // Hands out the value once and then clears it, so a second call with no new status event
        // returns null.
        return if (lastBitrateReported == -1L) null else lastBitrateReported.also { lastBitrateReported = -1L }

    }

    override fun getPlayerName(): String? {
        return "TVView"
    }

    override fun unregisterListeners() {
        // Puts the external callback back on the TvView in place of the adapter's wrapper, even
        // when that callback is null.
        player?.setCallback(kaonTvInputCallback)
        mOrangeIpTvManager?.setOnIptvStatusListener(null)
        deactivateQoSTask()
        super.unregisterListeners()
    }

    override fun fireStop(params: Map<String, String>?) {
        // Marks all current losses as reported so they are not charged to the next view.
        resetQoS()
        multicastAffectionTime = 0
        super.fireStop(params)
        deactivateQoSTask()
    }

    private fun reportQoS() {

        // Packets lost
        val currentPacketLoss = (packetsLost - packetsLostReported).coerceAtLeast(0)
        if (currentPacketLoss > 0) {
            fireError(
                "IPTV_PACKET_LOSS",
                "Detected $currentPacketLoss packets lost during the last ${qosReportingFrequencyMs / 1000}s"
            )
        }

        // Calculate packets lost per second
        val packetLossPerSecond = currentPacketLoss / (qosReportingFrequencyMs / 1000.0)

        // Check if affected by multicast issues
        val isMulticastAffected = packetLossPerSecond > packetLossThreshold

        if (isMulticastAffected) {
            multicastAffectionTime += qosReportingFrequencyMs
        }

        // Add to content metrics if videoAdapter is registered
        videoAdapter?.let { adapter ->
            val contentMetrics = adapter.options.contentMetrics ?: adapter.analyticsOptions.contentMetrics
                ?: mutableMapOf<String, Any>().also { newMap ->
                    adapter.options.contentMetrics = newMap
                }

            // Only a mutable map gets the value; a read-only map is left unchanged.
            if (contentMetrics is MutableMap<*, *>) {
                (contentMetrics as MutableMap<String, Any>)["multicastaffectiontime"] = multicastAffectionTime
            }
        }

        // Reset for next interval
        resetQoS()
    }

    /**
     * Moves the baseline to the current total so the next interval counts only new losses.
     */
    private fun resetQoS() {
        packetsLostReported = packetsLost
    }

    /**
     * Set the packet loss threshold in packets/sec.
     * Default is 3.0.
     */
    fun setPacketLossThreshold(threshold: Double) {
        // A negative threshold marks every interval as affected, even one with zero loss.
        packetLossThreshold = threshold
        Log.analytics.debug("KaonAdapter: Packet-loss threshold set to $threshold")
    }
}
