package droom.daro.logger

import android.util.Log

/**
 * Logging utility for the DARO SDK.
 *
 * Every log call is gated behind [isDebugMode]; while it is `false` (the default)
 * nothing is written to logcat.
 *
 * ## Log tag convention
 *
 * All messages go to the same tag `"DARO SDK"` and are prefixed with `[tag]`
 * (and `[placement]` where given) so they can be filtered by category.
 */
object AdLogger {

    /** Log verbosity gate. Defaults to `false`, which disables all output. */
    var isDebugMode: Boolean = false

    /**
     * Log a message with an optional tag.
     *
     * @param tag Category identifier, e.g. `"AdView"`.
     * @param message Human-readable description of what happened.
     */
    fun d(tag: String = "DARO SDK", message: String) {
        // Return before building the log string, so a disabled logger never pays for the string
        // template. This overload formats the message as "[tag] message".
        if (!isDebugMode) return
        Log.d(
            "DARO SDK",
            "[$tag] $message"
        )
    }

    /**
     * Log a message scoped to a placement.
     *
     * @param tag Category identifier, e.g. `"AdView"`.
     * @param placement Placement identifier
     * @param message Human-readable description.
     */
    fun d(
        tag: String,
        placement: String,
        message: String
    ) {
        // Same early return as the overload without a placement. The placement is added as a
        // second bracket after the tag, so every line for one view can be filtered by
        // "[tag][placement]".
        if (!isDebugMode) return
        Log.d(
            "DARO SDK",
            "[$tag][$placement] $message"
        )
    }
}
