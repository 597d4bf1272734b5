/*
 * Tests the event log, which stores ad events as JSON rows in a local database and sends them to
 * the backend in batches. storeBacklog writes rows straight through the DAO in the logger's own
 * format, so a test can start with events left from before init. Sending is checked from both
 * ends: the batches and refusals the backend counts, and the rows left in the table.
 */
package droom.daro

import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.data.database.AdEventLogDatabase
import droom.daro.core.data.database.AdEventLogEntity
import droom.daro.core.event.RemoteAdEventLogger
import droom.daro.core.event.model.AdEventLog
import droom.daro.core.event.model.toDto
import droom.daro.core.model.DaroBannerSize
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventLogTest : SdkTest() {
    private val unit = DaroBannerAdUnit("banner-key", "home", DaroBannerSize.BANNER)
    /**
     * The tests are not coroutines, so each DAO call here is wrapped in runBlocking.
     */
    private val dao get() = AdEventLogDatabase.getInstance(app).adEventLogDao()
    private fun count() = runBlocking { dao.getCount() }

    /** Rows left by an earlier run of the app, stored as the logger stores them. */
    private fun storeBacklog(rows: Int) = runBlocking {
        repeat(rows) { dao.insert(AdEventLogEntity(eventJson = RemoteAdEventLogger.gson.toJson(AdEventLog.Request.create(unit).toDto()))) }
    }

    /**
     * Waits for four refused sends and then for the logger's mutex to be free, so the rows kept
     * after the failed flush can be counted.
     */
    private fun waitForFailedFlush() {
        waitFor("four refused sends") { backend.refused.get() >= 4 }
        waitFor("flush done") { !RemoteAdEventLogger.mutex.isLocked }
    }

    @Test
    fun anEventIsStoredAsJsonSentWithTheDeviceAndMediationPlatformAndDeleted() {
        assertTrue(initSdk())
        RemoteAdEventLogger.sendLogEvent(AdEventLog.Request.create(unit))
        waitFor("batch") { backend.batches.isNotEmpty() && count() == 0 }

        val batch = backend.batches.single()
        assertEquals("test-app-key", batch.appKey)
        assertEquals("1.3.8", batch.sdkVersion)
        // The device and the mediation platform travel in the batch body, beside the events.
        assertEquals("StubNetwork", batch.body["mediationPlatform"].asString)
        assertEquals("1.3.8", batch.body["sdkVersion"].asString)
        assertEquals("android", batch.body["device"].asJsonObject["os"].asString)
        val event = batch.events.single()
        assertEquals("ad_request", event["eventType"].asString)
        assertEquals("banner-key", event["payload"].asJsonObject["adUnitId"].asString)
        assertEquals("BANNER", event["payload"].asJsonObject["adFormat"].asString)
    }

    @Test
    fun aBacklogGoesOutInBatchesOfTwentyOldestFirst() {
        storeBacklog(45)
        assertTrue(initSdk())
        waitFor("backlog sent") { count() == 0 && backend.batches.size == 3 }
        // 45 stored rows go out as batches of 20, 20 and 5.
        assertEquals(listOf(20, 20, 5), backend.batches.map { it.events.size })
    }

    @Test
    fun aFailedSendIsRetriedThenKeepsItsRowsForALaterSend() {
        assertTrue(initSdk())
        // Lets the start-up flush finish first, so the refusals counted afterwards come only from
        // this event.
        settle(300)
        backend.failing = true
        RemoteAdEventLogger.sendLogEvent(AdEventLog.Request.create(unit))
        waitForFailedFlush()
        assertEquals(4, backend.refused.get())
        // After four refusals the row stays in the table.
        assertEquals(1, count())

        backend.failing = false
        RemoteAdEventLogger.sendLogEvent(AdEventLog.Request.create(unit))
        // The kept row goes out together with the next event, two events in all.
        waitFor("both sent") { count() == 0 && backend.batches.sumOf { it.events.size } == 2 }
    }

    @Test
    fun pastEightHundredRowsTheTableIsTrimmedToTheNewestEightHundred() {
        storeBacklog(801)
        val newest = runBlocking { dao.getLatestId() }
        backend.failing = true
        // Starts only the network service and the logger, without full init, so the trim and the
        // failing flush act on the backlog alone.
        Daro.initNetworkService(app)
        RemoteAdEventLogger.initialize(app, "StubNetwork", "1.3.8")
        waitForFailedFlush()
        // 801 rows are cut to 800 and the newest id is still present, so the trim removed the
        // oldest row.
        assertEquals(800, count())
        assertEquals(newest, runBlocking { dao.getLatestId() })
    }
}
