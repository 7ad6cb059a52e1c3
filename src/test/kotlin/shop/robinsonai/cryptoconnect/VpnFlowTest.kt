package shop.robinsonai.cryptoconnect

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import shop.robinsonai.cryptoconnect.data.SessionStore
import shop.robinsonai.cryptoconnect.ui.HomeActivity
import shop.robinsonai.cryptoconnect.vpn.CryptoConnectVpnService
import shop.robinsonai.cryptoconnect.vpn.VpnStatus

@RunWith(RobolectricTestRunner::class)
class VpnFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableListOf<ServiceController<CryptoConnectVpnService>>()

    @After
    fun stopServices() {
        services.forEach { it.destroy() }
    }

    /** Home of a fresh account, its profile loaded; paid when [paid]. */
    private fun home(username: String, paid: Boolean): HomeActivity {
        SessionStore(app).save(signUp(username))
        if (paid) portal.accounts.getValue(username).paid = true
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { home.text(R.id.textUsername) == username }
        return home
    }

    /** Starts the service from the intent the app sent, as the system would. */
    private fun runService(intent: Intent): ServiceController<CryptoConnectVpnService> =
        Robolectric.buildService(CryptoConnectVpnService::class.java, intent).create().startCommand(0, 1)
            .also { services.add(it) }

    private fun answerConsent(home: Activity, resultCode: Int) {
        var consent: Intent? = null
        idleUntil { shadowOf(home).nextStartedActivityForResult?.intent.also { consent = it } != null }
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(home).receiveResult(consent, resultCode, null)
    }

    private fun connect(home: HomeActivity): ServiceController<CryptoConnectVpnService> {
        home.findViewById<View>(R.id.buttonConnect).performClick()
        answerConsent(home, Activity.RESULT_OK)
        val service = runService(shadowOf(app).nextStartedService)
        idleUntil { home.text(R.id.textStatus) == app.getString(R.string.status_connected) }
        return service
    }

    @Test
    fun connectWithoutPaymentShowsPaymentRequired() {
        val home = home("gina", paid = false)
        home.findViewById<View>(R.id.buttonConnect).performClick()
        idleUntil { home.text(R.id.textStatus) == app.getString(R.string.status_failed) }
        assertEquals(app.getString(R.string.error_payment_required), home.text(R.id.textError))
    }

    @Test
    fun connectOpensTheTunnelAndShowsConnected() {
        val service = connect(home("hank", paid = true))
        assertEquals(VpnStatus.Connected, CryptoConnectVpnService.currentStatus())
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(app.getString(R.string.vpn_notification_connected), shadowOf(notification).contentText)
    }

    @Test
    fun deniedConsentShowsPermissionDenied() {
        val home = home("iris", paid = true)
        home.findViewById<View>(R.id.buttonConnect).performClick()
        answerConsent(home, Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.vpn_permission_denied), home.text(R.id.textError))
        assertEquals(app.getString(R.string.status_failed), home.text(R.id.textStatus))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun disconnectStopsTheCore() {
        val home = home("jack", paid = true)
        val service = connect(home)
        home.findViewById<View>(R.id.buttonConnect).performClick()
        assertEquals(app.getString(R.string.status_disconnected), home.text(R.id.textStatus))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(VpnStatus.Disconnected, CryptoConnectVpnService.currentStatus())
    }

    @Test
    fun revokeByTheSystemDisconnects() {
        val home = home("kate", paid = true)
        val service = connect(home)
        service.get().onRevoke()
        idleUntil { home.text(R.id.textStatus) == app.getString(R.string.status_disconnected) }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun failsClosedWithASanitizedError() {
        fun connectWith(config: String?): CryptoConnectVpnService {
            val intent = Intent(app, CryptoConnectVpnService::class.java)
                .setAction(CryptoConnectVpnService.ACTION_CONNECT)
                .putExtra(CryptoConnectVpnService.EXTRA_CONFIG_JSON, config)
            val service = runService(intent).get()
            idleUntil { shadowOf(service).isStoppedBySelf }
            assertEquals(VpnStatus.Failed, CryptoConnectVpnService.currentStatus())
            return service
        }

        connectWith(null)
        assertEquals("missing config", CryptoConnectVpnService.currentError())

        // The core rejects it, and its error quotes the config.
        connectWith("""{"uuid": "123e4567-e89b-12d3-a456-426614174000" """)
        val error = CryptoConnectVpnService.currentError()!!
        assertTrue(error, error.contains("[redacted]"))
        assertFalse(error, error.contains("123e4567"))

        // The core fails to open the tunnel: VPN consent is missing.
        val service = connectWith("""{"inbounds": [{"type": "tun", "address": ["172.19.0.1/30"]}]}""")
        assertTrue(CryptoConnectVpnService.currentError()!!.contains("VPN permission not granted"))
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
