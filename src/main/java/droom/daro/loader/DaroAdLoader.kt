/*
 * Runs one ad request with timed retries and reports the outcome once to an outside listener.
 * load() checks Daro init and the loading flag, then starts the first attempt on the main-thread
 * scope through the subclass's loadAdOnceInternal. The loader is itself a DaroAdLoadListener, and
 * its final callbacks send remote event logs, decide on retries and forward the final result to
 * adLoadListener. The loading, destroyed and attemptCount fields are shared between load, these
 * callbacks and destroy, which stops further retries.
 */
package droom.daro.loader

import android.content.Context
import droom.daro.Daro
import droom.daro.core.adunit.DaroAdUnit
import droom.daro.core.event.RemoteAdEventLogger
import droom.daro.core.event.model.AdEventLog
import droom.daro.core.listener.DaroAdListener
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroAd
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.logger.AdLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class DaroAdLoader<T : DaroAdUnit, Ad : DaroAd<*>, LISTENER : DaroAdLoadListener<in Ad>>(
    context: Context,
    private val adUnit: T,
    private val sendEventLog: Boolean,
    private val logEnabled: Boolean = true,
) : DaroAdLoadListener<Ad> {
    private val logTag = "AdLoader"

    /**
     * Stays true through every retry and clears only after the listener hears success or final
     * failure, so load() calls made in between are ignored.
     */
    private var loading = false

    /**
     * Starts true, so a failure reported before the first load(), such as the init error, is never
     * retried; load() clears it and destroy() sets it again.
     */
    private var destroyed = true

    /**
     * Number of retries after the first attempt; 0 means the first failure is final.
     */
    abstract val retryThreshold: Int
    private var attemptCount = 0

    /**
     * The wait before retry n is 500 ms times n, so with threshold 10 the waits run 500, 1000 …
     * 5000 ms, 27.5 s in total.
     */
    open fun calculateRetryDelayTime(retryCount: Int): Long =
        500L * retryCount // linear backoff for ad retry delay time

    abstract val canLoadAd: Boolean
    val coroutineScope = CoroutineScope(Dispatchers.Main)
    var adLoadListener: LISTENER? = null

    private val adEventListener: DaroAdListener =
        object : DaroAdListener {
            override fun onAdImpression(responseInfo: DaroAdInfo) {
                logMessage("Ad impression recorded")
                if (sendEventLog) {
                    RemoteAdEventLogger.sendLogEvent(
                        AdEventLog.Impression.create(adUnit, responseInfo)
                    )
                }
            }

            override fun onAdClicked(responseInfo: DaroAdInfo) {
                logMessage("Ad click recorded")
                if (sendEventLog) {
                    RemoteAdEventLogger.sendLogEvent(AdEventLog.Click.create(adUnit, responseInfo))
                }
            }
        }

    /**
     * Exposes the impression and click listener, which sends Impression and Click events only when
     * sendEventLog is on.
     */
    val adEventListenerForEventLog: DaroAdListener
        get() = adEventListener

    private var retryJob: Job? = null

    fun load() {
        // The failure is reported and the call ends, so no load follows the error callback.
        if (Daro.isInitCallNeeded) {
            val errMsg = "Daro.init() must be called before load()"
            onAdLoadFail(
                object : DaroAdLoadError() {
                    override val code = -2
                    override val message = errMsg
                    override val networkName: String? = null
                    override val latency: Int = 0
                }
            )
            return
        }

        if (loading) {
            logMessage("Load request ignored - already loading")
            return
        }

        loading = true
        destroyed = false
        // Reset here so each new load gets the full retry budget, which is why the first attempt
        // is logged as #0.
        attemptCount = 0
        logMessage("Loading attempt #$attemptCount")
        if (sendEventLog) {
            RemoteAdEventLogger.sendLogEvent(AdEventLog.Request.create(adUnit))
        }
        coroutineScope.launch { loadAdOnceInternal() }
    }

    abstract fun loadAdOnceInternal()

    fun setListener(adListener: LISTENER) {
        adLoadListener = adListener
    }

    /**
     * The listener is called before loading is cleared, so a load() made from inside the callback
     * is ignored.
     */
    final override fun onAdLoadSuccess(ad: Ad, responseInfo: DaroAdInfo) {
        logMessage("Load successful (attempt #$attemptCount)")
        if (sendEventLog) {
            RemoteAdEventLogger.sendLogEvent(AdEventLog.Response.create(adUnit, responseInfo))
        }
        adLoadListener?.onAdLoadSuccess(ad, responseInfo)
        loading = false
    }

    final override fun onAdLoadFail(err: DaroAdLoadError) {
        logMessage("Load failed (attempt #$attemptCount)")
        if (sendEventLog) {
            RemoteAdEventLogger.sendLogEvent(AdEventLog.ResponseError.create(adUnit, err))
        }
        // Retries only while budget remains, the loader is not destroyed and canLoadAd holds; with
        // threshold 2, failures 1 and 2 schedule retries and failure 3 is final.
        if (attemptCount < retryThreshold && !destroyed && canLoadAd) {
            attemptCount++
            val delayTime = calculateRetryDelayTime(attemptCount)
            // The retry runs in its own scope, so cancelling coroutineScope does not stop it, and
            // destroy() cancels retryJob separately.
            retryJob =
                CoroutineScope(Dispatchers.Main).launch {
                    delay(delayTime)
                    startLoadAttempt()
                }
        } else {
            // The match is a case-sensitive substring test; a matching error is rewrapped with the
            // same code and latency and a longer message carrying configuration advice.
            val isNoFillError = err.message.contains("no fill")
            val finalError =
                if (!isNoFillError) err
                else
                    object : DaroAdLoadError() {
                        override val code: Int = err.code
                        override val message: String =
                            err.message +
                                "\n\n" +
                                "If no fill persists, please verify app-ads.txt configuration at https://dashboard.example"

                        override val networkName: String? = err.adNetworkName
                        override val latency: Int = err.latency
                    }
            adLoadListener?.onAdLoadFail(finalError)
            loading = false
        }
    }

    /**
     * Sets destroyed first, so a failure arriving afterwards is forwarded instead of scheduling
     * another retry.
     */
    fun destroy() {
        destroyed = true
        retryJob?.cancel()
        retryJob = null
        logMessage("Load request cancelled")
        coroutineScope.cancel()
    }

    protected fun logMessage(msg: String) {
        if (logEnabled) AdLogger.d(logTag, adUnit.placement, msg)
    }

    /**
     * Used only for retries, and unlike load() it leaves attemptCount and the loading flag
     * untouched.
     */
    private fun startLoadAttempt() {
        logMessage("Loading attempt #$attemptCount")
        if (sendEventLog) {
            RemoteAdEventLogger.sendLogEvent(AdEventLog.Request.create(adUnit))
        }
        coroutineScope.launch { loadAdOnceInternal() }
    }
}
