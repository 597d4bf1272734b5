package droom.daro.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import droom.daro.Daro
import droom.daro.core.adunit.DaroViewAdUnit
import droom.daro.core.listener.DaroAdListener
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroAd
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroViewAd
import droom.daro.core.util.LifecycleUtil
import droom.daro.core.viewstate.AdRefreshScheduler
import droom.daro.core.viewstate.ImpressionChecker
import droom.daro.core.viewstate.LifecycleDetacher
import droom.daro.core.viewstate.LoadStatusWaiter
import droom.daro.core.viewstate.RefreshIntervalUpdater
import droom.daro.loader.DaroAdLoader
import droom.daro.logger.AdLogger
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Abstract base class for all DARO ad view types.
 *
 * Manages lifecycle, auto-refresh, and ad state for subclass implementations.
 *
 * ## Lifecycle management
 *
 * Implements [LifecycleEventObserver]. When the view is attached, it observes the
 * lifecycle owner found in its view hierarchy. Leaving [autoDetectLifecycle] at its
 * default (`true`) forwards `ON_RESUME`/`ON_PAUSE`/`ON_DESTROY` to [resume], [pause]
 * and [destroy] through [onStateChanged].
 *
 * ## Refresh behavior
 *
 * When [refreshSeconds] > 0, a refresh is scheduled after each impression.
 *
 * See [DaroAdViewListener] for callback interface details.
 */
