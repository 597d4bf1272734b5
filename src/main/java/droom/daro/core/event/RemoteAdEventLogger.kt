/*
 * Buffers ad events as JSON rows in a local database and uploads them to a server. initialize must
 * run first: it stores the platform name, SDK version and application, opens the DAO, then trims
 * the table and flushes pending rows in the background. Each sendLogEvent call stores one row on
 * the IO dispatcher, checks the row limit, then starts a flush through LockedLogFlush. Uploads go
 * through sendLogEventsToServer, which adds device and country details and retries the network
 * call. Any cleanup error falls through to emergencyCleanup, which trims harder or wipes the
 * table.
 */
package droom.daro.core.event

import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.GsonBuilder
import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.retry.RetryPolicy
import com.skydoves.sandwich.retry.runAndRetry
import droom.daro.core.data.database.AdEventLogDao
import droom.daro.core.data.database.AdEventLogDatabase
import droom.daro.core.data.database.AdEventLogEntity
import droom.daro.core.data.network.DaroNetworkClient
import droom.daro.core.data.network.model.AdEventDto
import droom.daro.core.data.network.model.AdEventsDto
import droom.daro.core.data.network.model.DeviceDto
import droom.daro.core.event.model.AdEventLog
import droom.daro.core.event.model.EventPayloadDtoTypeAdapterFactory
import droom.daro.core.event.model.toDto
import droom.daro.core.eventsync.LockedLogFlush
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * One shared instance holds the setup state, so every caller uses the same DAO, mutex and platform
 * details.
 */
object RemoteAdEventLogger {
  internal const val TAG = "RemoteAdEventLogger"
  /**
   * Row limit checked at startup and after each insert; above it, the oldest rows are trimmed.
   */
  private const val MAX_DATABASE_RECORDS = 800
  private const val EMERGENCY_CLEANUP_KEEP_COUNT = 500

  internal val gson =
    GsonBuilder()
      .registerTypeAdapterFactory(EventPayloadDtoTypeAdapterFactory())
      .create()
  internal val mutex = Mutex()
  internal val retryPolicy =
    object : RetryPolicy {
      override fun retryTimeout(
        attempt: Int,
        message: String?,
      ): Int {
        // Fixed 1000 ms wait before each retry, with no backoff.
        return 1000
      }

      override fun shouldRetry(
        attempt: Int,
        message: String?,
      ): Boolean {
        // Retrying stops once attempt goes past 3.
        return attempt <= 3
      }
    }

  internal lateinit var adEventLogDao: AdEventLogDao
  private lateinit var mediationPlatformName: String
  private lateinit var sdkVersion: String
  private lateinit var application: Application
  /**
   * Set only by initialize; sendLogEvent checks it, so events sent before setup are dropped
   * instead of reading unset lateinit fields.
   */
  private var isInitialized = false

