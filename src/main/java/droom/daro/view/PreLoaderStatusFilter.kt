/*
 * Passes on only the Success and Fail statuses of a pre-loader status flow and drops every other
 * status, keeping the upstream order.
 */
package droom.daro.view

import droom.daro.core.model.DaroAd
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreLoaderStatusFilter(
    private val upstream: Flow<DaroViewAdPreLoaderStatus<DaroAd<*>>>
) : Flow<DaroViewAdPreLoaderStatus<DaroAd<*>>> {
    override suspend fun collect(collector: FlowCollector<DaroViewAdPreLoaderStatus<DaroAd<*>>>) {
        upstream.collect { status ->
            if (status is DaroViewAdPreLoaderStatus.Success || status is DaroViewAdPreLoaderStatus.Fail) {
                // Emit suspends upstream collection until the collector has handled this status.
                collector.emit(status)
            }
        }
    }
}
