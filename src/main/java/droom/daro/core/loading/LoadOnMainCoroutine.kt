/*
 * Runs loadAdOnceInternal on the main dispatcher from a coroutine in the loader's scope, whatever
 * thread calls it.
 */
package droom.daro.core.loading

import droom.daro.loader.DaroAdLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal inline fun DaroAdLoader.loadOnMainCoroutine(
) = scope.launch {
    withContext(Dispatchers.Main) {
        loadAdOnceInternal()
    }
}
