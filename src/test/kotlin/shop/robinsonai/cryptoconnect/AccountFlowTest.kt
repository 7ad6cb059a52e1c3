package shop.robinsonai.cryptoconnect

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.robinsonai.cryptoconnect.data.SessionStore
import shop.robinsonai.cryptoconnect.net.PortalClient
import shop.robinsonai.cryptoconnect.ui.HomeActivity
import shop.robinsonai.cryptoconnect.ui.LoginActivity
import shop.robinsonai.cryptoconnect.ui.RegisterActivity

@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = SessionStore(app)

    @Before
    fun startPortal() {
        portal
    }

    private fun submit(activity: Activity, username: String, password: String, button: Int) {
        activity.findViewById<EditText>(R.id.inputUsername).setText(username)
        activity.findViewById<EditText>(R.id.inputPassword).setText(password)
        activity.findViewById<View>(button).performClick()
    }

    private fun errorShown(activity: Activity) = activity.findViewById<TextView>(R.id.textError).visibility == View.VISIBLE

    private fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun launchHandsOffToLoginWhichSkipsToHomeWithASession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(main))
        assertTrue(main.isFinishing)

        session.save("stored-token")
        val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(HomeActivity::class.java.name, nextStarted(login))
        assertTrue(login.isFinishing)
    }

    @Test
    fun registerChecksInputCreatesTheAccountAndShowsThePortalsRefusal() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        submit(register, "  ab ", "password1", R.id.buttonRegister)
        assertEquals(app.getString(R.string.error_username_short), register.text(R.id.textError))
        assertNull(portal.accounts["ab"])

        submit(register, " carol ", "password1", R.id.buttonRegister)
        idleUntil { register.isFinishing }
        val home = shadowOf(register).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Home replaces the whole task, so Back cannot return to the login screen under register.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("carol", PortalClient().me(session.get()!!).username)

        val again = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        submit(again, "carol", "password2", R.id.buttonRegister)
        idleUntil { errorShown(again) }
        assertEquals("Username is already taken", again.text(R.id.textError))
        assertFalse(again.isFinishing)

        again.findViewById<View>(R.id.linkLogin).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun loginChecksInputShowsThePortalsRefusalAndOpensHome() {
        signUp("dave")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(login, "dave", "short", R.id.buttonLogin)
        assertEquals(app.getString(R.string.error_password_short), login.text(R.id.textError))
        login.findViewById<View>(R.id.linkRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, nextStarted(login))

        submit(login, "dave", "wrong-password", R.id.buttonLogin)
        idleUntil { errorShown(login) }
        assertEquals("Wrong username or password", login.text(R.id.textError))
        assertNull(session.get())

        submit(login, "dave", "password1", R.id.buttonLogin)
        idleUntil { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, nextStarted(login))
        assertEquals("dave", PortalClient().me(session.get()!!).username)
    }

    @Test
    fun homeShowsTheProfileAndSendsAnUnknownSessionBackToLogin() {
        session.save(signUp("erin"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { home.text(R.id.textUsername) == "erin" }
        assertEquals("http://127.0.0.1:${portal.port()}/api/subscription", home.text(R.id.textSubscription))

        session.save("token-the-portal-never-issued")
        val stale = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { stale.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(stale))
        assertNull(session.get())
    }

    @Test
    fun logoutEndsThePortalSessionAndReturnsToLogin() {
        val token = signUp("frank")
        session.save(token)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.buttonLogout).performClick()
        idleUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(home))
        assertNull(session.get())
        val refused = runCatching { PortalClient().me(token) }.exceptionOrNull()
        assertNotNull(refused)
        assertTrue(refused!!.message!!.contains("401"))
    }
}
