/*
 * Tests SDK start-up: fetching ad unit info from the backend, storing it in the database and
 * preferences, picking the adapter the backend names, and initializing that adapter once. It also
 * covers init from the background, a repeated init, falling back to stored data when the backend
 * fails, and an unknown adapter name. Further tests cover consent and user settings given before
 * and after init, and the app restart alarm. loadInterstitialError returns the error a load
 * reports, which shows how a failed init reaches ad loads.
 */
package droom.daro

import android.app.AlarmManager
import android.content.Context
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.data.database.AdUnitInfoDatabase
import droom.daro.core.data.preference.DaroCorePreference
import droom.daro.core.listener.DaroInterstitialAdLoaderListener
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroInterstitialAd
import droom.daro.loader.AdapterRequiredError
import droom.daro.loader.DaroInterstitialAdLoader
import droom.daro.loader.InitializationFailedError
import droom.daro.stub.StubAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

class InitTest : SdkTest() {
    /**
     * Loads with the application context rather than an activity and waits until onAdLoadFail has
     * fired.
     */
    private fun loadInterstitialError(): DaroAdLoadError? {
        var error: DaroAdLoadError? = null
        DaroInterstitialAdLoader(app, DaroInterstitialAdUnit("interstitial-key", "main")).apply {
            setListener(object : DaroInterstitialAdLoaderListener {
                override fun onAdLoadFail(err: DaroAdLoadError) { error = err }
            })
            load()
        }
        waitFor("load result") { error != null }
        return error
    }

    @Test
    fun initAsyncInTheForegroundFetchesStoresSelectsAndInitializesTheAdapter() {
        backend.feeRate = 0.25f
        val config = Daro.SDKConfig.Builder().setDebugMode(true).setAppMute(true).build()

        // Debug mode and app mute in the config must reach the logger and, as the same config
        // object, the adapter.
        assertTrue(initSdk(config))

        assertEquals(listOf("test-app-key"), backend.initAppKeys)
        val stored = runBlocking { AdUnitInfoDatabase.getInstance(app).adUnitInfoEntityDao().getAll() }
        // Every unit the backend returned is stored, compared by id.
        assertEquals(units.map { it.daroAdUnitId }.toSet(), stored.map { it.daroAdUnitId }.toSet())
        assertEquals(StubAdapter.NAME, DaroCorePreference(app).selectedAdapter)
        assertEquals(0.25f, DaroCorePreference(app).feeRate)
        assertSame(adapter, Daro.selectedAdAdapter)
        assertEquals(listOf("initializeSdk"), adapter.calls)
        assertSame(config, adapter.sdkConfig)
        assertTrue(droom.daro.logger.AdLogger.isDebugMode)
        assertFalse(Daro.isInitCallNeeded)
    }

    @Test
    fun initInTheBackgroundWaitsForTheAppToStartAndASecondInitIsIgnored() {
        val config = Daro.SDKConfig.Builder().build()
        // With no activity started, init is held back and the backend gets no request.
        Daro.init(app, config)
        waitFor("init posted") { true }
        assertTrue(backend.initAppKeys.isEmpty())

        // Starting an activity lets the held init run.
        startActivity()
        waitFor("adapter initialized") { adapter.calls.contains("initializeSdk") }
        // A second init after the first has finished sends no request and does not initialize the
        // adapter again; the sleep gives any such work time to show up.
        Daro.init(app, config)
        Thread.sleep(200)
        waitFor("main looper") { true }
        assertEquals(1, backend.initAppKeys.size)
        assertEquals(listOf("initializeSdk"), adapter.calls)
    }

    @Test
    fun aFailingBackendFallsBackToTheCacheAndWithoutOneInitAndLoadsFail() {
        backend.failing = true
        // With no stored data, a failed fetch fails init, and a load then reports
        // InitializationFailedError.
        assertFalse(initSdk())
        assertTrue(loadInterstitialError() is InitializationFailedError)

        backend.failing = false
        // A good init first fills the stored data; after a reset, a failing backend still lets
        // init succeed from the stored units and adapter choice.
        resetSingletons()
        assertTrue(initSdk())
        resetSingletons()
        backend.failing = true
        assertTrue(initSdk())
        assertTrue(DaroAdInfoManager.isInitialized)
        assertEquals("med-banner", DaroAdInfoManager.getAdUnitInfo("banner-key")?.mediationAdUnitId)
        assertSame(adapter, Daro.selectedAdAdapter)
    }

    @Test
    fun anAdapterNameThatNoAdapterHasFailsLoadsWithAdapterRequired() {
        backend.mediationPlatform = "unknown-network"
        assertFalse(initSdk())
        val error = loadInterstitialError()
        assertTrue(error is AdapterRequiredError)
        // The load error names the unknown platform in its message.
        assertTrue(error!!.message.contains("Adapter(unknown-network)"))
    }

    @Test
    fun consentReachesEveryAdapterAndUserSettingsOnlyTheSelectedOneAfterInit() {
        // A second registered adapter shows which calls go to every adapter and which only to the
        // selected one.
        val second = StubAdapter()
        Daro.registerDaroAdapterManually(second)
        Daro.grantGdpr(app, "g1")
        Daro.rejectGdpr(app, "g0")
        Daro.grantCCPA(app, "c1")
        Daro.rejectCCPA(app, "c0")
        Daro.grantCOPPA(app)
        Daro.rejectCOPPA(app)
        // Before init, the user id, app mute and debugger reach no adapter: the recorded calls are
        // only the consent ones.
        Daro.setUserId(app, "early")
        Daro.setAppMute(true)
        Daro.openDebugger(app)
        val consent = listOf("grantGdpr:g1", "rejectGdpr:g0", "grantCCPA:c1", "rejectCCPA:c0", "grantCOPPA", "rejectCOPPA")
        assertEquals(consent, adapter.calls)
        assertEquals(consent, second.calls)

        assertTrue(initSdk())
        Daro.setUserId(app, "user-1")
        Daro.setAppMute(false)
        Daro.openDebugger(app)
        waitFor("debugger") { adapter.calls.contains("openDebugger") }
        // After init these settings go only to the selected adapter, after initializeSdk.
        assertEquals(consent + listOf("initializeSdk", "setUserId:user-1", "setAppMute:false", "openDebugger"), adapter.calls)
        assertEquals(consent, second.calls)
    }

    @Test
    fun scheduleAppRestartSetsAnAlarmForTheLaunchActivityAndEndsTheProcess() {
        // The alarm's intent targets the launch activity, TestActivity here, and the process is
        // killed.
        Daro.scheduleAppRestart(app)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(TestActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }
}
