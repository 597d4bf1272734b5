package droom.daro

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.room.RoomDatabase
import androidx.startup.InitializationProvider
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.data.database.AdEventLogDatabase
import droom.daro.core.data.database.AdUnitInfoDatabase
import droom.daro.core.data.network.model.AdUnitDto
import droom.daro.core.event.RemoteAdEventLogger
import droom.daro.stub.StubAdapter
import droom.daro.view.DaroBannerAdView
import droom.daro.view.DaroNativeAdView
import droom.daro.stub.StubBackend
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host activity of the tests (declared in src/test/AndroidManifest.xml). */
class TestActivity : ComponentActivity()

/**
 * Top level, so it lasts for the JVM while each test gets a new SdkTest instance.
 */
private var startupProviderReady = false

/**
 * Runs the SDK as an app does, under Robolectric, against the stand-in backend and adapter; the
 * SDK's singletons are put back to a fresh process's state before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var app: Application
    lateinit var backend: StubBackend
    /**
     * Fails if no StubAdapter is registered; resetSingletons keeps only StubAdapters, so this is
     * the one the SDK uses.
     */
    val adapter: StubAdapter get() = Daro.adapters.filterIsInstance<StubAdapter>().first()
    private val activities = mutableListOf<ActivityController<TestActivity>>()
    private val crashes = mutableListOf<Throwable>()

    /**
     * The mediation id "nofill-1" starts with StubAdapter.NO_FILL, so the stub never fills
     * nofill-key.
     */
    open val units = listOf(
        AdUnitDto("banner-key", "med-banner", 30),
        AdUnitDto("refresh-key", "med-refresh", 1),
        AdUnitDto("mrec-key", "med-mrec", 0),
        AdUnitDto("interstitial-key", "med-interstitial", 0),
        AdUnitDto("rewarded-key", "med-rewarded", 0),
        AdUnitDto("appopen-key", "med-appopen", 0),
        AdUnitDto("native-key", "med-native", 0),
        AdUnitDto("nofill-key", StubAdapter.NO_FILL + "1", 0),
    )

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A device always has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device-id")
        // ProcessLifecycleOwner lives for the JVM, but each test has a new Application to attach it to.
        if (!startupProviderReady) {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            startupProviderReady = true
        } else {
            ProcessLifecycleInitializer().create(app)
        }
        // Reset before the backend starts, so nothing left from the last test meets the new
        // server.
        resetSingletons()
        backend = StubBackend(units).start()
        // An exception thrown in a main-thread coroutine would crash the app; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
    }

    /** What a new process of the app starts with; the app's files (Room, preferences) stay. */
    fun resetSingletons() {
        Daro.isInitCallNeeded = true
        Daro.selectedAdAdapter = null
        @Suppress("UNCHECKED_CAST")
        (field(Daro::class.java, "isInitializedFlow").get(Daro) as MutableStateFlow<Boolean>).value = false
        (Daro.adapters as MutableList).retainAll { it is StubAdapter }
        adapter.calls.clear()
        adapter.loads.clear()
        adapter.shouldRefreshWhenImpressionFailed = false
        adapter.failBuilds = false
        adapter.reportImpressions = true
        DaroAdInfoManager.initialized = false
        DaroAdInfoManager.adUnitInfoMap = emptyMap()
        DaroAdInfoManager.selectedAdapter = null
        DaroAdInfoManager.feeRate = 0f
        // Each database is closed before its cached instance is cleared, so the next use opens it
        // afresh on the same files.
        for (database in listOf(AdEventLogDatabase::class.java, AdUnitInfoDatabase::class.java)) {
            (field(database, "INSTANCE").get(null) as RoomDatabase?)?.close()
            field(database, "INSTANCE").set(null, null)
        }
        // The logger's isInitialized flag is private, so it is set through reflection as well.
        field(RemoteAdEventLogger::class.java, "isInitialized").set(RemoteAdEventLogger, false)
        for (view in listOf(DaroBannerAdView::class.java, DaroNativeAdView::class.java)) {
            (field(view, "preLoaders").get(null) as MutableList<*>).clear()
        }
    }

    @After
    fun tearDown() {
        // A flush still under way holds the event log's lock; the next test's main looper could
        // never resume it, so it is let finish here.
        settle(300)
        waitFor("event log flush") { !RemoteAdEventLogger.mutex.isLocked }
        // Walks the lifecycle down in order: pause only if resumed, stop only if started, then
        // destroy.
        for (host in activities.filterNot { it.get().isDestroyed }) {
            val state = host.get().lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) host.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) host.stop()
            host.destroy()
        }
        // Lets the destroy work posted to the main looper run before the server goes away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        backend.shutdown()
        // Cleared before the assertion, so a failing test does not leave the handler on the
        // thread.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /** An activity of the app, created, started and resumed, so the process is in the foreground. */
    fun startActivity(): TestActivity = startActivityController().get()

    fun startActivityController(): ActivityController<TestActivity> =
        Robolectric.buildActivity(TestActivity::class.java).setup().also { activities += it }

    /** Runs the main looper until [condition] holds, while the SDK's IO work goes on in its threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // A real-time deadline, not looper time; the sleep gives the SDK's IO threads room to
        // progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /** Runs the main looper for [ms] of real time. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Goes through waitFor's default 10 s timeout, so any ms of 10 000 or more fails.
        waitFor("$ms ms") { System.currentTimeMillis() > end }
    }

    /** Daro.initAsync called as an app calls it, with the app in the foreground; returns its result. */
    fun initSdk(config: Daro.SDKConfig = Daro.SDKConfig.Builder().build()): Boolean {
        // Init needs the app in the foreground, so an activity is started if the test has none.
        if (activities.isEmpty()) startActivity()
        // Run off the main thread, so the main looper can be idled for any work init posts to it.
        val result = CoroutineScope(Dispatchers.IO).async { Daro.initAsync(app, config) }
        waitFor("initAsync") { result.isCompleted }
        return result.getCompleted()
    }
}
