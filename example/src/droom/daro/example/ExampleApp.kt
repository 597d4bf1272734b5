/*
 * Initializes the SDK with debug mode on, before any activity starts.
 */
package droom.daro.example

import android.app.Application
import droom.daro.Daro

class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Daro.init(this, Daro.SDKConfig.Builder().setDebugMode(true).build())
    }
}
