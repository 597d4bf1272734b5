/*
 * Drains stored ad-event log entries to the server in batches while holding the logger's shared
 * mutex, running on the IO dispatcher. Each pass reads up to 20 of the oldest entries, parses
 * their JSON into event DTOs, sends them, and deletes them only after a successful send.
 */
package droom.daro.core.eventsync

import android.util.Log
import droom.daro.core.data.network.model.AdEventDto
import droom.daro.core.event.RemoteAdEventLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class LockedLogFlush {

    suspend fun run() {
        RemoteAdEventLogger.mutex.withLock {
            withContext(Dispatchers.IO) {
                // With at most 20 entries per pass, the 50-pass cap bounds one run at 1000
                // entries.
                val maxIterations = 50
                var iterations = 0
                var shouldContinue = true

                try {
                    while (shouldContinue && iterations < maxIterations) {
                        iterations++
                        val eventLogEntities = RemoteAdEventLogger.adEventLogDao.getOldest(20)
                        val dtos = eventLogEntities.map {
                            RemoteAdEventLogger.gson.fromJson(it.eventJson, AdEventDto::class.java)
                        }

                        // An empty read means the log is drained; nothing is sent and the check
                        // below ends the loop.
                        if (eventLogEntities.isNotEmpty()) {
                            val success = RemoteAdEventLogger.sendLogEventsToServer(dtos)
                            if (success) {
                                // Unsent entries stay stored when the send fails, so a later run
                                // retries the same oldest batch.
                                RemoteAdEventLogger.adEventLogDao.deleteByIds(eventLogEntities.map { it.id })
                            } else {
                                shouldContinue = false
                            }
                        }

                        if (eventLogEntities.isEmpty() || !shouldContinue) {
                            break
                        }
                    }

                    // Also true when the 50th pass itself ended the loop, so cleanup then runs
                    // too.
                    if (iterations >= maxIterations) {
                        Log.w(RemoteAdEventLogger.TAG, "Too many pending logs, performing cleanup")
                        RemoteAdEventLogger.performProactiveCleanup()
                    }
                } catch (e: Exception) {
                    Log.w(RemoteAdEventLogger.TAG, "Error sending pending logs", e)
                    // Cleanup is chosen by matching text in the exception message; any other
                    // exception, including a JSON parse error, is only logged.
                    if (e.message?.contains("CursorWindowAllocationException") == true ||
                        e.message?.contains("Cursor window allocation") == true
                    ) {
                        RemoteAdEventLogger.emergencyCleanup()
                    }
                }
            }
        }
    }
}
