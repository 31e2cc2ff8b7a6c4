/*
 * Hosts one full-screen WebView that shows a splash animation until a page finishes loading, then
 * reveals a pull-to-refresh container around it. On resume it fetches remote config and runs
 * ForceUpdateChecker, which calls back into onUpdateNeeded to show an update dialog. Page and
 * certificate errors surface through the companion's snackbar helpers, which read the top-level
 * contexts and view variables set in onCreateView and onCreate. A network receiver is registered
 * in onCreate and unregistered in onDestroy, and the back key walks WebView history before
 * leaving.
 */
package com.garleto.garleto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garleto.garleto.Utils.ForceUpdateChecker
import com.garleto.garleto.Utils.IInterface.OnUpdateNeededListener
import com.garleto.garleto.Utils.NetworkChangeReceiver

/**
 * Implements OnUpdateNeededListener so ForceUpdateChecker can hand it the store address and
 * whether the update is critical.
 */
class MainActivity : AppCompatActivity(),OnUpdateNeededListener {

    private val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Runs for every inflated view, so contexts holds the context of the latest inflation; the
     * companion helpers use it for system services and colors.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        contexts = context
        return super.onCreateView(name, context, attrs)
    }

    override fun onResume() {
        super.onResume()
        // A fetch that fails activates nothing and skips the check, leaving onCreate's check as
        // the only one.
        firebaseRemoteConfig.fetch(60).addOnCompleteListener { task ->
            if (task.isSuccessful) {

                firebaseRemoteConfig.activate()

                // Runs after every successful fetch, so each return to the activity can show the
                // update dialog again.
                ForceUpdateChecker.with(this).onUpdateNeeded(this).check()
            }
        }
    }

    /**
     * mNetWorkReceiver must be assigned before this runs, as onCreate does.
     */
    private fun registerNetworkBroadCastForNougat() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetWorkReceiver, IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION))


        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetWorkReceiver, IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    private var webView: WebView? = null
    private var webViewParentViewGroup: ViewGroup? = null

    /**
     * Assigned in onCreate before registration and unregistered in onDestroy.
     */
    private lateinit var mNetWorkReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Stored in the top-level view variable so the companion's snackbar helpers have an
        // anchor.
        view =  findViewById<View>(android.R.id.content)
        // Checks for updates at startup, before the WebView is configured.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check()
        view = findViewById<View>(android.R.id.content)
        webViewParentViewGroup = findViewById<ViewGroup>(R.id.firstViewGroup)
        webView = findViewById<WebView>(R.id.webView)

        // Must follow the findViewById calls, since initializeView configures webView through that
        // reference.
        initializeView()
        mNetWorkReceiver = NetworkChangeReceiver()
        registerNetworkBroadCastForNougat()
    }
    private fun initializeView() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val splashLayout = findViewById<LinearLayout>(R.id.splash_layout)
        val imageView = findViewById<ImageView>(R.id.imageView)
        val layoutImage = findViewById<LinearLayout>(R.id.layoutImage)
        // Plays the splash animation from a raw resource until onPageFinished hides it.
        Glide.with(this).load(R.raw.animatek).into(imageView);
        webView?.settings?.loadsImagesAutomatically = true
        webView?.settings?.javaScriptEnabled = true
        webView?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.domStorageEnabled = true
        // Exposes this activity to page scripts as window.android; only @JavascriptInterface
        // methods such as onUrlChange are callable.
        webView?.addJavascriptInterface(this, "android")


        // A 1 percent starting scale, with wide viewport and overview mode, lets the page open
        // zoomed out to the screen width.
        webView?.setInitialScale(1)

        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
            }

            // The base implementation cancels the load, so a certificate error leaves the page
            // unloaded and only shows the snackbar.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                dialog(true, "Refreshing..")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Report the current page address back through the JavaScript bridge
                view?.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
                // Runs on every finished page, so after the first load these views simply stay in
                // their final state.
                splashLayout.visibility = View.GONE
                layoutImage.visibility = View.GONE
                layout.visibility = View.VISIBLE


            }

            // This overload also fires for failed subresources, so one broken image can show the
            // snackbar.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.i("WEB_VIEW_TEST", "error code:$error");
                dialog(true, "Refreshing..")
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
            }

            // Resends the form data without asking, instead of the base behaviour of not
            // resending.
            override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                Log.i("TAGG", "loading: deprecation")
                resend?.sendToTarget()
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                Log.i("TAGG", "loading: deprecation")


                return super.shouldInterceptRequest(view, request)
            }

            // Returning true for every URL means WebView never navigates by itself; only the
            // loadUrl below moves the page.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i("TAGG", "loading: deprecation")
                // Keep every http(s) navigation inside this WebView; load no other scheme
                url?.takeIf { URLUtil.isNetworkUrl(it) }?.let {
                    view?.let {
                        // Exceptions from loadUrl are logged and swallowed, leaving the current
                        // page in place.
                        try {
                            view.loadUrl(url)
                        } catch (ex: Exception) {
                            Log.i("TAGG", ex.message.toString())
                        }
                    }
                }
                return true
            }
        }
        // With false only the in-memory cache is cleared; disk-cached files are kept.
        webView?.clearCache(false)
        webView?.loadUrl("https://new.konga.com/")
        layout.setOnRefreshListener{
            // Handler() binds to the main looper here, so after 2000 ms the spinner stops and the
            // reload runs on the UI thread.
            Handler().postDelayed({
                layout.isRefreshing = false
                webView?.reload()
            }, 2000)
        }
    }

    /**
     * Invoked by the script injected in onPageFinished on a WebView bridge thread, hence
     * runOnUiThread for the toast; it fires after every finished page.
     */
    @JavascriptInterface
    fun onUrlChange(url: String?) {
        runOnUiThread { Toast.makeText(this, "Url redirected", Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception is swallowed so teardown continues.
        try {
            unregisterNetworkChanges()
        } catch (e: Exception) {
        }
    }

    private fun unregisterNetworkChanges() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered; it is caught
            // and printed.
            unregisterReceiver(mNetWorkReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only when there is no history does the default handling close the activity.
            if (webView!!.canGoBack()) {
                webView?.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun redirectStore(updateUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
        // Opens the store page in its own task, leaving this activity underneath.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * A critical update (status true) closes the activity when declined; otherwise the dialog is
     * dismissed and browsing continues.
     */
    private fun isNoUpdateCancel(dialog: DialogInterface, status: Boolean) {
        if(status) {
            webView?.goBack()
            finish()
        } else {
            dialog.dismiss()
        }
    }

    override fun onUpdateNeeded(updateUrl: String, isCritical: Boolean) {
        // Not cancelable, so back presses and outside taps cannot close it; isCritical only
        // matters on the negative button.
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setTitle("New version available")
            .setCancelable(false)
            .setMessage("Please, update app to new version to enjoy new features.")
            .setPositiveButton(
                "Update"
            ) { dialog, which -> redirectStore(updateUrl) }
            .setNegativeButton("No, thanks",
                DialogInterface.OnClickListener { dialog, which -> isNoUpdateCancel(dialog, isCritical) })
            .create()
        dialog.show()
    }

    companion object {
        fun isConnectionActive(): Boolean {
            // Needs contexts set: a null value makes the cast throw. Returns true only for an
            // active, connected network.
            val cm = contexts?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        fun dialog(value: Boolean, str: String) {
            // Both branches show the same snackbar, so value does not change the outcome.
            if (value) {
                snackbarconnectivity(str)
            } else {
                snackbarconnectivity(str)
            }
        }

        fun snackbarconnectivity(str: String) {
            // Needs view from onCreate, or the !! throws; the color lookup also needs contexts.
            val snackbar = Snackbar
                .make(view!!, str, Snackbar.LENGTH_LONG)

            val parentLayout = snackbar.view
            val params =
                parentLayout.layoutParams as FrameLayout.LayoutParams
            // Sets horizontal centering only; no vertical gravity is given.
            params.gravity = Gravity.CENTER_HORIZONTAL
            parentLayout.setLayoutParams(params)
            parentLayout.setBackgroundColor(contexts?.resources?.getColor(R.color.purple_500)!!)
            val parentTextView =
                parentLayout.findViewById<TextView>(R.id.snackbar_text)
            // Reaches the inner TextView so its colour can be set to white.
            parentTextView.text = str
            parentTextView.setTextColor(Color.WHITE)
            snackbar.show()
        }
    }
}
