package com.garleto.garleto.Utils

import android.content.Context
import com.garleto.garleto.Utils.IInterface.OnUpdateNeededListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Asks the listener for an update when remote config requires one and publishes a version other
 * than the installed one.
 */
class ForceUpdateChecker(private val context: Context, private val onUpdateNeededListener: OnUpdateNeededListener?) {

    fun check() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            val currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION)
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            if (currentVersion != appVersion) {
                onUpdateNeededListener?.onUpdateNeeded(
                    remoteConfig.getString(KEY_UPDATE_URL), remoteConfig.getBoolean(KEY_UPDATE_CRITICAL))
            }
        }
    }

    class Builder(private val context: Context) {
        private var onUpdateNeededListener: OnUpdateNeededListener? = null

        fun onUpdateNeeded(onUpdateNeededListener: OnUpdateNeededListener): Builder {
            this.onUpdateNeededListener = onUpdateNeededListener
            return this
        }

        fun check() = ForceUpdateChecker(context, onUpdateNeededListener).check()
    }

    companion object {
        const val KEY_UPDATE_REQUIRED = "force_update_required"
        const val KEY_CURRENT_VERSION = "force_update_current_version"
        const val KEY_UPDATE_URL = "force_update_store_url"
        const val KEY_UPDATE_CRITICAL = "force_update_critical"

        fun with(context: Context) = Builder(context)
    }
}
