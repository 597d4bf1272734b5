/*
 * Abstract base for a single ad network's mediation adapter: subclasses supply SDK setup, user id,
 * GDPR, CCPA and COPPA consent, mute and debugger hooks, plus one loader factory per ad format.
 * buildInternalSingleLoader is the shared entry point that picks the factory by the ad unit's
 * concrete type and hands back the loader, or null when the factory throws.
 */
package droom.daro.core.mediation

import android.app.Application
import android.content.Context
import droom.daro.Daro
import droom.daro.core.adunit.DaroAppOpenAdUnit
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.adunit.DaroDefaultAdUnit
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.adunit.DaroRewardedAdUnit
import droom.daro.core.model.DaroAppOpenAd
import droom.daro.core.model.DaroInterstitialAd
import droom.daro.core.model.DaroNativeAd
import droom.daro.core.model.DaroRewardedAd
import droom.daro.core.model.DaroViewAd

abstract class DaroAdapter {

    abstract val adapterName: String

    abstract val logName: String

    abstract fun initializeSdk(application: Application, sdkConfig: Daro.SDKConfig)

    abstract fun setUserId(context: Context, userId: String)

    abstract fun grantGdpr(context: Context, consentString: String)

    abstract fun rejectGdpr(context: Context, consentString: String)

    abstract fun grantCCPA(context: Context, consentString: String)

    abstract fun rejectCCPA(context: Context, consentString: String)

    abstract fun grantCOPPA(context: Context)

    abstract fun rejectCOPPA(context: Context)

    abstract fun setAppMute(isMute: Boolean)

    /**
     * Open with a false default, so it is true only in adapters that override the getter.
     */
    open val shouldRefreshWhenImpressionFailed: Boolean
        get() = false

    abstract fun openDebugger(context: Context)

    /**
     * The result type is a wildcard because the ad type depends on the branch taken; for example a
     * DaroRewardedAdUnit yields an InternalSingleAdLoader<DaroRewardedAd>, while a
     * DaroBannerAdUnit yields one for DaroViewAd.
     */
    internal fun buildInternalSingleLoader(context: Context, adUnit: DaroDefaultAdUnit): InternalSingleAdLoader<*>? = try {
        // This when has no else branch, so each new DaroDefaultAdUnit subtype needs its own branch
        // here.
        when (adUnit) {
            is DaroBannerAdUnit -> buildInternalBannerSingleLoader(context, adUnit)
            is DaroNativeAdUnit -> buildInternalNativeSingleLoader(context, adUnit)
            is DaroInterstitialAdUnit -> buildInternalInterstitialSingleLoader(context, adUnit)
            is DaroAppOpenAdUnit -> buildAppOpenAdLoader(context, adUnit)
            is DaroRewardedAdUnit -> buildInternalRewardedSingleLoader(context, adUnit)
        }
    } catch (e: Exception) {
        // Any Exception thrown by a factory, including one raised while constructing the loader,
        // becomes null here; Errors are not caught and still propagate.
        null
    }

    abstract fun buildInternalBannerSingleLoader(context: Context, adUnit: DaroBannerAdUnit)
        : InternalSingleAdLoader<DaroViewAd>

    abstract fun buildInternalInterstitialSingleLoader(context: Context, adUnit: DaroInterstitialAdUnit)
        : InternalSingleAdLoader<DaroInterstitialAd>

    abstract fun buildAppOpenAdLoader(context: Context, adUnit: DaroAppOpenAdUnit)
        : InternalSingleAdLoader<DaroAppOpenAd>

    abstract fun buildInternalRewardedSingleLoader(context: Context, adUnit: DaroRewardedAdUnit)
        : InternalSingleAdLoader<DaroRewardedAd>

    abstract fun buildInternalNativeSingleLoader(context: Context, adUnit: DaroNativeAdUnit)
        : InternalSingleAdLoader<DaroNativeAd>
}
