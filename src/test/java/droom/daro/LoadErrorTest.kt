/*
 * Tests how the rewarded and interstitial loaders report load failures, using the backend and
 * adapter set up by SdkTest. Both loader builders route every callback into the shared `errors`
 * and `loaded` lists, and the tests assert on those lists. `waitFor` runs the main looper in real
 * time while the SDK's IO work finishes. `advance` instead steps Robolectric's main-looper clock,
 * so retry delays can be checked to the millisecond.
 */
package droom.daro

import android.os.Looper
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.adunit.DaroRewardedAdUnit
import droom.daro.core.listener.DaroInterstitialAdLoaderListener
import droom.daro.core.listener.DaroRewardedAdLoaderListener
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroInterstitialAd
import droom.daro.core.model.DaroRewardedAd
import droom.daro.loader.DaroInterstitialAdLoader
import droom.daro.loader.DaroRewardedAdLoader
import droom.daro.loader.InvalidAdUnitError
import droom.daro.loader.UnknownLoadError
import droom.daro.stub.StubAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoadErrorTest : SdkTest() {
    /**
     * JUnit creates a new test instance for each test, so both lists start empty every time.
     */
    private val errors = mutableListOf<DaroAdLoadError>()
    private val loaded = mutableListOf<DaroAdInfo>()

    private fun rewardedLoader(key: String) = DaroRewardedAdLoader(app, DaroRewardedAdUnit(key, "main")).apply {
        setListener(object : DaroRewardedAdLoaderListener {
            override fun onAdLoadSuccess(ad: DaroRewardedAd, adInfo: DaroAdInfo) { loaded += adInfo }
            override fun onAdLoadFail(err: DaroAdLoadError) { errors += err }
        })
    }

    private fun interstitialLoader(key: String) = DaroInterstitialAdLoader(app, DaroInterstitialAdUnit(key, "main")).apply {
        setListener(object : DaroInterstitialAdLoaderListener {
            override fun onAdLoadSuccess(ad: DaroInterstitialAd, adInfo: DaroAdInfo) { loaded += adInfo }
            override fun onAdLoadFail(err: DaroAdLoadError) { errors += err }
        })
    }

    /**
     * Moves the paused main looper's clock forward by `ms` and runs only the tasks that fall due,
     * so no real waiting happens.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aLoadBeforeInitReportsCodeMinusTwoAndLoadsNothing() {
        val loader = rewardedLoader("rewarded-key")
        loader.load()
        // A load made before init fails at once with code -2.
        assertEquals(listOf(-2), errors.map { it.code })
        assertTrue(errors.single().message.contains("Daro.init()"))

        assertTrue(initSdk())
        settle(500)
        // The load made before init is not queued: after init and 500 ms, nothing has loaded.
        assertTrue(loaded.isEmpty() && adapter.loads.isEmpty())
        loader.load()
        waitFor("rewarded ad") { loaded.isNotEmpty() }
        assertEquals(listOf("med-rewarded"), adapter.loads)
    }

    @Test
    fun aKeyTheBackendDoesNotListAndALoaderTheAdapterCannotBuildEachGetTheirError() {
        assertTrue(initSdk())
        // "unlisted-key" is missing from SdkTest's units, so the backend never lists it.
        interstitialLoader("unlisted-key").load()
        waitFor("invalid unit") { errors.isNotEmpty() }
        assertTrue(errors.single() is InvalidAdUnitError)

        errors.clear()
        // With this set, StubLoader's init check throws, and the SDK turns that into an
        // UnknownLoadError.
        adapter.failBuilds = true
        interstitialLoader("interstitial-key").load()
        waitFor("unknown error") { errors.isNotEmpty() }
        assertTrue(errors.single() is UnknownLoadError)
    }

    @Test
    fun aFailingLoadRetriesWithLinearBackOffUpToTheThresholdAndTheFinalNoFillCarriesTheHint() {
        assertTrue(initSdk())
        rewardedLoader("nofill-key").load()
        // "nofill-key" maps to mediation id "nofill-1", so every attempt fails.
        waitFor("first attempt") { adapter.loads.size == 1 }
        for (retry in 1..5) {
            // Retry n comes 500·n ms after the previous attempt (500, 1000, …, 2500 ms). One
            // millisecond short, nothing new has run. The next millisecond adds the attempt.
            advance(500L * retry - 1)
            assertEquals(retry, adapter.loads.size)
            advance(1)
            assertEquals(retry + 1, adapter.loads.size)
        }
        advance(10_000)
        // 1 attempt plus 5 retries gives 6 loads, and no more follow. Only the final failure
        // reaches the listener.
        assertEquals(6, adapter.loads.size)
        val error = errors.single()
        assertTrue(error.message.startsWith("no fill for ${StubAdapter.NO_FILL}1"))
        assertTrue(error.message.contains("app-ads.txt"))

        errors.clear()
        adapter.loads.clear()
        interstitialLoader("nofill-key").load()
        waitFor("interstitial error") { errors.isNotEmpty() }
        advance(10_000)
        // The interstitial loader makes just one attempt with the same key.
        assertEquals(1, adapter.loads.size)
    }

    @Test
    fun destroyDuringTheBackOffStopsTheRetries() {
        assertTrue(initSdk())
        val loader = rewardedLoader("nofill-key")
        loader.load()
        waitFor("first attempt") { adapter.loads.size == 1 }
        loader.destroy()
        // 30 s covers every back-off (7.5 s in total). After destroy, there are no retries and no
        // error callback.
        advance(30_000)
        assertEquals(1, adapter.loads.size)
        assertTrue(errors.isEmpty())
    }
}
