package droom.daro.loader

import android.content.Context
import droom.daro.Daro
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.adunit.DaroDefaultAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.mediation.InternalSingleAdLoader
import droom.daro.core.model.DaroAd
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Base for loaders that defer loading until an async init has built the single ad loader;
 * subclasses only fix the ad unit, ad and listener types.
 */
abstract class DaroDefaultAdLoader<T : DaroDefaultAdUnit, Ad : DaroAd<*>, LISTENER : DaroAdLoadListener<in Ad>> internal constructor(
    private val context: Context,
    private val adUnit: T,
    sendEventLog: Boolean = true,
) : DaroAdLoader<T, Ad, LISTENER>(context, adUnit, sendEventLog) {

    // becomes true once the init coroutine has prepared the single ad loader
    private val initializedState = MutableStateFlow(false)
    internal var internalSingleAdLoader: InternalSingleAdLoader<Ad>? = null

    /**
     * All three checks must hold; loadIfReady inspects them one by one to pick the failure error.
     */
    override val canLoadAd: Boolean
        get() = internalSingleAdLoader != null && DaroAdInfoManager.isInitialized && DaroAdInfoManager.getAdUnitInfo(adUnit.key) != null

    init {
        // build the single ad loader up front, then mark this loader as initialized
        @Suppress("LeakingThis")
        coroutineScope.launch {
            // Stays null when ad unit info is missing or the adapter build throws, yet the state
            // still flips to true. Built once Daro's init attempt has finished.
            Daro.doOnInitialized {
                internalSingleAdLoader = buildInternalSingleLoader(context, adUnit)
                initializedState.value = true
            }
        }
    }

    final override fun loadAdOnceInternal() {
        // 준비가 다 되면 작업해준다
        // 만일 초기화가 되었다면, 그냥 로드 시도에 들어간다.
        if (initializedState.value) {
            loadIfReady()
        }
        // 만일 초기화가 되지 않았다면, 초기화가 끝났을 때 바로 로드 시도에 들어간다.
        else {
            coroutineScope.launch {
                // Suspends until the init coroutine sets true; a load requested before that is
                // queued, not dropped.
                initializedState.filter { it }.first()
                loadIfReady()
            }
        }
    }

    private fun loadIfReady() {
        if (canLoadAd) {
            coroutineScope.launch { tryLoad() }
        } else {
            // error if not initialized
            if (!DaroAdInfoManager.isInitialized) {
                onAdLoadFail(InitializationFailedError())
                return
            }
            // error if adapter not registered
            if (Daro.selectedAdAdapter == null) {
                onAdLoadFail(AdapterRequiredError())
                return
            }
            // ad unit info is missing: build the single loader again and load, or fail as invalid
            if (DaroAdInfoManager.getAdUnitInfo(adUnit.key) == null) {
                coroutineScope.launch {
                    internalSingleAdLoader = buildInternalSingleLoader(context, adUnit)
                    if (internalSingleAdLoader == null) {
                        onAdLoadFail(InvalidAdUnitError())
                    } else {
                        tryLoad()
                    }
                }
                return
            }
            // Reached when every check passes but the loader is still null, e.g. the adapter build
            // threw.
            onAdLoadFail(UnknownLoadError())
        }
    }

    private suspend fun tryLoad() {
        // Rebuilds when the stored loader is null; a null result skips the load silently with no
        // failure callback.
        val loader = internalSingleAdLoader ?: buildInternalSingleLoader(context, adUnit)
        if (loader != null) {
            loader.load(this, adEventListenerForEventLog)
            internalSingleAdLoader = loader
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildInternalSingleLoader(
        context: Context,
        unit: DaroDefaultAdUnit,
    ): InternalSingleAdLoader<Ad>? {
        // Without ad unit info no adapter build is attempted.
        if (DaroAdInfoManager.getAdUnitInfo(unit.key) == null) return null
        return try {
            // A null adapter gives null; a wrong cast or adapter exception is caught and also
            // gives null.
            Daro.selectedAdAdapter?.buildInternalSingleLoader(context, unit) as InternalSingleAdLoader<Ad>
        } catch (e: Exception) {
            null
        }
    }
}
