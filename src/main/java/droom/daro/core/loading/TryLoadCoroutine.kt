/*
 * Runs tryLoad in a coroutine launched in the loader's scope.
 */
package droom.daro.core.loading

import droom.daro.loader.DaroDefaultAdLoader
import kotlinx.coroutines.launch

internal inline fun DaroDefaultAdLoader.tryLoadCoroutine(
) = scope.launch {
    tryLoad()
}
