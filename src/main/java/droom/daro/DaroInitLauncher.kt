/*
 * Delegates suspended initialization to Daro.initAsync with the same arguments.
 */
package droom.daro

import android.app.Application

/**
 * Runs Daro's asynchronous initialization.
 */
internal suspend fun runDaroInit(application: Application, config: Daro.SDKConfig) {
  Daro.initAsync(application, config)
}