abstract class DaroAdView<T : DaroViewAdUnit, PreLoadedAd : DaroAd<*>>(
    context: Context,
    internal val adUnit: T
) : FrameLayout(context), LifecycleEventObserver, DaroAdLoadListener<DaroViewAd>, DaroAdListener {

    /**
     * The [LifecycleOwner] that drives pause/resume/destroy callbacks.
     * Resolved from the view hierarchy when the view is attached to a window.
     * `null` if no owner is found.
     */
    internal var lifecycleOwner: LifecycleOwner? = null

    /**
     * Callback interface for ad view load, click and impression events.
     */
    private var listener: DaroAdViewListener? = null

    /**
     * The placement identifier of [adUnit], captured at construction time.
     * All logs for this view include it.
     */
    internal val placement = adUnit.placement

    /**
     * Auto-refresh interval in seconds.
     * A value of `0` or less disables automatic refresh.
     */
    var refreshSeconds: Int = 0

    /**
     * Lazily instantiated [DaroAdLoader] instance.
     *
     * Created on first access from [buildAdLoader]. Destroyed by [destroy].
     */
    val adLoader by lazy {
        // The view registers itself as listener as soon as the loader is built, so load results
        // always come back to onAdLoadSuccess and onAdLoadFail. Any access to adLoader, including
        // destroy, builds the loader if it does not exist yet.
        buildAdLoader(context, adUnit).apply {
            setListener(this@DaroAdView)
        }
    }

    /** The ad object currently loaded and displayed in this view. */
    private var currentAd: DaroViewAd? = null

    /**
     * Whether to automatically forward lifecycle events.
     * `false` — the developer must call [pause], [resume], and [destroy] manually.
     */
    var autoDetectLifecycle = true

    /**
     * Refresh scheduler; requests a new [loadAd] when its timer fires.
     */
    private val refreshScheduler = AdRefreshScheduler(this) {
        // Every refresh goes through loadAd, so the isInLoading guard also stops a timer firing
        // during a load from starting a second load.
        loadAd()
    }
    /**
     * Reactive state for ad fill, loading, and impression.
     * See [AdViewState].
     */
    private val adState = MutableStateFlow(AdViewState(false, false, false))

    /** Active impression verification coroutine. `null` until started. */
    internal var impressionJob: Job? = null

    /** Delay for impression verification. */
    internal val impressionCheckDelay = 1000L

    /**
     * Main-thread coroutine scope of this view. Cancelled in [destroy].
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /** Listener for paid (revenue) events of the loaded ads. */
    private var paidEventListener: ((Int, String, Int) -> Unit)? = null

    /**
     * The attach listener is registered before the refresh-interval coroutine starts, so binding
     * to the lifecycle does not depend on that coroutine.
     */
    init {
        // Track attach/detach to bind to the hosting lifecycle
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The view is bound only when the view tree already exposes a lifecycle owner.
                // Otherwise lifecycleOwner stays null, so no lifecycle events are forwarded and no
                // impression check can start.
                if (this@DaroAdView.findViewTreeLifecycleOwner() != null) {
                    lifecycleOwner = LifecycleUtil.getLifecycleOwnerFromView(v)
                        ?.also { it.lifecycle.addObserver(this@DaroAdView) }
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Detaching runs in a new main-thread scope rather than the view's scope, so it
                // still runs after destroy has cancelled that scope.
                CoroutineScope(Dispatchers.Main).launch { LifecycleDetacher(this@DaroAdView).detach() }
            }
        })
        scope.launch { RefreshIntervalUpdater(this@DaroAdView).updateRefreshInterval() }
    }

    /**
     * Requests an ad load.
     *
     * Called by developers or by the auto-refresh scheduler.
     *
     * Sets `isInLoading=true`, then either waits for a valid pre-loader or invokes
     * [DaroAdLoader.load]. [onAdLoadSuccess] and [onAdLoadFail] reset `isInLoading`.
     */
    fun loadAd() {
        // Ignore if already loading (prevents double-load)
        if (adState.value.isInLoading) return

        // Cancel impression verification if still running
        if (impressionJob?.isActive == true) {
            AdLogger.d("AdView", placement, "Impression validation cancelled: LoadRequest")
            impressionJob?.cancel()
        }
        // The flag is set before either path starts, so a second loadAd call is ignored until
        // onAdLoadSuccess or onAdLoadFail clears it.
        adState.update { it.copy(isInLoading = true) }

        // Use a valid pre-loader if one exists, otherwise load through the ad loader.
        val preLoader = getPreloaderIfExist(adUnit)
        // A pre-loader is used only while it is still valid at the current wall-clock time.
        // Otherwise the call falls back to a fresh network load.
        if (preLoader != null && preLoader.isValid(System.currentTimeMillis())) {
            scope.launch { LoadStatusWaiter(preLoader, this@DaroAdView).awaitStatus() }
        } else {
            adLoader.load()
        }
    }

    /**
     * Implemented by each subclass to create its ad loader instance.
     */
    abstract fun buildAdLoader(
        context: Context,
        adUnit: T
    ): DaroAdLoader<T, DaroViewAd, DaroAdLoadListener<in DaroViewAd>>

    /**
     * Sets the callback listener for ad view events.
     */
    fun setListener(adListener: DaroAdViewListener) {
        listener = adListener
    }

    /**
     * Sets the paid-event listener for revenue tracking.
     *
     * Events of every ad loaded into this view are forwarded to it.
     */
    @Keep
    private fun setPaidEventListener(listener: ((valueMicros: Int, currencyCode: String, precision: Int) -> Unit)?) {
        this.paidEventListener = listener
    }

    /**
     * Starts impression verification in the lifecycle owner's scope,
     * replacing any running verification. Skipped while loading.
     */
    private fun startImpressionCheck() {
        if (adState.value.isInLoading) return
        // Cancelling first keeps at most one impression check running per view.
        impressionJob?.cancel()
        // With no lifecycle owner, impressionJob becomes null and no check runs.
        impressionJob = lifecycleOwner?.lifecycleScope?.launch { ImpressionChecker(this@DaroAdView).check() }
    }

    /** Whether the currently shown ad has fired its impression callback. */
    internal fun isCurrentAdImpressed(): Boolean = adState.value.isCurrentAdImpressed

    /** Reloads when the selected adapter asks for a refresh after a failed impression. */
    internal fun onImpressionFailed() {
        val adapter = Daro.selectedAdAdapter
        if (adapter != null && adapter.shouldRefreshWhenImpressionFailed) {
            loadAd()
        }
    }

    /**
     * Returns the pre-loader for [adUnit], or `null` if none exists.
     */
    internal open fun getPreloaderIfExist(adUnit: T): DaroViewAdPreLoader<*, PreLoadedAd>? = null

    /**
     * Creates a [DaroViewAd] from pre-loaded ad data.
     */
    abstract fun PreLoadedAd.toDaroViewAd(): DaroViewAd

    /** [DaroAdLoadListener] callback — triggered when ad load succeeds. */
    override fun onAdLoadSuccess(ad: DaroViewAd, adInfo: DaroAdInfo) {
        // Keep the previous ad to destroy it later
        val oldAd = currentAd

        // Update currentAd with the new ad
        currentAd = ad

        // Receive the ad's events in this view
        ad.setListener(this)

        // This wraps the view-level listener instead of copying it, so a listener set later still
        // gets events from ads that are already loaded.
        ad.setPaidEventListener { valueMicros, currencyCode, precision ->
            paidEventListener?.invoke(
                valueMicros,
                currencyCode,
                precision
            )
        }

        // Mark the view as filled, not loading and not yet impressed
        adState.update {
            // All three flags change in one update, so no observer can see a filled ad that is
            // still marked loading or carries the previous ad's impression.
            it.copy(isAdFilled = true, isInLoading = false, isCurrentAdImpressed = false)
        }

        // Obtain the created view from the ad object to add to the parent FrameLayout
        val adView = ad.view

        // If the adView is not yet a child, replace the current children with it
        if (adView !in this.children) {
            adView.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
            // The view holds at most one ad view at a time, and the new one replaces whatever was
            // shown before.
            if (childCount != 0) removeAllViews()
            addView(adView)
        }

        // Start impression verification if already resumed at time of load success
        lifecycleOwner?.lifecycle?.let {
            // If the host is not resumed yet, the check is left to resume().
            if (it.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                startImpressionCheck()
            }
        }

        // The old ad is destroyed only after the new view has replaced it, so the slot never shows
        // an empty frame during the swap.
        oldAd?.destroy()

        // Propagate ad load success event to developer callbacks
        listener?.onAdLoadSuccess(ad, adInfo)
    }

    /** [DaroAdLoadListener] callback — triggered when ad load fails. */
    override fun onAdLoadFail(err: DaroAdLoadError) {
        // Clearing the loading flag lets the next loadAd or resume attempt a new load after a
        // failure.
        adState.update { it.copy(isInLoading = false) }

        listener?.onAdLoadFail(err)
    }

    /** [DaroAdListener] callback — triggered when an ad is clicked. */
    override fun onAdClicked(adInfo: DaroAdInfo) {
        listener?.onAdClicked(adInfo)
    }

    /**
     * [DaroAdListener] callback — triggered when an ad is impressed.
     * Marks the current ad as impressed and, when [refreshSeconds] is above `0`,
     * schedules the next refresh after [refreshSeconds].
     */
    override fun onAdImpression(adInfo: DaroAdInfo) {
        adState.update { it.copy(isCurrentAdImpressed = true) }

        val seconds = refreshSeconds
        // Zero or a negative value disables refresh; Timer.schedule would reject a negative delay.
        if (seconds <= 0) {
            AdLogger.d("AdView", placement, "Auto refresh disabled (refreshSeconds = $seconds)")
        } else {
            // Replace any running refresh timer
            refreshScheduler.timer?.cancel()
            val timer = Timer()
            val task = AdRefreshTask(refreshScheduler)
            // The delay is in milliseconds. For example, refreshSeconds = 30 gives 30000 ms. The
            // 1000L literal makes the multiplication Long.
            timer.schedule(task, seconds * 1000L)
            refreshScheduler.task = task
            refreshScheduler.timer = timer
        }

        listener?.onAdImpression(adInfo)
    }

    /**
     * [LifecycleEventObserver] callback.
     *
     * Forwards resume, pause and destroy events only when [autoDetectLifecycle] is enabled.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> if (autoDetectLifecycle) resume()
            Lifecycle.Event.ON_PAUSE -> if (autoDetectLifecycle) pause()
            Lifecycle.Event.ON_DESTROY -> if (autoDetectLifecycle) destroy()
            else -> {}
        }
    }

    /**
     * Pauses the view.
     *
     * Called when the hosting `Activity`/`Fragment` enters the paused state,
     * or manually when [autoDetectLifecycle] is disabled.
     */
    public fun pause() {
        AdLogger.d("AdView", placement, "Ad view paused")

        // Keep the refresh schedule while a load is in progress
        if (!adState.value.isInLoading) {
            // Both the timer and the task are cancelled and cleared, so resume decides again
            // whether to load instead of waiting on a stale timer.
            refreshScheduler.timer?.cancel()
            refreshScheduler.task?.cancel()
            refreshScheduler.timer = null
            refreshScheduler.task = null
        }

        // Cancel running impression checks
        if (impressionJob?.isActive == true) {
            AdLogger.d("AdView", placement, "Impression validation cancelled: LifecyclePause")
            impressionJob?.cancel()
        }

        // Pause the current ad
        currentAd?.pause()

        // Invoke sub-ad-view lifecycle pause callback
        onPause()
    }

    /**
     * Resumes the view.
     *
     * Called when the hosting `Activity`/`Fragment` re-enters the resumed state,
     * or manually when [autoDetectLifecycle] is disabled.
     *
     * Auto-reload conditions (all must be met):
     * 1. [AdViewState.isInLoading] is `false` (no ad load in progress)
     * 2. `isCurrentAdImpressed || !isAdFilled` (the current ad has been shown or no ad is loaded)
     * 3. [refreshSeconds] is above `0` (auto-refresh enabled)
     */
    public fun resume() {
        AdLogger.d("AdView", placement, "Ad view resumed")

        // Load a new ad when the conditions above are met
        if (!adState.value.isInLoading && (adState.value.isCurrentAdImpressed || !adState.value.isAdFilled)
            && refreshSeconds > 0
        ) {
            loadAd()
        }

        // Resume currently loaded ad and restart impression checks
        currentAd?.apply {
            resume()
            // currentAd.resume() runs before the check so the ad is active while its impression is
            // being checked. A check that is already running is not restarted.
            if (impressionJob?.isActive != true) startImpressionCheck()
        }

        // Invoke sub-ad-view lifecycle resume callback
        onResume()
    }

    /**
     * Destroys the view and releases all associated resources.
     *
     * Called when the hosting `Activity`/`Fragment` is destroyed.
     * After calling this, the view instance must not be reused.
     *
     * Cancels refresh timers, destroys the current ad and [adLoader],
     * and cancels impression verification and the coroutine scope.
     */
    public fun destroy() {
        AdLogger.d("AdView", placement, "Ad view destroyed")
        // Refresh is torn down first so a pending timer cannot call loadAd on a view that is being
        // destroyed.
        refreshScheduler.timer?.cancel()
        refreshScheduler.task?.cancel()
        refreshScheduler.timer = null
        refreshScheduler.task = null

        currentAd?.destroy()
        currentAd = null
        // This builds the loader if it was never used.
        adLoader.destroy()

        impressionJob?.cancel()
        impressionJob = null
        // Cancelling the scope stops the refresh-interval updater and any pre-loader wait that
        // started in loadAd.
        scope.cancel()

        onDestroy()
    }

    /** Extension point for subclasses, called at the end of [resume]. */
    open fun onResume() {}

    /** Extension point for subclasses, called at the end of [pause]. */
    open fun onPause() {}

    /** Extension point for subclasses, called at the end of [destroy]. */
    open fun onDestroy() {}

    /**
     * Reactive state value for [DaroAdView].
     *
     * @property isAdFilled Whether an ad has been loaded into the view.
     * @property isInLoading Whether an ad load request is in flight.
     *   Guards against duplicate loads in [loadAd].
     * @property isCurrentAdImpressed Whether the current ad has fired the impression callback.
     *   Resets to `false` on load success.
     */
    data class AdViewState(
        val isAdFilled: Boolean,
        val isInLoading: Boolean,
        val isCurrentAdImpressed: Boolean
    )

    /**
     * Empty companion object.
     */
    companion object
}
