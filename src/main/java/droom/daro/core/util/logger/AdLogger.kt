/*
 * Sends placement-prefixed debug messages to Logcat, but only while debug mode is on.
 */
package droom.daro.core.util.logger

import android.util.Log

object AdLogger {
    /**
     * Starts false, so d logs nothing until this is set true.
     */
    var isDebugMode = false
    fun d(tag: String, placement: String, message: String) {
        if (isDebugMode) {
            Log.d(tag, "$placement: $message")
        }
    }
}
