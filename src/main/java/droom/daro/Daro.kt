package droom.daro

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import droom.daro.core.data.network.DaroNetworkClient
import droom.daro.core.mediation.DaroAdapter
import droom.daro.core.util.ManifestUtils
import droom.daro.logger.AdLogger
import java.util.ServiceLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take

/**
 * Main SDK interface for Daro Ad Services
 * Provides initialization and configuration methods for the Daro SDK.
 */

object Daro {
    const val TAG = "DARO SDK"
    /**
     * Ad adapters discovered via ServiceLoader
     */
    private val adapterList = try {
        // The adapter list is built once, when this object is first accessed; a failed load leaves
        // it empty, and only registerDaroAdapterManually can fill it later.
        System.gc()
        ServiceLoader.load(DaroAdapter::class.java).toMutableList()
    } catch (exception: Exception) {
        mutableListOf<DaroAdapter>()
    }

    internal val adapters: List<DaroAdapter>
        get() = adapterList

    internal var selectedAdAdapter: DaroAdapter? = null

    /**
     * Check if the init call is needed
     */
    internal var isInitCallNeeded = true

    /**
     * SDK version reported to the network client
     */
    internal const val SDK_VERSION = "1.3.8"

    private val isInitializedFlow = MutableStateFlow(false)

    /**
     * SDK configuration class
     */
    data class SDKConfig private constructor(
        val isDebugMode: Boolean = false,
        val setAppMute: Boolean = false
    ) {
        class Builder {
            private var isDebugMode: Boolean = false
            private var setAppMute: Boolean = false

            fun setDebugMode(isDebugMode: Boolean) = apply {
                this.isDebugMode = isDebugMode
            }
            fun setAppMute(isMute: Boolean) = apply {
                this.setAppMute=isMute
            }
            /**
             * Omitted builder settings stay false, so default is unmuted with debug logging off.
             */
            fun build() = SDKConfig(isDebugMode,setAppMute)
        }
    }

