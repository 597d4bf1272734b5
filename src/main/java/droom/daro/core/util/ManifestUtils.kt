/*
 * Reads one string from the app's manifest meta-data, returning null when there is no meta-data
 * bundle or the key holds no string.
 */
package droom.daro.core.util

import android.content.Context
import android.content.pm.PackageManager

object ManifestUtils {

    fun getManifestMetaData(context: Context, key: String): String? = context.packageManager.run {
        getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
    }.metaData?.getString(key)
}
