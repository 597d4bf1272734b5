/*
 * Drives the example end to end under Robolectric. It starts StubBackend with two ad units whose
 * keys match the example's, sets a device id and runs the start-up provider, then builds
 * ExampleActivity. After that it pumps the main looper until each expected log line appears. It
 * then checks which ad events reached the backend and the full set of logged lines. runUntil is
 * the only waiting tool: it spins the looper with short sleeps, so work done on other threads and
 * posted back can run.
 */
package droom.daro.example

import android.os.Looper
import android.provider.Settings
import androidx.startup.InitializationProvider
import droom.daro.Daro
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.data.network.model.AdUnitDto
import droom.daro.stub.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example app under Robolectric against the stand-in backend on this machine, and prints
 * what happened; fails if the example does not get through.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * These are the messages logged under the example's tag, in order, and the run judges progress
     * only from them.
     */
    private fun lines() = ShadowLog.getLogsForTag(ExampleActivity.TAG).map { it.msg }

    /**
     * Polls the condition for at most 20 seconds, idling the main looper between checks. On
     * timeout it fails with the lines logged so far, so the failure shows how far the example got.
     */
    private fun runUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the example did not get to: $what; it printed ${lines()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun example() {
        val backend = StubBackend(listOf(
            AdUnitDto("example-banner", "stand-in-banner-1", 0),
            AdUnitDto("example-interstitial", "stand-in-interstitial-1", 0),
        )).start()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // Runs the androidx.startup initializers the way an app start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        shadowOf(Looper.getMainLooper()).idle()

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        runUntil("init") { Daro.selectedAdAdapter != null }
        println("init: backend answered ${backend.initAppKeys.size} request(s) for app key ${backend.initAppKeys}; " +
            "adapter ${Daro.selectedAdAdapter?.adapterName}, ${DaroAdInfoManager.adUnitInfoMap.size} ad units")
        runUntil("banner and interstitial shown") { "interstitial shown" in lines() && lines().any { it.startsWith("banner shown") } }
        // Closing the interstitial's dialog is what leads to the dismiss line awaited next.
        ShadowDialog.getLatestDialog().dismiss()
        runUntil("interstitial dismissed") { "interstitial dismissed" in lines() }
        lines().forEach { println("example: $it") }

        // The loads start in onCreate, before init has started the event log, so their request
        // events are dropped, as RemoteAdEventLogger does with events logged before it starts.
        val expected = setOf("ad_response", "ad_impression")
        val sent = { backend.batches.flatMap { batch -> batch.events.map { it["eventType"].asString + " " + it["payload"].asJsonObject["adUnitId"].asString } } }
        // Waits until exactly four events have arrived and their types are only ad_response and
        // ad_impression.
        runUntil("events sent") { sent().map { it.substringBefore(' ') }.toSet() == expected && sent().size == 4 }
        sent().forEach { println("backend received event: $it") }
        activity.pause().stop().destroy()
        backend.shutdown()
        // The lines are compared as a set, so their order and any repeats do not matter.
        assertEquals(setOf("banner shown (StubNetwork)", "interstitial shown", "interstitial dismissed"), lines().toSet())
    }
}
