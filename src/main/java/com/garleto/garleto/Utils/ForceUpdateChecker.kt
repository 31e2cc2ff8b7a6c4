/*
 * Reads Remote Config values that are already activated, without fetching them. When an update is
 * marked required and the published version differs from the installed version name, it calls the
 * listener with the store URL and the critical flag. Builder only holds an optional listener until
 * its check builds a checker and runs it once.
 */
package com.garleto.garleto.Utils

import android.content.Context
import com.garleto.garleto.Utils.IInterface.OnUpdateNeededListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Asks for an update when remote config requires one and publishes another version than the installed one. */
class ForceUpdateChecker(private val context: Context, private val onUpdateNeededListener: OnUpdateNeededListener?) {

    fun check() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // Any mismatch counts, not only a newer version: with 1.1.3 installed, both 1.2.0 and 1.0
        // trigger the listener.
        if (remoteConfig.getBoolean("force_update_required") && remoteConfig.getString("force_update_current_version") != appVersion) {
            onUpdateNeededListener?.onUpdateNeeded(
                remoteConfig.getString("force_update_store_url"), remoteConfig.getBoolean("force_update_critical"))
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
        fun with(context: Context) = Builder(context)
    }
}
