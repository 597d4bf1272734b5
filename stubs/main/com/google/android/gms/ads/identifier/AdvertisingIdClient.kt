// Stand-in for Play services' AdvertisingIdClient (not served here): behaves as a device without Play services.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

object AdvertisingIdClient {

    class Info(val id: String?)

    /** A device without Play services has no advertising id: the lookup always fails. */
    fun getAdvertisingIdInfo(context: Context): Info =
        throw IOException("Google Play services is not available on this device")
}
