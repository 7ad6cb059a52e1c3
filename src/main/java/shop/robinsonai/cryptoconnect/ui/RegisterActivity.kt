/*
 * Shows a sign-up form that checks the same local rules as the login screen, then runs
 * PortalClient.register on one background thread. On success the returned token is saved through
 * SessionStore, and HomeActivity starts in a fresh task. On any exception the UI thread re-enables
 * the button and shows the error. Unlike the login screen, this form does not skip ahead when a
 * session already exists.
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

class RegisterActivity : AppCompatActivity() {

    private lateinit var sessionStore: SessionStore
    private val portal: PortalClient = PortalClient()
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        sessionStore = SessionStore(this)

        val inputUsername  = findViewById<EditText>(R.id.inputUsername)
        val inputPassword  = findViewById<EditText>(R.id.inputPassword)
        val textError      = findViewById<TextView>(R.id.textError)
        val progress       = findViewById<ProgressBar>(R.id.progress)
        val buttonRegister = findViewById<Button>(R.id.buttonRegister)
        val linkLogin      = findViewById<TextView>(R.id.linkLogin)

        // Finishing returns to whatever activity lies beneath this one in the back stack instead
        // of starting a new login screen.
        linkLogin.setOnClickListener { finish() }

        buttonRegister.setOnClickListener {
            val username = inputUsername.text.toString().trim()
            val password = inputPassword.text.toString()
            textError.visibility = View.GONE

            // The thresholds match login: a trimmed username of at least 3 characters and an
            // untrimmed password of at least 8.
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

            // The button stays disabled until the request fails or the screen leaves, so a double
            // tap registers only once.
            setLoading(progress, buttonRegister, true)

            io.execute {
                try {
                    val auth = portal.register(username, password)
                    sessionStore.save(auth.token)
                    runOnUiThread {
                        // CLEAR_TASK combined with NEW_TASK removes every activity in the current
                        // task, so Back from HomeActivity cannot return to this form or to the
                        // login screen.
                        startActivity(
                            Intent(this, HomeActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        setLoading(progress, buttonRegister, false)
                        // Failure text from the exception is shown directly. The generic string is
                        // used only when the message is null.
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
        // Interrupts a register call still running once the activity is destroyed.
        io.shutdownNow()
    }
}
