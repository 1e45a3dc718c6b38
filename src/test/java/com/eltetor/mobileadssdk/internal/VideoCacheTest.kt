/*
 * Drives the video path against the local ad server. An interstitial load caches its MP4 through
 * VideoCacheManager's download manager, and MediaFileSelector picks a media file and falls back
 * when its download fails. VideoPlayer reports duration, progress, end and errors. Every wait goes
 * through TestEnv.until, which advances the main looper and runs started download services.
 */
package com.eltetor.mobileadssdk.internal

import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import androidx.media3.ui.PlayerView
import com.eltetor.mobileadssdk.EltetorInterstitialAd
import com.eltetor.mobileadssdk.TestEnv
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xml.sax.InputSource

@RunWith(RobolectricTestRunner::class)
class VideoCacheTest {
    /**
     * A getter, so each use reads the server started for the current test.
     */
    private val base get() = TestEnv.server.baseUrl

    @Before
    fun start() {
        TestEnv.startServer()
        TestEnv.initialize()
    }

    @After
    fun stopServer() = TestEnv.server.stop()

    /** A player of [url] whose callbacks are heard as "ready <ms>", "progress <ms>", "ended", "error". */
    private fun play(url: String): Pair<VideoPlayer, MutableList<String>> {
        val heard = mutableListOf<String>()
        val player = VideoPlayer(PlayerView(TestEnv.app), url).apply {
            onReady = { heard += "ready $it" }
            onProgress = { heard += "progress $it" }
            onEnded = { heard += "ended" }
            onError = { heard += "error" }
        }
        return player to heard
    }

    private fun mediaFile(url: String, attributes: String = "") = MediaFile(
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader("""<MediaFile type="video/mp4" $attributes>$url</MediaFile>""")))
            .documentElement
    )

    private fun resolve(selector: MediaFileSelector): Uri? {
        // Runs on the IO dispatcher so the test thread stays free to pump the main looper in
        // until; the await after that returns at once.
        val result = CoroutineScope(Dispatchers.IO).async { selector.resolveUri() }
        TestEnv.until { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Counts live threads named VideoPreloadingThread, so the test can check that selectors do not
     * each start one.
     */
    private fun preloadThreads() = Thread.getAllStackTraces().keys.count { it.name == "VideoPreloadingThread" }

    @Test
    fun loadDownloadsTheMp4AndItsUrlPlaysFromTheCache() {
        // An unused ad cached by an earlier test would be handed out instead of a new load.
        synchronized(AdCache.adsByUnitId) { AdCache.adsByUnitId.clear() }
        val recorder = TestEnv.Recorder()
        EltetorInterstitialAd("inline", TestEnv.app).apply { setAdListener(recorder) }.loadAd()
        TestEnv.until { recorder.events.isNotEmpty() }
        assertEquals(listOf("loaded"), recorder.events)
        val url = "$base/video.mp4"
        assertEquals(url, AdCache.adsByUnitId["inline"]!!.single().adData.mediaFileUrl)
        // Collects the URIs of downloads in the completed state; use closes the cursor.
        val completed = VideoCacheManager.downloadManager!!.downloadIndex.getDownloads(Download.STATE_COMPLETED).use {
            generateSequence { if (it.moveToNext()) it.download.request.uri.toString() else null }.toList()
        }
        assertTrue(url in completed)

        // With the server stopped, a ready duration of 3000 ms can only come from the cached file.
        TestEnv.server.stop()
        val (_, heard) = play(url)
        TestEnv.until { heard.isNotEmpty() }
        assertEquals("ready 3000", heard.first())
    }

    @Test
    fun failedBestFileFallsBackToTheNextAndNoFileLeftGivesNull() {
        val port = base.substringAfterLast(':')
        // Port 1 on localhost refuses the download; the server's port in the name keeps the URL
        // different between server runs.
        val failing = "http://localhost:1/best-$port.mp4"
        val threads = preloadThreads()
        val selector = MediaFileSelector(
            listOf(mediaFile("$base/video.mp4"), mediaFile(failing, """width="640" height="360" bitrate="1000""""))
        )
        // The file with width, height and bitrate is picked first although it is listed second.
        assertEquals(failing, selector.current!!.url)
        // Its download fails, so resolving falls back to the plain file.
        assertEquals(Uri.parse("$base/video.mp4"), resolve(selector))
        assertEquals(Download.STATE_FAILED, selector.mediaCache.downloads[Uri.parse(failing)]!!.state)

        // With the only file failing there is nothing to fall back to.
        assertNull(resolve(MediaFileSelector(listOf(mediaFile("http://localhost:1/only-$port.mp4")))))
        // The selectors share one thread: the first of this test's class loader starts it.
        assertTrue(preloadThreads() - threads <= 1)
    }

    @Test
    fun playerReportsDurationProgressEndAndReadErrors() {
        val (player, heard) = play("$base/video.mp4")
        TestEnv.until { heard.isNotEmpty() }
        assertEquals("ready 3000", heard.first())
        heard.clear()
        player.playerInstance!!.play()
        TestEnv.until { "ended" in heard }
        assertEquals("ended", heard.last())
        val progress = heard.dropLast(1).map { it.removePrefix("progress ").toInt() }
        // At least ten progress reports arrive, and they never go backwards.
        assertTrue(progress.toString(), progress.size >= 10 && progress == progress.sorted())
        // Positions are ms of the 3000 ms video: the first comes near the start, the last within
        // 300 ms of the end.
        assertTrue(progress.toString(), progress.first() < 300 && progress.last() in 2700..3000)

        val (_, failed) = play("http://localhost:1/missing.mp4")
        TestEnv.until { failed.isNotEmpty() }
        TestEnv.until(stepMs = 500) { true }
        // An unreachable URL gives exactly one error callback and no ready or progress.
        assertEquals(listOf("error"), failed)
    }
}