    /**
     * Schedules the application's launch activity to start shortly and kills the current process.
     * @param applicationContext The context to be used for the restart.
     */
    @Suppress("unused")
    fun scheduleAppRestart(applicationContext: Context) {
        val mStartActivity = applicationContext.packageManager.getLaunchIntentForPackage(
            applicationContext.packageName
        )
        val mPendingIntentId = 0
        // FLAG_CANCEL_CURRENT replaces any pending restart intent with request code 0, so repeated
        // calls leave only the latest one.
        val mPendingIntent = PendingIntent.getActivity(
            applicationContext,
            mPendingIntentId,
            mStartActivity,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val mgr = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm fires 100 ms after now; killing the process right after lets the launch
        // activity start in a fresh process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun getAppKey(context: Context): String {
        // A missing APP_KEY entry gives an empty key instead of null; the adapter and network
        // client still receive it.
        return ManifestUtils.getManifestMetaData(context, "APP_KEY") ?: ""
    }

    /**
     * Initialize the Daro SDK with only a debug flag.
     *
     * Builds an [SDKConfig] and delegates to the [SDKConfig] overload.
     *
     * @param application Application instance
     * @param debugLogEnabled Enable debug mode for detailed logging
     */
    @Deprecated(
        "This method is deprecated and will be removed in a future version. " +
                "Use init(application: Application, sdkConfig: SDKConfig) instead",
        ReplaceWith(
            "init(application = application, sdkConfig = Daro.SDKConfig.Builder().setDebugMode(debugLogEnabled).build())",
            "droom.daro.Daro",
            "droom.daro.Daro.SDKConfig"
        ),
        DeprecationLevel.ERROR
    )
    /**
     * The debug flag becomes the only setting; app mute stays false.
     */
    fun init(application: Application, debugLogEnabled: Boolean = false) {
        val sdkConfig = SDKConfig.Builder().setDebugMode(debugLogEnabled).build()
        init(application, sdkConfig)
    }

    fun init(application: Application, sdkConfig: SDKConfig) {
        if(isInitCallNeeded.not()){
            AdLogger.d(TAG, "Init is already called")
            return
        }
        isInitCallNeeded = false
        // Ensure initialization only on the main thread
        // Posting to the main looper lets ProcessLifecycleOwner be read and observed on the main
        // thread, whatever thread init was called from.
        Handler(Looper.getMainLooper()).post {
            // Check if the app is in the foreground
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                AdLogger.d(TAG, "App is in foreground, initializing immediately")
                // Initialize on a background thread
                CoroutineScope(Dispatchers.IO).launch {
                    initAsync(application,sdkConfig)
                }
            } else {
                AdLogger.d(TAG, "App is not in foreground, deferring init until app resumes")
                ProcessLifecycleOwner.get().lifecycle.addObserver(
                    object : DefaultLifecycleObserver {
                        override fun onStart(owner: LifecycleOwner) {
                            // The observer removes itself on the first onStart, so a deferred init
                            // runs once, not on every return to the foreground.
                            owner.lifecycle.removeObserver(this)
                            CoroutineScope(Dispatchers.IO).launch {
                                initAsync(application,sdkConfig)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Deprecated method for initializing the SDK asynchronously
     */
    @Deprecated(
        "This method is deprecated and will be removed in a future version. " +
                "Use initAsync(application: Application, sdkConfig: SDKConfig) instead",
        ReplaceWith(
            "initAsync(application = application, sdkConfig = Daro.SDKConfig.Builder().setDebugMode(debugLogEnabled).build())",
            "droom.daro.Daro",
            "droom.daro.Daro.SDKConfig"
        ),
        DeprecationLevel.ERROR
    )
    /**
     * The boolean result of the new overload is discarded, so this returns Unit.
     */
    suspend fun initAsync(application: Application, debugLogEnabled: Boolean = false) {
        val sdkConfig = SDKConfig.Builder().setDebugMode(debugLogEnabled).build()
        initAsync(application,sdkConfig)
    }

    /**
     * Initializes the Daro SDK asynchronously.
     *
     * This method performs SDK initialization and waits for completion.
     * It's similar to [init] but returns when initialization is complete.
     *
     * @param application The application instance.
     * @param sdkConfig SDK configuration object
     * @return `true` if initialization was successful, `false` otherwise.
     */
    suspend fun initAsync(application: Application, sdkConfig: SDKConfig): Boolean {
        // Check if the app is in the foreground
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // This is set here too, so a direct call to initAsync also blocks a later init call.
            isInitCallNeeded = false
            // Only this path applies the debug flag to AdLogger; the network client below is
            // always started with debug mode off.
            AdLogger.isDebugMode = sdkConfig.isDebugMode
            val initResult = Ref.BooleanRef()
            try {
                AdLogger.d(TAG, "Initialization started")
                initNetworkService(application)
                withContext(Dispatchers.IO) {
                    // Server fetch, adapter chosen by the name the backend gives, event logger,
                    // then the adapter's initializeSdk.
                    runDaroInitAsyncBody(application, initResult, sdkConfig)
                }
            } catch (e: Exception) {
                // Handle initialization failure
                initResult.element = false
                AdLogger.d(
                    TAG, "Initialization failed: " +
                            "${e.javaClass.simpleName}(${e.message})"
                )
            } finally {
                // The flag is set in finally, so callers waiting in doOnInitialized are released
                // even when initialization threw or returned false; it marks that an attempt
                // finished, not that it succeeded.
                isInitializedFlow.value = true
            }
            return initResult.element
        } else {
            AdLogger.d(TAG, "App is not in foreground, try after app resumes")
            // Once an attempt has finished, a background call leaves isInitCallNeeded as it is, so
            // later init calls stay blocked unless onFailed re-enabled them.
            if (isInitializedFlow.value.not()) {
                isInitCallNeeded = true
            }
            return false
        }
    }

    /**
     * Set the Ad mute/un mute
     *
     * @param isMute Mute or un mute status
     */
    fun setAppMute(isMute: Boolean) {
        // With no adapter selected (before or after a failed init), the mute change is only logged
        // and dropped.
        if (selectedAdAdapter == null) {
            AdLogger.d(TAG, "setAppMute failed: No adapter initialized")
            return
        }
        selectedAdAdapter?.setAppMute(isMute)
    }

    internal fun initNetworkService(application: Application, isDebugMode: Boolean = false) {
        DaroNetworkClient.initialize(getAppKey(application), SDK_VERSION, isDebugMode)
    }

    /**
     * If the flag is already true the block runs at once on the caller; otherwise the call
     * suspends until the first true value, and the block runs exactly once.
     */
    internal suspend fun doOnInitialized(block: () -> Unit) {
        if (isInitializedFlow.value) {
            block()
        } else {
            // take(1) ends collection after the first true value, so a waiting caller never stays
            // subscribed.
            isInitializedFlow.filter { it }.take(1).collect { block() }
        }
    }

    //-------------------------Daro Core Managers-------------------//

    /**
     * Grants GDPR consent for the current user.
     *
     * Indicates that the user has given explicit consent for data processing under GDPR.
     * Use this method when the user has actively opted in to data collection and processing.
     *
     * @param context Context passed to each adapter.
     * @param consentString The consent string representing the GDPR consent data.
     */
    fun grantGdpr(context: Context, consentString: String) {
        // Consent is sent to every adapter, not only the selected one, and works before init has
        // run.
        adapters.forEach { it.grantGdpr(context, consentString) }
    }

    /**
     * Rejects GDPR consent for the current user.
     *
     * Indicates that the user has denied consent for data processing under GDPR.
     * Use this method when the user has opted out of data collection and processing.
     *
     * @param context Context passed to each adapter.
     * @param consentString The consent string representing the lack of GDPR consent.
     */
    fun rejectGdpr(context: Context, consentString: String) {
        adapters.forEach { it.rejectGdpr(context,consentString) }
    }

    /**
     * Grants CCPA consent for the current user.
     *
     * Indicates that the user has given explicit consent for data processing under CCPA.
     * Use this method when the user has actively opted in to data collection and processing.
     *
     * @param context Context passed to each adapter.
     * @param consentString The consent string representing the CCPA consent data.
     */
    fun grantCCPA(context: Context, consentString: String) {
        adapters.forEach {it.grantCCPA(context, consentString) }
    }

    /**
     * Rejects CCPA consent for the current user.
     *
     * Indicates that the user has denied consent for data processing under CCPA.
     * Use this method when the user has opted out of data collection and processing.
     *
     * @param context Context passed to each adapter.
     * @param consentString The consent string representing the lack of CCPA consent.
     */
    fun rejectCCPA(context: Context, consentString: String) {
        adapters.forEach {it.rejectCCPA(context,consentString)}
    }

    /**
     * Grants COPPA compliance for the current user.
     *
     * Indicates that the user is subject to COPPA protections and requires special handling.
     *
     * @param context Context passed to each adapter.
     */
    fun grantCOPPA(context: Context) {
        adapters.forEach {it.grantCOPPA(context) }
    }

    /**
     * Rejects COPPA compliance for the current user.
     *
     * Indicates that the user is not subject to COPPA protections.
     *
     * @param context Context passed to each adapter.
     */
    fun rejectCOPPA(context: Context) {
        adapters.forEach {it.rejectCOPPA(context)}
    }

    // Developer can add adapters manually.
    fun registerDaroAdapterManually(adapter: DaroAdapter) {
        // Adapters added after initAsync has picked selectedAdAdapter are not considered for
        // selection, but they still receive the consent calls below.
        adapterList.add(adapter)
    }

    /**
     * Sets a user identifier on the selected ad adapter.
     * Does nothing before initialization has finished.
     *
     * @param context The application context
     * @param userId The user identifier
     */
    fun setUserId(context: Context, userId: String) {
        // Calls made before the first init attempt finishes are dropped, not queued.
        if (isInitializedFlow.value.not()) return
        selectedAdAdapter?.setUserId(context, userId)
    }

    /**
     * Opens the debugging panel provided by the selected ad adapter.
     *
     * Does nothing before initialization has finished.
     * The panel is shown on the main thread.
     *
     * @param context The context to be used for opening the debugger.
     */
    fun openDebugger(context: Context) {
        // The check happens before posting, but the adapter is read when the posted task runs on
        // the context's main looper.
        if (isInitializedFlow.value.not()) return
        Handler(context.mainLooper).post {
            selectedAdAdapter?.openDebugger(context)
        }
    }
}
