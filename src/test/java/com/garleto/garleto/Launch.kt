/*
 * Takes MainActivity through the full setup lifecycle and drains the main looper so posted work
 * runs. It then prints the URL the WebView was last told to load, whether the splash layout is
 * visible along with all its parents, and the title of any dialog.
 */
package com.garleto.garleto

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start (`mvn -q test -Dtest=Launch`): creates MainActivity as its host would, prints what the screen holds. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("WebView asked to load: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        println("Showing: " + if (activity.findViewById<View>(R.id.splash_layout).isShown) "splash" else "page")
        // Prints nothing when no dialog was shown.
        ShadowDialog.getLatestDialog()?.let { println("Dialog: " + it.findViewById<TextView>(R.id.alertTitle).text) }
    }
}
