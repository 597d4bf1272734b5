/*
 * Registers, from the loader's scope, a Daro.doOnInitialized block that builds the internal single
 * loader.
 */
package droom.daro.core.loading

import droom.daro.Daro
import droom.daro.loader.DaroDefaultAdLoader
import kotlinx.coroutines.launch

internal inline fun DaroDefaultAdLoader.initLoaderCoroutine(
) = scope.launch {
    Daro.doOnInitialized {
        internalSingleAdLoader = buildInternalSingleLoader(context, adUnit)
        // Set last, so awaitReadyCoroutine callbacks see the built loader.
        initializedState.value = true
    }
}
