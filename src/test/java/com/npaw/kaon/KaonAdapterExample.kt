package com.npaw.kaon

import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.os.Bundle
import android.os.Looper
import com.kaon.iptvlibrary.HOrangeIpTvManager
import com.npaw.analytics.video.VideoAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Does the host's part: a TvView in Robolectric's application, a KaonAdapter on it, a plain view and
 * an IPTV view played through them, and what the analytics library received printed.
 */
@RunWith(RobolectricTestRunner::class)
class KaonAdapterExample {

    fun play(): VideoAdapter {
        val tvView = TvView(RuntimeEnvironment.getApplication())
        val adapter = KaonAdapter(tvView)
        adapter.kaonTvInputCallback = object : TvView.TvInputCallback() {
            override fun onVideoAvailable(inputId: String?) = println("app: video available on $inputId")
        }
        val videoAdapter = VideoAdapter()
        adapter.videoAdapter = videoAdapter
        val tvInput = ReflectionHelpers.getField<TvView.TvInputCallback>(tvView, "mCallback")
        val box = HOrangeIpTvManager.getManager(tvView.context)

        // A plain view
        tvInput.onVideoAvailable("hdmi1")
        tvInput.onVideoUnavailable("hdmi1", TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL)
        adapter.fireStop(null)

        // An IPTV view: 240 packets lost in 60 s is 4 a second, above the default threshold of 3
        adapter.setIptvMode(true)
        tvInput.onVideoAvailable("iptv")
        box.notifyStatus(0, Bundle().apply { putBoolean("firstDisplayed", true) })
        shadowOf(Looper.getMainLooper()).idle()
        box.notifyStatus(0, Bundle().apply { putInt("lostPacket", 240); putInt("inputRate", 500000) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        println("bitrate: ${adapter.getBitrate()}, player: ${adapter.getPlayerName()}")
        println("content metrics: ${videoAdapter.options.contentMetrics}")
        adapter.fireStop(null)
        adapter.unregisterListeners()
        return videoAdapter
    }

    @Test
    fun run() = play().events.forEach { println("received: $it") }
}
