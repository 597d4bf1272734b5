/*
 * Runs the SDK setup sequence. It fetches ad info from the Daro server, then, on the main thread,
 * picks the registered adapter whose name matches the server-selected name. Finally it starts
 * remote event logging and the adapter SDK with that adapter. If no adapter is set, the call ends
 * in an exception, so result.element becomes true only after the adapter's initializeSdk returns.
 */
package droom.daro

import android.app.Application

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.event.RemoteAdEventLogger
import droom.daro.logger.AdLogger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runDaroInitAsyncBody(
    application: Application,
    result: Ref.BooleanRef,
    config: Daro.SDKConfig,
) {
          AdLogger.d(Daro.TAG, "Syncing data with Daro server")
            DaroAdInfoManager.fetch(application)
            // A failed fetch is only logged and does not stop the steps below.
            if (!DaroAdInfoManager.isInitialized) {
              AdLogger.d(
                  Daro.TAG,
                  "Initialization with DaroServer failed. Please contact support if this issue persists",
              )
            }

            // withContext suspends until the lookup finishes, so the code after this block reads
            // the adapter chosen here.
            withContext(Dispatchers.Main) {
              AdLogger.d(Daro.TAG, "Finding ad SDK adapter")
              AdLogger.d(Daro.TAG, "Available adapters: ${Daro.adapters.size}")
              AdLogger.d(Daro.TAG, "Target adapter: [${DaroAdInfoManager.selectedAdapterName}]")
              try {
                System.gc() // Trigger garbage collection
                // firstOrNull takes the earliest adapter with an equal name, so duplicate names
                // resolve to the first one; no match stores null.
                Daro.selectedAdAdapter =
                    Daro.adapters.firstOrNull { it.adapterName == DaroAdInfoManager.selectedAdapterName }
                if (Daro.selectedAdAdapter == null) {
                    AdLogger.d(Daro.TAG, "No adapter found")
                } else {
                    AdLogger.d(Daro.TAG, "Adapter detected: [${Daro.selectedAdAdapter!!.adapterName}]")
                }
              } catch (e: Exception) {
                    // The exception is not rethrown, and selectedAdAdapter keeps whatever value it
                    // had, which the null check below then acts on.
                    AdLogger.d(Daro.TAG, "Adapter detection failed. Scheduling app restart")
                    Daro.scheduleAppRestart(application)
                }
            }

            // When selectedAdAdapter is null, the elvis branch throws and result is left
            // unchanged.
            Daro.selectedAdAdapter
                ?.let {
                    RemoteAdEventLogger.initialize(
                        application,
                        it.logName,
                        Daro.SDK_VERSION,
                    )
                    AdLogger.d(Daro.TAG, "Initializing adapter SDK")
                    it.initializeSdk(application, config)
                }
                ?: throw Exception("Adapter(${DaroAdInfoManager.selectedAdapterName}) is required. Check implemented sdk adapter type with your app type")
            result.element = true
            AdLogger.d(Daro.TAG, "Initialization completed successfully")
}
