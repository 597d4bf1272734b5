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
import droom.daro.core.data.network.AdEventApi
import droom.daro.core.data.network.model.AdEventsDto
import droom.daro.core.data.network.model.DeviceDto
import droom.daro.core.event.model.AdEventLog
import droom.daro.core.event.model.EventPayloadDtoTypeAdapterFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object RemoteAdEventLogger {
  private const val TAG = "RemoteAdEventLogger"
  private const val MAX_DATABASE_RECORDS = 800
  private const val EMERGENCY_CLEANUP_KEEP_COUNT = 500

  private val gson =
    GsonBuilder()
      .registerTypeAdapterFactory(EventPayloadDtoTypeAdapterFactory())
      .create()
  private val mutex = Mutex()
  private val retryPolicy =
    object : RetryPolicy {
      override fun retryTimeout(
        attempt: Int,
        message: String,
      ): Int {
        return 1000
      }

      override fun shouldRetry(
        attempt: Int,
        message: String,
      ): Boolean {
        // Attempts 1 to 3 retry, with 1000 ms between them, before giving up.
        return attempt <= 3
      }
    }

  private lateinit var adEventLogDao: AdEventLogDao
  private lateinit var mediationPlatformName: String
  private lateinit var sdkVersion: String
  private lateinit var application: Application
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
    MainScope().launch {
      mutex.withLock {
        // The whole read-send-delete cycle runs under the mutex, so overlapping calls from several
        // sendLogEvent launches never upload the same rows twice.
        val pendingLogs = withContext(Dispatchers.IO) { adEventLogDao.getAll() }
        if (sendLogEventsToServer(pendingLogs)) {
          // Only the rows that were read and sent are deleted, so logs inserted during the upload
          // stay queued for the next send. On failure nothing is deleted and the rows are retried
          // later.
          withContext(Dispatchers.IO) { adEventLogDao.delete(pendingLogs) }
        }
      }
    }
  }

  private suspend fun performProactiveCleanup() {
    try {
      // The table may hold up to 800 rows before any trimming happens. Row 801 triggers a delete
      // back down to the newest 800.
      if (adEventLogDao.getCount() <= MAX_DATABASE_RECORDS) {
        return
      }
      // Keep only the most recent records
      adEventLogDao
        .deleteOldestKeeping(
          MAX_DATABASE_RECORDS,
        ).also { deletedCount ->
          Log.i(TAG, "Proactive cleanup: deleted $deletedCount old records")
        }
    } catch (e: Exception) {
      Log.w(TAG, "Error during proactive cleanup, falling back to emergency cleanup", e)
      emergencyCleanup()
    }
  }

  private suspend fun sendLogEventsToServer(logs: List<AdEventLog>): Boolean {
    // An empty batch counts as sent, so the caller's delete of an empty list is harmless.
    if (logs.isEmpty()) return true

    // If the advertising ID cannot be read, the device is still reported, with an empty id.
    val deviceDto =
      (
        try {
          AdvertisingIdClient.getAdvertisingIdInfo(application)
        } catch (e: Exception) {
          null
        }
      ).let {
        DeviceDto(
          id = it?.id.orEmpty(),
          deviceId =
            Settings.Secure.getString(
              application.contentResolver,
              Settings.Secure.ANDROID_ID,
            ),
          platform = "android",
          systemVersion = Build.VERSION.RELEASE,
        )
      }

    val telephonyManager =
      application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val countryCode =
      telephonyManager.simCountryIso.ifEmpty { telephonyManager.simCountryIso }
        .ifEmpty { Locale.getDefault().country }

    val body =
      AdEventsDto(
        logs,
        deviceDto,
        countryCode.uppercase(),
        mediationPlatformName,
        sdkVersion,
      )

    // Any non-success result after the retries counts as a failure, and the logs stay in the
    // database.
    return withContext(Dispatchers.IO) {
      runAndRetry(retryPolicy) { _, _ ->
        AdEventApi.create(gson).sendAdEvents(body)
      } is ApiResponse.Success
    }
  }

  fun initialize(
    application: Application,
    mediationPlatformName: String,
    sdkVersion: String,
  ) {
    this.mediationPlatformName = mediationPlatformName
    this.sdkVersion = sdkVersion
    this.application = application
    adEventLogDao = AdEventLogDatabase.getInstance(application).adEventLogDao()
    // Set only after the DAO and fields are assigned, because sendLogEvent relies on this flag
    // before touching lateinit state.
    isInitialized = true

    MainScope().launch {
      // Trims the table before the first upload, so a large backlog is never sent in one request.
      performInitialDatabaseCleanup()
      sendPendingLogsIfExist()
    }
  }

  fun sendLogEvent(adEventLog: AdEventLog) {
    // Events logged before initialize are dropped, not queued.
    if (!isInitialized) return

    MainScope().launch {
      withContext(Dispatchers.IO) {
        adEventLogDao.insert(adEventLog)
      }
      // Trims right after each insert, so the table stays bounded even while uploads keep failing.
      performProactiveCleanup()
      sendPendingLogsIfExist()
    }
  }

  /**
   * Performs emergency database cleanup
   */
  private suspend fun emergencyCleanup() {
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
      Log.e(TAG, "Critical error during emergency cleanup", e)
      // A last attempt to clear everything. If this fails too, the error is only logged, so
      // cleanup never throws to its caller.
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
