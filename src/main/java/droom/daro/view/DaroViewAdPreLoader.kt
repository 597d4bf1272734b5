/*
 * Loader that starts fetching as soon as it is built and publishes the outcome through the status
 * StateFlow. Its init installs a listener that turns success into a timestamped Success and
 * failure into Fail. It then sets Loading and calls load(). isValid later tells callers whether
 * the result can still be used.
 */
package droom.daro.view

import android.content.Context
import droom.daro.core.adunit.DaroDefaultAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroAd
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.loader.DaroDefaultAdLoader
import kotlinx.coroutines.flow.MutableStateFlow

abstract class DaroViewAdPreLoader<AdUnit : DaroDefaultAdUnit, Ad : DaroAd<*>>(
    context: Context,
    adUnit: AdUnit
) : DaroDefaultAdLoader<AdUnit, Ad, DaroAdLoadListener<in Ad>>(context, adUnit, true) {

    val status = MutableStateFlow<DaroViewAdPreLoaderStatus<Ad>>(DaroViewAdPreLoaderStatus.Idle())

    init {
        setListener(object : DaroAdLoadListener<Ad> {
            override fun onAdLoadSuccess(ad: Ad, adInfo: DaroAdInfo) {
                // The timestamp records when the load finished; isValid measures the 30-minute
                // window from it.
                status.tryEmit(DaroViewAdPreLoaderStatus.Success(ad, adInfo, System.currentTimeMillis()))
            }

            override fun onAdLoadFail(err: DaroAdLoadError) {
                status.tryEmit(DaroViewAdPreLoaderStatus.Fail(err))
            }
        })

        // Loading is set before load(), so a callback that fires during load() is not overwritten
        // by it.
        status.tryEmit(DaroViewAdPreLoaderStatus.Loading())
        load()
    }

    /**
     * Loading counts as valid. A Success loaded at 0 and checked at 1,800,000 ms is still valid;
     * checked at 1,800,001 ms it is not.
     */
    fun isValid(currentTimeStamp: Long): Boolean = when (val value = status.value) {
        is DaroViewAdPreLoaderStatus.Fail,
        is DaroViewAdPreLoaderStatus.Idle -> false

        is DaroViewAdPreLoaderStatus.Loading -> true
        is DaroViewAdPreLoaderStatus.Success -> value.isExpired(currentTimeStamp)
    }
}
