// Stand-in mediation adapter (no ad network is rebuilt): plain ads built from the unit's mediation id,
// registered through META-INF/services as an adapter module would be.
package droom.daro.stub

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import droom.daro.Daro
import droom.daro.core.adunit.DaroAdUnit
import droom.daro.core.adunit.DaroAppOpenAdUnit
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.adunit.DaroRewardedAdUnit
import droom.daro.core.listener.DaroAdListener
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.listener.DaroAppOpenAdListener
import droom.daro.core.listener.DaroInterstitialAdListener
import droom.daro.core.listener.DaroRewardedAdListener
import droom.daro.core.mediation.DaroAdapter
import droom.daro.core.mediation.InternalSingleAdLoader
import droom.daro.core.model.DaroAd
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroAppOpenAd
import droom.daro.core.model.DaroInterstitialAd
import droom.daro.core.model.DaroNativeAd
import droom.daro.core.model.DaroNativeAdBinder
import droom.daro.core.model.DaroRewardedAd
import droom.daro.core.model.DaroViewAd
import java.util.concurrent.CopyOnWriteArrayList

class StubAdapter : DaroAdapter() {
    override val adapterName = NAME
    override val logName = "StubNetwork"
    override var shouldRefreshWhenImpressionFailed = false

    /** What the SDK handed this adapter, in order: "initializeSdk", "grantGdpr:<consent>", ... */
    val calls = CopyOnWriteArrayList<String>()
    var sdkConfig: Daro.SDKConfig? = null
    /** While false view ads report no impression, as an ad that is never seen. */
    var reportImpressions = true
    /** While true the loaders can't be built, as when a network's SDK refuses a unit. */
    var failBuilds = false
    /** Mediation ids of every load asked of this adapter, in order. */
    val loads = CopyOnWriteArrayList<String>()

    override fun initializeSdk(application: Application, sdkConfig: Daro.SDKConfig) {
        this.sdkConfig = sdkConfig
        calls += "initializeSdk"
    }
    override fun setUserId(context: Context, userId: String) { calls += "setUserId:$userId" }
    override fun grantGdpr(context: Context, consentString: String) { calls += "grantGdpr:$consentString" }
    override fun rejectGdpr(context: Context, consentString: String) { calls += "rejectGdpr:$consentString" }
    override fun grantCCPA(context: Context, consentString: String) { calls += "grantCCPA:$consentString" }
    override fun rejectCCPA(context: Context, consentString: String) { calls += "rejectCCPA:$consentString" }
    override fun grantCOPPA(context: Context) { calls += "grantCOPPA" }
    override fun rejectCOPPA(context: Context) { calls += "rejectCOPPA" }
    override fun setAppMute(isMute: Boolean) { calls += "setAppMute:$isMute" }
    override fun openDebugger(context: Context) { calls += "openDebugger" }

    override fun buildInternalBannerSingleLoader(context: Context, adUnit: DaroBannerAdUnit) =
        StubLoader<DaroViewAd>(context, adUnit) { id, info, log ->
            StubViewAd(TextView(context).apply { text = id }, info, log, reportImpressions)
        }
    override fun buildInternalInterstitialSingleLoader(context: Context, adUnit: DaroInterstitialAdUnit) =
        StubLoader<DaroInterstitialAd>(context, adUnit) { id, info, log -> StubInterstitialAd(Fullscreen(id, info, log)) }
    override fun buildAppOpenAdLoader(context: Context, adUnit: DaroAppOpenAdUnit) =
        StubLoader<DaroAppOpenAd>(context, adUnit) { id, info, log -> StubAppOpenAd(Fullscreen(id, info, log)) }
    override fun buildInternalRewardedSingleLoader(context: Context, adUnit: DaroRewardedAdUnit) =
        StubLoader<DaroRewardedAd>(context, adUnit) { id, info, log -> StubRewardedAd(Fullscreen(id, info, log)) }
    override fun buildInternalNativeSingleLoader(context: Context, adUnit: DaroNativeAdUnit) =
        StubLoader<DaroNativeAd>(context, adUnit) { id, info, log -> StubNativeAd(id, info, log, reportImpressions) }

    class StubAdInfo(override val latency: Int) : DaroAdInfo() {
        override val networkName = "StubNetwork"
    }

    class NoFillError(mediationAdUnitId: String, override val latency: Int) : DaroAdLoadError() {
        override val code = 3
        override val message = "no fill for $mediationAdUnitId"
        override val networkName = "StubNetwork"
    }

    /** Fills from the unit's mediation id, or fails with "no fill" for ids that start with [NO_FILL]. */
    inner class StubLoader<Ad : DaroAd<*>>(
        context: Context,
        adUnit: DaroAdUnit,
        private val build: (String, DaroAdInfo, DaroAdListener) -> Ad,
    ) : InternalSingleAdLoader<Ad>(context, adUnit) {
        init { check(!failBuilds) { "loader for $mediationAdUnitId can't be built" } }

        override suspend fun load(adLoadListener: DaroAdLoadListener<in Ad>, adListenerForEventLog: DaroAdListener) {
            loads += mediationAdUnitId
            if (mediationAdUnitId.startsWith(NO_FILL)) {
                adLoadListener.onAdLoadFail(NoFillError(mediationAdUnitId, 0))
            } else {
                val info = StubAdInfo(0)
                adLoadListener.onAdLoadSuccess(build(mediationAdUnitId, info, adListenerForEventLog), info)
            }
        }
    }

