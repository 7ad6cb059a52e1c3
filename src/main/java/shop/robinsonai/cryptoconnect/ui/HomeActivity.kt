/*
 * Gates the home screen on a stored session token, sends users without one to the login screen,
 * and otherwise loads the account profile and drives a connect/disconnect button for the VPN
 * service. Network work runs on a single background executor, and each result is posted back to
 * the UI thread. Connecting fetches subscription YAML, parses it, builds a JSON config, and then
 * either starts the service directly or holds the JSON in pendingConfigJson while the system
 * consent dialog is shown. Status comes from the service's static state on creation and start, and
 * from a broadcast receiver that is registered only between onStart and onStop. All of these paths
 * go through applyStatus, which needs the views bound in onCreate.
 */
package shop.robinsonai.cryptoconnect.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import shop.robinsonai.cryptoconnect.R
import shop.robinsonai.cryptoconnect.config.ClashParser
import shop.robinsonai.cryptoconnect.config.SingBoxJsonBuilder
import shop.robinsonai.cryptoconnect.data.SessionStore
import shop.robinsonai.cryptoconnect.net.PaymentRequiredException
import shop.robinsonai.cryptoconnect.net.PortalClient
import shop.robinsonai.cryptoconnect.vpn.CryptoConnectVpnService
import shop.robinsonai.cryptoconnect.vpn.VpnStatus

class HomeActivity : AppCompatActivity() {

    private lateinit var sessionStore: SessionStore
    private lateinit var statusView: TextView
    private lateinit var errorView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var connectButton: Button
    /**
     * One worker thread runs the profile load, the connect preparation and logout in the order
     * they are submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val portal = PortalClient()

    /**
     * The config built by beginConnect waits here until the consent dialog answers, and it is
     * cleared on either outcome so a later grant cannot reuse a stale config.
     */
    private var pendingConfigJson: String? = null

