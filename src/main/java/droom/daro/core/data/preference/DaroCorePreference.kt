/*
 * Stores the selected mediation adapter name and a fee rate in one private SharedPreferences file.
 * On API 24 and up, that file lives in device-protected storage.
 */
package droom.daro.core.data.preference

import android.content.Context
import android.os.Build
import androidx.core.content.edit

/**
 * SharedPreference 설정 관리
 */
class DaroCorePreference(context: Context) {
    private val preference =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        //Device Protected Storage Context
        context.applicationContext.createDeviceProtectedStorageContext().also {
            // Runs on every construction and moves any same-named file from the given context's
            // storage, so values written there earlier carry over.
            it.moveSharedPreferencesFrom(context, PREF_NAME)
        }.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    } else {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Null until setSelectedAdapter has stored a value.
     */
    val selectedAdapter: String?
        get() = preference.getString(KEY_MEDIATION_PLATFORM, null)

    fun setSelectedAdapter(value: String) {
        preference.edit {
            putString(KEY_MEDIATION_PLATFORM, value)
        }
    }

    /**
     * Reads 0 when no rate has been stored.
     */
    var feeRate : Float
        get() = preference.getFloat(KEY_FEE_RATE, 0f)
        set(value) {
            preference.edit {
                putFloat(KEY_FEE_RATE, value)
            }
        }

    companion object {
        private const val PREF_NAME = "DARO_SDK_PREF"
        private const val KEY_MEDIATION_PLATFORM = "mediation_platform"
        private const val KEY_FEE_RATE = "fee_rate"
    }
}
