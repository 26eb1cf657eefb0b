/*
 * Checks KaonAdapter under Robolectric. Each test puts the adapter on a TvView and drives two
 * inputs: the callback the adapter installed in the view's mCallback field, and status events sent
 * through the IPTV manager's single shared instance. It then compares the events the VideoAdapter
 * recorded in order with the calls that reached the app's own callback. Loss reports wait on a
 * task on the main looper, so tests move that looper's clock forward 60 s to let one run.
 */
package com.npaw.kaon

import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.os.Bundle
import android.os.Looper
import com.kaon.iptvlibrary.HOrangeIpTvManager
import com.npaw.analytics.video.VideoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KaonAdapterTest {
    private val tvView = TvView(RuntimeEnvironment.getApplication())
    private val adapter = KaonAdapter(tvView)
    private val videoAdapter = VideoAdapter().also { adapter.videoAdapter = it }
    private val events get() = videoAdapter.events
    private val appCalls = mutableListOf<String>()
    /**
     * The app's own callback is handed to the adapter, so each test can check which view calls are
     * passed on to it.
     */
    private val app = object : TvView.TvInputCallback() {
        override fun onVideoAvailable(inputId: String?) { appCalls += "available" }
        override fun onVideoUnavailable(inputId: String?, reason: Int) { appCalls += "unavailable $reason" }
        override fun onDisconnected(inputId: String?) { appCalls += "disconnected" }
        override fun onConnectionFailed(inputId: String?) { appCalls += "connection failed" }
    }.also { adapter.kaonTvInputCallback = it }
    /**
     * This is a getter, not a stored value, so every read looks at the view again; after
     * unregisterListeners it is expected to return the app's callback.
     */
    private val tvInput get() = ReflectionHelpers.getField<TvView.TvInputCallback>(tvView, "mCallback")

    /**
     * Int values are stored with putInt and every other value is cast to Boolean, so only Int or
     * Boolean entries can be passed; retCode is always 0.
     */
    private fun status(vararg entries: Pair<String, Any>) = HOrangeIpTvManager.getManager(tvView.context)
        .notifyStatus(0, Bundle().apply { entries.forEach { (k, v) -> if (v is Int) putInt(k, v) else putBoolean(k, v as Boolean) } })

    /**
     * With the default of 0, this runs only the tasks already due and leaves the clock where it
     * is.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * The tests read Duration.ZERO here as meaning no task is queued.
     */
    private val nextTask get() = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime

    /**
     * The order matters: IPTV mode comes first, video available fires start, firstDisplayed fires
     * join, and idle runs whatever that queued.
     */
    private fun joinIptv() {
        adapter.setIptvMode(true)
        tvInput.onVideoAvailable("iptv")
        status("firstDisplayed" to true)
        idle()
    }

    private fun loss(n: Int) = "error IPTV_PACKET_LOSS: Detected $n packets lost during the last 60s"
    /**
     * Stays null until the adapter writes the metrics map into options.
     */
    private val affectedTime get() = videoAdapter.options.contentMetrics?.get("multicastaffectiontime")

    @Test
    fun exampleReportsBothViews() {
        assertEquals(listOf("start", "join", "error 2: VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL", "stop",
            "start", "join", loss(240), "stop"), KaonAdapterExample().play().events)
    }

    @Test
    fun plainViewStartsAndJoins() {
        tvInput.onVideoAvailable("hdmi1")
        assertEquals(listOf("start", "join"), events)
        assertEquals(listOf("available"), appCalls)
    }

    @Test
    fun iptvViewJoinsOnFirstDisplayed() {
        adapter.setIptvMode(true)
        tvInput.onVideoAvailable("iptv")
        assertEquals(listOf("start"), events)
        status("firstDisplayed" to true)
        assertEquals(listOf("start", "join"), events)
        status("lostPacket" to 240)
        idle(60)
        assertEquals(loss(240), events.last())
    }

    @Test
    fun unknownAndWeakSignalAloneAreErrors() {
        // All five reasons reach the app, but only reason 0 and reason 2 are expected to become
        // errors.
        for (reason in 0..4) tvInput.onVideoUnavailable("hdmi1", reason)
        assertEquals(listOf("error 0: VIDEO_UNAVAILABLE_REASON_UNKNOWN", "error 2: VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL"), events)
        assertEquals((0..4).map { "unavailable $it" }, appCalls)
    }

    @Test
    fun disconnectionsReachTheApp() {
        tvInput.onDisconnected("hdmi1")
        tvInput.onConnectionFailed("hdmi1")
        assertEquals(listOf("disconnected", "connection failed"), appCalls)
    }

    @Test
    fun bitrateIsTheInputRateTimesEightOnce() {
        // Ignored because IPTV mode is off; once it is on, 500000 × 8 gives 4000000, and a second
        // read with no new rate gives null.
        status("inputRate" to 500000)
        assertNull(adapter.getBitrate()) // IPTV mode is off
        adapter.setIptvMode(true)
        status("inputRate" to 500000)
        assertEquals(4000000L, adapter.getBitrate())
        assertNull(adapter.getBitrate())
        status("inputRate" to 500000)
        // A status without inputRate is expected to clear the stored rate.
        status("lostPacket" to 1)
        assertNull(adapter.getBitrate())
    }

    @Test
    fun playerNameIsTvView() = assertEquals("TVView", adapter.getPlayerName())

    @Test
    fun lossAboveTheThresholdCountsAsAffectedTime() {
        joinIptv()
        status("lostPacket" to 240)
        status("inputRate" to 500000) // no lostPacket: the loss not yet reported stays
        idle(60)
        assertEquals(loss(240), events.last())
        assertEquals(60000L, affectedTime)
        status("lostPacket" to 420) // 180 in 60 s: 3 a second is not above the threshold
        idle(60)
        assertEquals(loss(180), events.last())
        assertEquals(60000L, affectedTime)
        status("lostPacket" to 100) // the counter drops: no negative loss
        idle(60)
        assertEquals(loss(180), events.last())
    }

    @Test
    fun thresholdIsSettable() {
        // 150 lost in 60 s is 2.5 a second, which is above 2.0, so all 60000 ms count as affected.
        adapter.setPacketLossThreshold(2.0)
        joinIptv()
        status("lostPacket" to 150)
        idle(60)
        assertEquals(60000L, affectedTime)
    }

    @Test
    fun affectedTimeFallsBackToAnalyticsOptions() {
        // The map is set only on analyticsOptions, so the adapter is expected to write 0 into it
        // and leave options empty.
        val metrics = mutableMapOf<String, Any>()
        videoAdapter.analyticsOptions.contentMetrics = metrics
        joinIptv()
        assertEquals(0L, metrics["multicastaffectiontime"])
        assertNull(videoAdapter.options.contentMetrics)
    }

    @Test
    fun noLossIsReportedForAViewThatNeverJoined() {
        // No video-available call means no start, so firstDisplayed cannot fire join, and the loss
        // is never reported.
        adapter.setIptvMode(true)
        status("firstDisplayed" to true)
        status("lostPacket" to 240)
        idle(60)
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun stopDropsUnreportedLossAndZeroesAffectedTime() {
        joinIptv()
        status("lostPacket" to 240)
        idle(60)
        // 240 more packets are lost and then stop arrives before the next report, so that loss
        // must never appear; no task may stay queued either.
        status("lostPacket" to 480)
        adapter.fireStop(null)
        assertEquals("stop", events.last())
        assertEquals(Duration.ZERO, nextTask)
        joinIptv()
        idle(60)
        assertEquals("join", events.last())
        assertEquals(0L, affectedTime)
    }

    @Test
    fun qosTaskStopsOutsideIptvModeOrWithoutVideoAdapter() {
        joinIptv()
        // Leaving IPTV mode stops the task, so the loss recorded next is not reported until
        // firstDisplayed starts the task again.
        adapter.setIptvMode(false)
        idle(60)
        adapter.setIptvMode(true)
        status("lostPacket" to 240)
        idle(60)
        assertEquals("join", events.last())
        status("firstDisplayed" to true) // restarts the task
        idle()
        assertEquals(loss(240), events.last())
        // With no VideoAdapter the task is expected to stop rather than queue itself again.
        adapter.videoAdapter = null
        idle(60)
        assertEquals(Duration.ZERO, nextTask)
    }

    @Test
    fun unregisterHandsTheTvViewBackToTheApp() {
        adapter.setIptvMode(true)
        status("firstDisplayed" to true) // queues the QoS task
        adapter.unregisterListeners()
        assertSame(app, tvInput)
        tvInput.onVideoAvailable("hdmi1")
        status("inputRate" to 1)
        assertNull(adapter.getBitrate())
        assertEquals(listOf<String>(), events)
        assertEquals(Duration.ZERO, nextTask)
    }
}
