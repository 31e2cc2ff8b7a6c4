/*
 * Robolectric tests that call MainActivity's WebView client, refresh listener, key handlers,
 * receiver and update dialog directly, then check views, shadows and started intents. Each test
 * begins with launch, which clears the FirebaseRemoteConfig singleton, sets or removes the
 * remoteconfig.file property, builds the activity and drains the main looper. The activity,
 * webView and client getters always read the newest controller.
 */
package com.garleto.garleto

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garleto.garleto.Utils.NetworkChangeReceiver
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(webView).webViewClient

    /** A fresh install; remote config publishes [published], or fetch fails when null. */
    private fun launch(published: String? = null) {
        // A fresh instance starts with nothing activated, so values activated by an earlier launch
        // cannot reach this launch's update check.
        FirebaseRemoteConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        if (published == null) System.clearProperty("remoteconfig.file")
        else System.setProperty("remoteconfig.file", File.createTempFile("remoteconfig", ".properties").apply { writeText(published) }.path)
        // setup takes the activity through create, start, postCreate, resume and visible before
        // idle runs what it posted.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due; 0 runs only
     * those already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Properties text in which 1.1.3 is the version these tests treat as installed, so any other
     * version should bring up the dialog.
     */
    private fun published(version: String, critical: Boolean = false) =
        "force_update_required=true\nforce_update_current_version=$version\nforce_update_store_url=$STORE\nforce_update_critical=$critical"

    @Test
    fun launchShowsSplashAndRequestsHomePage() {
        launch()
        assertEquals("https://new.konga.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(shown(R.id.splash_layout) && shown(R.id.layoutImage) && !shown(R.id.swipeRefresh))
        assertNotNull(activity.findViewById<ImageView>(R.id.imageView).drawable)
    }

    @Test
    fun pageLoadedShowsPageAndBridgeToastsRedirect() {
        launch()
        // Called by hand because the shadow WebView loads nothing and so never reports a finished
        // page itself.
        client.onPageFinished(webView, "https://new.konga.com/")
        assertTrue(!shown(R.id.splash_layout) && !shown(R.id.layoutImage) && shown(R.id.swipeRefresh))
        // After a finished page the last load is this javascript: URL, which sends the page's href
        // to the interface registered as android.
        assertEquals("javascript:window.android.onUrlChange(window.location.href);", shadowOf(webView).lastLoadedUrl)
        assertSame(activity, shadowOf(webView).getJavascriptInterface("android"))
        // Called from a separate thread, as a JavaScript bridge call would be; idle then runs what
        // the activity posted to the main looper before the toast is read.
        Thread { activity.onUrlChange("https://new.konga.com/cart") }.apply { start(); join() }
        idle()
        assertEquals("Url redirected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksLoadInTheSameWebView() {
        launch()
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://new.konga.com/deals"))
        assertEquals("https://new.konga.com/deals", shadowOf(webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(webView, "file:///etc/hosts")
        assertEquals("https://new.konga.com/deals", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsAfterTwoSeconds() {
        launch()
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // At 1900 ms the spinner still runs; 100 ms more makes 2000 ms, when it stops and exactly
        // one reload has run.
        idle(1900)
        assertTrue(layout.isRefreshing)
        idle(100)
        assertFalse(layout.isRefreshing)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backKeyGoesBackInWebViewElseLeaves() {
        launch()
        shadowOf(webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        // Sent as down then up through dispatchKeyEvent, since with no WebView history the key
        // falls through to default back handling, which finishes the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorShowsRefreshingSnackbar() {
        launch()
        // Every method of this proxy returns false, so isForMainFrame is false and the error is a
        // subframe one, yet the snackbar still appears.
        val subframe = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false }
        client.onReceivedError(webView, subframe as WebResourceRequest, null)
        idle()
        val text = activity.findViewById<TextView>(R.id.snackbar_text)
        assertEquals("Refreshing..", text.text.toString())
        assertEquals(Color.WHITE, text.currentTextColor)
        // The text view sits in the snackbar content layout, whose parent is the snackbar view
        // carrying the purple_500 background.
        assertEquals(activity.getColor(R.color.purple_500), ((text.parent.parent as View).background as ColorDrawable).color)
    }

    @Test
    fun networkBroadcastRunsConnectionCheckUntilDestroy() {
        launch()
        val intent = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        val receiver = shadowOf(activity.application).getReceiversForIntent(intent)[0] as NetworkChangeReceiver
        activity.sendBroadcast(intent)
        idle()
        assertNotNull(NetworkChangeReceiver::class.java.getDeclaredField("context").apply { isAccessible = true }.get(receiver))
        assertTrue(MainActivity.isConnectionActive())
        // With the active network cleared the same static check turns false, so it reads the
        // current state on each call rather than relying on a broadcast.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(MainActivity.isConnectionActive())
        controller.destroy()
        assertFalse(shadowOf(activity.application).hasReceiverForIntent(intent))
    }

    private fun updateDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).also {
        assertEquals("New version available", it.findViewById<TextView>(R.id.alertTitle)!!.text)
    }

    @Test
    fun updateOpensStore() {
        launch(published("1.2.0"))
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(STORE, started.dataString)
    }

    @Test
    fun noThanksDismissesOrClosesWhenCritical() {
        launch(published("1.2.0"))
        val dialog = updateDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing || activity.isFinishing)
        // A second launch builds a new activity on a cleared singleton, so critical=true is read
        // afresh.
        launch(published("1.2.0", critical = true))
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUpdateDialogForInstalledVersionOrFailedFetch() {
        launch(published("1.1.3"))
        // getLatestDialog keeps the last dialog of the whole test, so the null check covers both
        // launches.
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    companion object {
        /**
         * Written into the published config as the store URL, so the started intent's data must
         * match it exactly.
         */
        const val STORE = "market://details?id=com.garleto.garleto"
    }
}