    /**
     * Assigned as a field initializer because AndroidX requires result launchers to be registered
     * before the activity reaches the started state.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val json = pendingConfigJson
                pendingConfigJson = null
                // A null or blank config means there is nothing to connect, so a granted
                // permission still ends as a generic failure.
                if (!json.isNullOrBlank()) {
                    CryptoConnectVpnService.connect(this, json)
                } else {
                    applyStatus(VpnStatus.Failed, getString(R.string.error_generic))
                }
            } else {
                pendingConfigJson = null
                applyStatus(VpnStatus.Failed, getString(R.string.vpn_permission_denied))
            }
        }

    /**
     * Ignores other actions and missing extras, and also ignores status names that VpnStatus does
     * not define, since valueOf throws and runCatching turns that into null.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != CryptoConnectVpnService.ACTION_STATUS) return
            val name = intent.getStringExtra(CryptoConnectVpnService.EXTRA_STATUS) ?: return
            val status = runCatching { VpnStatus.valueOf(name) }.getOrNull() ?: return
            applyStatus(status, intent.getStringExtra(CryptoConnectVpnService.EXTRA_ERROR))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before the token check so that a consent result delivered after recreation can
        // still find its config.
        pendingConfigJson = savedInstanceState?.getString("pendingConfigJson")

        sessionStore = SessionStore(this)
        val token = sessionStore.get()
        // Returns before setContentView, so the views stay unbound; because finish() is called
        // inside onCreate, onStart is skipped and its applyStatus never reaches them.
        if (token.isNullOrBlank()) {
            goLogin()
            return
        }

        setContentView(R.layout.activity_home)

        val usernameView: TextView = findViewById(R.id.textUsername)
        val subUrlView: TextView = findViewById(R.id.textSubscription)
        statusView = findViewById(R.id.textStatus)
        errorView = findViewById(R.id.textError)
        progress = findViewById(R.id.progress)
        connectButton = findViewById(R.id.buttonConnect)
        val logoutButton: Button = findViewById(R.id.buttonLogout)

        // Picks up a connection that the service already holds, for example one started before
        // this screen opened.
        applyStatus(CryptoConnectVpnService.currentStatus(), CryptoConnectVpnService.currentError())

        connectButton.setOnClickListener {
            // Reads the service's live status rather than the button label; Connecting counts as
            // active, so a tap cancels an attempt in flight. The Disconnected UI is applied at
            // once, and a later broadcast can overwrite it.
            when (CryptoConnectVpnService.currentStatus()) {
                VpnStatus.Connected, VpnStatus.Connecting -> {
                    CryptoConnectVpnService.disconnect(this)
                    applyStatus(VpnStatus.Disconnected, null)
                }
                else -> beginConnect(token)
            }
        }

        logoutButton.setOnClickListener {
            logoutButton.isEnabled = false
            progress.visibility = View.VISIBLE
            // Any status other than Disconnected, Failed included, triggers a disconnect.
            if (CryptoConnectVpnService.currentStatus() != VpnStatus.Disconnected) {
                CryptoConnectVpnService.disconnect(this)
            }
            // Server logout is best-effort, so any exception is swallowed; the local session is
            // cleared and login is reached either way.
            io.execute {
                try {
                    portal.logout(token)
                } catch (_: Exception) {
                }
                sessionStore.clear()
                runOnUiThread { goLogin() }
            }
        }

        progress.visibility = View.VISIBLE
        io.execute {
            try {
                val me = portal.me(token)
                runOnUiThread {
                    progress.visibility = View.GONE
                    usernameView.text = me.username
                    subUrlView.text = me.subscriptionUrl
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    errorView.text = e.message ?: getString(R.string.error_generic)
                    errorView.visibility = View.VISIBLE
                    val msg = e.message ?: ""
                    // Treat auth-looking failures as an expired session and return to login
                    if (msg.contains("401") || msg.contains("unauthorized", ignoreCase = true) || msg.contains("session", ignoreCase = true)) {
                        // Matching works on message text: "HTTP 401" passes the first test and
                        // clears the token, while a timeout message matches none of the tests and
                        // leaves the error shown on this screen.
                        sessionStore.clear()
                        goLogin()
                    }
                }
            }
        }
    }

    /** Keeps a config waiting for VPN consent across recreation, e.g. a rotation. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingConfigJson", pendingConfigJson)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(CryptoConnectVpnService.ACTION_STATUS)
        // RECEIVER_NOT_EXPORTED exists from API 33 and stops other apps from delivering this
        // action; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(statusReceiver, filter)
        }
        // Re-syncs, because any broadcasts sent while the receiver was unregistered were missed.
        applyStatus(CryptoConnectVpnService.currentStatus(), CryptoConnectVpnService.currentError())
    }

    override fun onStop() {
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        runCatching { unregisterReceiver(statusReceiver) }
        super.onStop()
    }

    private fun beginConnect(token: String) {
        // The button is disabled while the fetch runs, and every outcome below re-enables it.
        applyStatus(VpnStatus.Connecting, null)
        connectButton.isEnabled = false
        progress.visibility = View.VISIBLE

        io.execute {
            try {
                val yaml = portal.fetchSubscriptionYaml(token)
                // Subscription YAML is turned into a parsed config and then into sing-box style
                // JSON; an exception at any step lands in the catch blocks.
                val cfg = ClashParser.parseBwgReality(yaml)
                val json = SingBoxJsonBuilder.build(cfg)
                runOnUiThread {
                    progress.visibility = View.GONE
                    connectButton.isEnabled = true
                    // prepare returns null when VPN consent is already granted; otherwise it
                    // returns the system dialog intent, and the launcher callback finishes the
                    // connection.
                    val intent = VpnService.prepare(this)
                    if (intent != null) {
                        pendingConfigJson = json
                        vpnPermissionLauncher.launch(intent)
                    } else {
                        CryptoConnectVpnService.connect(this, json)
                    }
                }
            } catch (e: PaymentRequiredException) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    connectButton.isEnabled = true
                    applyStatus(VpnStatus.Failed, getString(R.string.error_payment_required))
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    connectButton.isEnabled = true
                    applyStatus(VpnStatus.Failed, CryptoConnectVpnService.sanitizeError(e))
                }
            }
        }
    }

    /**
     * Every branch sets the button enabled, so this call also undoes beginConnect's disabling.
     * Connected, Connecting and Disconnected hide the error. Failed with a null or blank error
     * leaves errorView as it was, which can include an earlier message.
     */
    private fun applyStatus(status: VpnStatus, error: String?) {
        when (status) {
            VpnStatus.Connected -> {
                statusView.text = getString(R.string.status_connected)
                connectButton.text = getString(R.string.action_disconnect)
                connectButton.isEnabled = true
                errorView.visibility = View.GONE
            }
            VpnStatus.Connecting -> {
                statusView.text = getString(R.string.status_connecting)
                connectButton.text = getString(R.string.action_disconnect)
                connectButton.isEnabled = true
                errorView.visibility = View.GONE
            }
            VpnStatus.Disconnected -> {
                statusView.text = getString(R.string.status_disconnected)
                connectButton.text = getString(R.string.action_connect)
                connectButton.isEnabled = true
                errorView.visibility = View.GONE
            }
            VpnStatus.Failed -> {
                statusView.text = getString(R.string.status_failed)
                connectButton.text = getString(R.string.action_connect)
                connectButton.isEnabled = true
                if (!error.isNullOrBlank()) {
                    errorView.text = error
                    errorView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun goLogin() {
        // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot return to this screen
        // after logout or an expired session.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts the running task and discards queued ones, but runOnUiThread
        // callbacks that were already posted can still run.
        io.shutdownNow()
    }
}
