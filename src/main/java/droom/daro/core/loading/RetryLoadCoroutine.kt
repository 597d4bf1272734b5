package droom.daro.core.loading

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.loader.DaroDefaultAdLoader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal inline fun DaroDefaultAdLoader.retryLoadCoroutine(
) = scope.launch {
    // Up to three attempts, waiting 0, 500 and 1000 ms before each ad info fetch
    for (attempt in 0 until 3) {
        // Waits attempt times 500 ms, giving 0, 500 and 1000 ms.
        delay(attempt * 500L)
        DaroAdInfoManager.fetch(context)
        // Loads as soon as a fetch yields info for this ad unit.
        if (DaroAdInfoManager.getAdUnitInfo(adUnit.key) != null) {
            tryLoad()
            return@launch
        }
    }

    // Reached only when all three fetches left the ad unit info missing.
    onAdLoadFail(DaroAdLoadFail)
}
