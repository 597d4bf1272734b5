/*
 * States a preloader moves through: Idle when created, Loading while fetching, then either Fail
 * with its error or Success holding the ad, its info and its load time.
 */
package droom.daro.view

import droom.daro.core.model.DaroAd
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError

sealed interface DaroViewAdPreLoaderStatus<Ad : DaroAd<*>> {
    class Idle<Ad : DaroAd<*>> : DaroViewAdPreLoaderStatus<Ad>
    class Loading<Ad : DaroAd<*>> : DaroViewAdPreLoaderStatus<Ad>
    class Fail<Ad : DaroAd<*>>(
        val error: DaroAdLoadError
    ) : DaroViewAdPreLoaderStatus<Ad>

    class Success<Ad : DaroAd<*>>(
        val result: Ad,
        val adInfo: DaroAdInfo,
        val loadedTimestamp: Long
    ) : DaroViewAdPreLoaderStatus<Ad> {
        // true while the ad was loaded no more than 30 minutes ago
        fun isExpired(currentTimeStamp: Long): Boolean = (currentTimeStamp - loadedTimestamp) <= 1800000L
    }
}
