/*
 * When its Timer fires, runs the scheduler's requestRefresh callback on that Timer's own
 * background thread.
 */
package droom.daro.view

import droom.daro.core.viewstate.AdRefreshScheduler
import java.util.TimerTask

internal class AdRefreshTask(private val scheduler: AdRefreshScheduler) : TimerTask() {
    override fun run() {
        scheduler.requestRefresh.invoke()
    }
}
