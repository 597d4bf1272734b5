/*
 * Runs the callback in the loader's scope once initialization is signaled.
 */
package droom.daro.core.loading

import droom.daro.loader.DaroDefaultAdLoader
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

internal inline fun DaroDefaultAdLoader.awaitReadyCoroutine(
    crossinline callback: () -> Unit
) = scope.launch {
    // take(1) stops after the first true, so the callback runs once.
    initializedState.filter { it }.take(1).collect { callback() }
}