    /** What a network does for any full-screen ad: a dialog, then shown, impression with one paid event, click, dismiss. */
    class Fullscreen(val mediationAdUnitId: String, val info: DaroAdInfo, private val eventLog: DaroAdListener) {
        var paid: ((Int, String, Int) -> Unit)? = null
        var dialog: Dialog? = null

        fun show(activity: Activity, app: () -> DaroAdListener?, shown: () -> Unit, dismissed: () -> Unit) {
            val content = TextView(activity).apply {
                text = mediationAdUnitId
                setBackgroundColor(Color.WHITE)
                setTextColor(Color.BLACK)
                setOnClickListener { eventLog.onAdClicked(info); app()?.onAdClicked(info) }
            }
            dialog = Dialog(activity).apply {
                setContentView(content)
                setOnShowListener {
                    shown()
                    eventLog.onAdImpression(info)
                    app()?.onAdImpression(info)
                    paid?.invoke(PAID_MICROS, "USD", 1)
                }
                setOnDismissListener { dismissed() }
                show()
            }
        }
    }

    class StubInterstitialAd(val fullscreen: Fullscreen) : DaroInterstitialAd() {
        private var listener: DaroInterstitialAdListener? = null
        override fun setListener(listener: DaroInterstitialAdListener) { this.listener = listener }
        override fun destroy() { fullscreen.dialog?.dismiss() }
        override fun setPaidEventListenerInternal(listener: (Int, String, Int) -> Unit) { fullscreen.paid = listener }
        override fun show(activity: Activity) = fullscreen.show(activity, { listener },
            { listener?.onShown(fullscreen.info) }, { listener?.onDismiss(fullscreen.info) })
    }

    class StubAppOpenAd(val fullscreen: Fullscreen) : DaroAppOpenAd() {
        private var listener: DaroAppOpenAdListener? = null
        override fun setListener(listener: DaroAppOpenAdListener) { this.listener = listener }
        override fun destroy() { fullscreen.dialog?.dismiss() }
        override fun setPaidEventListenerInternal(listener: (Int, String, Int) -> Unit) { fullscreen.paid = listener }
        override fun show(activity: Activity) = fullscreen.show(activity, { listener },
            { listener?.onShown(fullscreen.info) }, { listener?.onDismiss(fullscreen.info) })
    }

    class StubRewardedAd(val fullscreen: Fullscreen) : DaroRewardedAd() {
        private var listener: DaroRewardedAdListener? = null
        var receivedCustomData: String? = null
        override fun setListener(listener: DaroRewardedAdListener) { this.listener = listener }
        override fun destroy() { fullscreen.dialog?.dismiss() }
        override fun setPaidEventListenerInternal(listener: (Int, String, Int) -> Unit) { fullscreen.paid = listener }
        override fun setCustomData(customData: String) { receivedCustomData = customData }
        override fun show(activity: Activity) = fullscreen.show(activity, { listener }, {
            listener?.onShown(fullscreen.info)
            listener?.onEarnedReward(fullscreen.info, DaroRewardedItem(1, "coin"))
        }, { listener?.onDismiss(fullscreen.info) })
    }

    /** An ad in a view: impression once its view is attached to a window, click on the view. */
    class StubViewAd(
        override val view: View,
        val info: DaroAdInfo,
        private val eventLog: DaroAdListener,
        private val reportsImpression: Boolean,
    ) : DaroViewAd() {
        private var listener: DaroAdListener? = null
        private var paid: ((Int, String, Int) -> Unit)? = null
        var destroyed = false
        var paused = false
        private val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!reportsImpression) return
                eventLog.onAdImpression(info)
                listener?.onAdImpression(info)
                paid?.invoke(PAID_MICROS, "USD", 1)
            }
            override fun onViewDetachedFromWindow(v: View) {}
        }

        init {
            view.addOnAttachStateChangeListener(attach)
            view.setOnClickListener { eventLog.onAdClicked(info); listener?.onAdClicked(info) }
        }

        override fun setListener(listener: DaroAdListener) { this.listener = listener }
        override fun setPaidEventListenerInternal(listener: (Int, String, Int) -> Unit) { paid = listener }
        override fun pause() { paused = true }
        override fun resume() { paused = false }
        override fun destroy() {
            destroyed = true
            view.removeOnAttachStateChangeListener(attach)
        }
    }

    class StubNativeAd(
        private val mediationAdUnitId: String,
        private val info: DaroAdInfo,
        private val eventLog: DaroAdListener,
        private val reportsImpression: Boolean,
    ) : DaroNativeAd() {
        override fun setListener(listener: DaroAdListener) {}
        override fun setPaidEventListenerInternal(listener: (Int, String, Int) -> Unit) {}
        override fun destroy() {}
        override fun buildViewAdWithBinder(context: Context, adBinder: DaroNativeAdBinder): DaroViewAd {
            val view = adBinder.view
            adBinder.titleViewId?.let { view.findViewById<TextView>(it).text = "Title of $mediationAdUnitId" }
            adBinder.bodyViewId?.let { view.findViewById<TextView>(it).text = "Body of $mediationAdUnitId" }
            adBinder.callToActionViewId?.let { view.findViewById<TextView>(it).text = "Install" }
            adBinder.iconViewId?.let { view.findViewById<ImageView>(it).setImageDrawable(ColorDrawable(Color.BLUE)) }
            return StubViewAd(view, info, eventLog, reportsImpression)
        }
    }

    companion object {
        const val NAME = "stub"
        const val NO_FILL = "nofill-"
        const val PAID_MICROS = 1005
    }
}
