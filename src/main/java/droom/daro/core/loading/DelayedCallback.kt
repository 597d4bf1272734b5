/*
 * Runs the callback after delayMillis in the loader's scope; cancelling the job during the delay
 * skips it.
 */
package droom.daro.core.loading

import droom.daro.loader.DaroDefaultAdLoader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("unused")
internal inline fun DaroDefaultAdLoader.delayedCallback(delayMillis: Long, crossinline callback: () -> Unit) = scope.launch {
    delay(delayMillis)
    callback()
}
