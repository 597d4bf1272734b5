/*
 * Starts Daro.initAsync on an IO coroutine when onStart fires, then unregisters itself from the
 * process lifecycle so later returns to the foreground do not start it again.
 */
package droom.daro

import android.app.Application

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DaroInitObserver(
    private val application: Application,
    private val sdkConfig: Daro.SDKConfig
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // When the app comes to the foreground, trigger Daro's async init
        CoroutineScope(Dispatchers.IO).launch {
            // launch returns at once, so the observer is removed before initialization finishes.
            Daro.initAsync(application, sdkConfig)
        }
        // Run only once
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }
}