  /**
   * Performs initial database cleanup
   */
  private suspend fun performInitialDatabaseCleanup() {
    try {
      withContext(Dispatchers.IO) {
        performProactiveCleanup()
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error during initial database cleanup", e)
      emergencyCleanup()
    }
  }

  private fun sendPendingLogsIfExist() {
    // LockedLogFlush runs the read-send-delete cycle under the mutex, in batches of 20, so
    // overlapping calls never upload the same rows twice; a failed batch stays for a later send.
    MainScope().launch { LockedLogFlush().run() }
  }

  internal suspend fun performProactiveCleanup() {
    try {
      val count = adEventLogDao.getCount()
      // At or below 800 rows nothing is deleted; with 850 rows the trim call below gets 850 - 800
      // - 1 = 49.
      if (count <= MAX_DATABASE_RECORDS) {
        return
      }
      // Keep only the most recent records: deleteOldestKeeping(n) deletes the oldest n + 1 rows
      adEventLogDao
        .deleteOldestKeeping(
          count - MAX_DATABASE_RECORDS - 1,
        ).also { deletedCount ->
          Log.i(TAG, "Proactive cleanup: deleted $deletedCount old records")
        }
    } catch (e: Exception) {
      // Any DAO failure here, including from getCount, escalates to the harsher emergency cleanup.
      Log.w(TAG, "Error during proactive cleanup, falling back to emergency cleanup", e)
      emergencyCleanup()
    }
  }

  internal suspend fun sendLogEventsToServer(logs: List<AdEventDto>): Boolean {
    // An empty batch counts as sent and makes no network call.
    if (logs.isEmpty()) return true

    val deviceDto =
      (
        try {
          // If the advertising ID lookup throws, adId becomes an empty string and the upload still
          // goes ahead.
          AdvertisingIdClient.getAdvertisingIdInfo(application)
        } catch (e: Exception) {
          null
        }
      ).let {
        DeviceDto(
          adId = it?.id.orEmpty(),
          deviceId =
            Settings.Secure.getString(
              application.contentResolver,
              Settings.Secure.ANDROID_ID,
            ),
          os = "android",
          osVersion = Build.VERSION.RELEASE,
        )
      }

    val telephonyManager =
      application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Falls back from SIM country to network country to device locale, each empty result moving to
    // the next; it is uppercased below, so "kr" becomes "KR".
    val countryCode =
      telephonyManager.simCountryIso.ifEmpty { telephonyManager.networkCountryIso }
        .ifEmpty { Locale.getDefault().country }

    val body =
      AdEventsDto(
        logs,
        deviceDto,
        countryCode.uppercase(),
        mediationPlatformName,
        sdkVersion,
      )

    // True only if the final response after retries is ApiResponse.Success; any other response
    // yields false.
    return withContext(Dispatchers.IO) {
      runAndRetry(retryPolicy) { _, _ ->
        DaroNetworkClient.service.sendLogEvents(body)
      } is ApiResponse.Success
    }
  }

  /**
   * Must run before sendLogEvent. Calling it again replaces the stored settings and starts another
   * cleanup and flush.
   */
  fun initialize(
    application: Application,
    mediationPlatformName: String,
    sdkVersion: String,
  ) {
    this.mediationPlatformName = mediationPlatformName
    this.sdkVersion = sdkVersion
    this.application = application
    adEventLogDao = AdEventLogDatabase.getInstance(application).adEventLogDao()
    isInitialized = true

    // Cleanup runs before the flush, so an oversized backlog is trimmed before any upload.
    MainScope().launch {
      performInitialDatabaseCleanup()
      sendPendingLogsIfExist()
    }
  }

  /**
   * The row is written on IO before cleanup and flushing, so the event stays stored even if the
   * upload fails.
   */
  internal fun sendLogEvent(adEventLog: AdEventLog) {
    if (!isInitialized) return

    MainScope().launch {
      withContext(Dispatchers.IO) {
        adEventLogDao.insert(AdEventLogEntity(eventJson = gson.toJson(adEventLog.toDto())))
      }
      // Runs after the insert, so the new row counts toward the 800 limit.
      performProactiveCleanup()
      sendPendingLogsIfExist()
    }
  }

  /**
   * Performs emergency database cleanup
   */
  internal suspend fun emergencyCleanup() {
    try {
      Log.w(TAG, "Performing emergency database cleanup")

      // Keep only the most essential records
      val deletedCount = adEventLogDao.deleteOldestKeeping(EMERGENCY_CLEANUP_KEEP_COUNT)
      Log.w(TAG, "Emergency cleanup completed: deleted $deletedCount records")

      // Nothing was trimmed, so clear all records
      if (deletedCount == 0) {
        adEventLogDao
          .deleteAll()
          .also { resetCount ->
            Log.e(TAG, "Complete database reset: deleted $resetCount records")
          }
      }
    } catch (e: Exception) {
      // If trimming throws, clearing every row is the last resort; an error there is only logged,
      // so an Exception never leaves this method.
      Log.e(TAG, "Critical error during emergency cleanup", e)
      try {
        adEventLogDao
          .deleteAll()
          .also { deleted ->
            Log.e(TAG, "Emergency database clear: deleted $deleted records")
          }
      } catch (finalException: Exception) {
        Log.e(TAG, "Failed to clear database", finalException)
      }
    }
  }
}
