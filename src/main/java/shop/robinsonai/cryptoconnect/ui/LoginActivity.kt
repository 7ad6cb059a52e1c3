/*
 * Shows a login form, or goes straight to HomeActivity when SessionStore already returns a
 * non-blank value. On a tap, the input is checked locally, then PortalClient.login runs on one
 * background thread. Its token is saved through SessionStore before the UI thread opens
 * HomeActivity and finishes. Any exception goes back to the UI thread, which re-enables the button
 * and shows the message.
 */
package shop.robinsonai.cryptoconnect.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.Executors

import shop.robinsonai.cryptoconnect.R
import shop.robinsonai.cryptoconnect.data.SessionStore
import shop.robinsonai.cryptoconnect.net.PortalClient

class LoginActivity : AppCompatActivity() {

    private lateinit var sessionStore: SessionStore
    private val portal: PortalClient = PortalClient()
    /**
     * One worker thread keeps network calls off the main thread and runs them in the order they
     * were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Already logged in — skip to the home screen
        sessionStore = SessionStore(this)
        // Null and blank both count as no session. Returning before setContentView skips inflating
        // the layout.
        if (!sessionStore.get().isNullOrBlank()) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        val inputUsername = findViewById<EditText>(R.id.inputUsername)
        val inputPassword = findViewById<EditText>(R.id.inputPassword)
        val textError     = findViewById<TextView>(R.id.textError)
        val progress      = findViewById<ProgressBar>(R.id.progress)
        val buttonLogin   = findViewById<Button>(R.id.buttonLogin)
        val linkRegister  = findViewById<TextView>(R.id.linkRegister)

        linkRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        buttonLogin.setOnClickListener {
            // Only the username is trimmed. "  ab " becomes "ab", which has length 2 and is
            // rejected below, while a password of eight spaces passes its length check.
            val username = inputUsername.text.toString().trim()
            val password = inputPassword.text.toString()
            textError.visibility = View.GONE

            if (username.length < 3) {
                textError.text = getString(R.string.error_username_short)
                textError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (password.length < 8) {
                textError.text = getString(R.string.error_password_short)
                textError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Disabling the button keeps a second tap from sending another request while this one
            // runs.
            setLoading(progress, buttonLogin, true)

            io.execute {
                try {
                    val auth = portal.login(username, password)
                    // The token is stored before navigating, so the check in onCreate finds it on
                    // later launches.
                    sessionStore.save(auth.token)
                    runOnUiThread {
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        setLoading(progress, buttonLogin, false)
                        // The exception's own message is shown as it is. The generic string is
                        // used only when that message is null.
                        textError.text = e.message ?: getString(R.string.error_generic)
                        textError.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun setLoading(progress: ProgressBar, button: Button, loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        button.isEnabled = !loading
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts a request in progress and drops any queued one when the screen is
        // destroyed.
        io.shutdownNow()
    }
}
