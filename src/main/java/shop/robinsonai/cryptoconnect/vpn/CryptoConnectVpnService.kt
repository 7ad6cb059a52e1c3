/*
 * Runs a libbox core inside an Android VpnService and reports its state to the rest of the app.
 * The companion's connect and disconnect send intents to the service. onStartCommand posts the
 * foreground notification and then queues the real work on a single worker thread. That work
 * builds a SingBoxController with this service as its PlatformInterface, and the core calls back
 * through it to open the tun device, protect sockets and list network interfaces. Status and error
 * live in process-wide atomics that publish updates and broadcasts within the package.
 */
package shop.robinsonai.cryptoconnect.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import shop.robinsonai.cryptoconnect.R
import shop.robinsonai.cryptoconnect.ui.HomeActivity

/**
 * Foreground VPN service. Runs sing-box (libbox) and routes device
 * traffic through the tunnel.
 *
 * It never survives a proxy failure: if the core fails to start it stops
 * itself and reports FAILED, so the app can fail closed.
 */
class CryptoConnectVpnService : VpnService(), PlatformInterface {

    /**
     * Status and error are held here rather than on the instance, so the UI can read them without
     * binding and they outlive any one service instance in the process.
     */
    companion object {
        const val ACTION_CONNECT    = "shop.robinsonai.cryptoconnect.vpn.CONNECT"
        const val ACTION_DISCONNECT = "shop.robinsonai.cryptoconnect.vpn.DISCONNECT"
        const val EXTRA_CONFIG_JSON = "config_json"

        const val ACTION_STATUS = "shop.robinsonai.cryptoconnect.vpn.STATUS"
        const val EXTRA_STATUS = "status"
        const val EXTRA_ERROR = "error"

        private const val CHANNEL_ID = "cryptoconnect_vpn"
        private const val NOTIFICATION_ID = 42
        private const val TAG = "CryptoConnectVpn"

        /**
         * Starts as Disconnected and is only changed through publish().
         */
        private val statusRef = AtomicReference(VpnStatus.Disconnected)
        private val errorRef = AtomicReference<String?>(null)

        /** Latest state. */
        fun currentStatus(): VpnStatus = statusRef.get()
        fun currentError(): String? = errorRef.get()

        /**
         * On API 26+ startForegroundService obliges the service to call startForeground shortly
         * after, which onStartCommand does before queueing any work.
         */
        fun connect(context: Context, configJson: String) {
            val i = Intent(context, CryptoConnectVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_CONFIG_JSON, configJson)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        /**
         * A disconnect only has to reach onStartCommand, so a plain startService is used.
         */
        fun disconnect(context: Context) {
            context.startService(Intent(context, CryptoConnectVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            })
        }

        /** Redact UUIDs and secret-looking values and clip the length. */
        fun sanitizeError(e: Throwable): String {
            // A null message falls back to the exception's class name. Clipping to 160 characters
            // happens before redaction. Example: "bad uuid: 123e4567-e89b-12d3-a456-426614174000"
            // first becomes "bad uuid: [redacted]", then the key pattern turns it into "bad
            // uuid=[redacted]".
            val raw = (e.message ?: e.javaClass.simpleName).take(160)
            return raw
                .replace(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"), "[redacted]")
                .replace(Regex("(?i)(uuid|token|password|private[_-]?key)\\s*[:=]\\s*\\S+"), "$1=[redacted]")
        }
    }

    /**
     * A single thread runs connect, disconnect, destroy and revoke work one at a time, in arrival
     * order, so cleanup() never overlaps a start().
     */
    private val worker = Executors.newSingleThreadExecutor()

    private var controller: SingBoxController? = null
    private var tunPfd: ParcelFileDescriptor? = null

    /**
     * START_STICKY means a restart by the system brings a null intent. That falls to the else
     * branch, so the service stops instead of reconnecting without a config.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val configJson = intent?.getStringExtra(EXTRA_CONFIG_JSON)
                if (configJson.isNullOrBlank()) {
                    publish(VpnStatus.Failed, "missing config")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The foreground call happens on the main thread before the worker is used, so the
                // startForegroundService deadline is met even if the core starts slowly.
                startAsForeground(connecting = true)
                publish(VpnStatus.Connecting)
                worker.execute {
                    try {
                        // A running controller is reused, so a second connect reloads its core
                        // instead of leaving it running unreachable. Stored before start() so that
                        // if start() throws, cleanup() can still stop a half-started core.
                        val c = controller ?: SingBoxController(applicationContext, this)
                        controller = c
                        c.start(configJson)
                        // Posting again under the same notification id replaces the text, changing
                        // it from connecting to connected.
                        startAsForeground(connecting = false)
                        publish(VpnStatus.Connected)
                    } catch (e: Exception) {
                        Log.e(TAG, "connect failed: ${e.javaClass.simpleName}")
                        // Fail closed: never leave a half tunnel.
                        publish(VpnStatus.Failed, sanitizeError(e))
                        // cleanup() runs before stopSelf so the tun descriptor and core are
                        // released even though the service is going away.
                        cleanup()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
            ACTION_DISCONNECT -> {
                worker.execute {
                    cleanup()
                    publish(VpnStatus.Disconnected)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
            else -> {
                // Unknown / null action — just stop cleanly rather than crash.
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Queued on the worker, after a connect still running there, so what that connect sets up
        // is released too and its Connected does not outlast the service.
        worker.execute {
            cleanup()
            // A Failed status is kept so its sanitized error is not replaced, since publish()
            // always overwrites the error too.
            if (statusRef.get() != VpnStatus.Failed) publish(VpnStatus.Disconnected)
        }
        // shutdown() still lets the queued cleanup run but refuses new tasks.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Invoked when VPN permission is taken away, for example when another VPN app starts. The
     * teardown goes through the worker so it is ordered after any connect in progress.
     */
    override fun onRevoke() {
        worker.execute {
            cleanup()
            publish(VpnStatus.Disconnected)
            stopSelf()
        }
        super.onRevoke()
    }

    /**
     * Each release has its own try, so a throwing controller stop still lets the descriptor close.
     * Both fields are then nulled, so a second call does nothing.
     */
    private fun cleanup() {
        try { controller?.stop() } catch (_: Exception) {}
        controller = null
        try { tunPfd?.close() } catch (_: Exception) {}
        tunPfd = null
    }

    private fun startAsForeground(connecting: Boolean) {
        ensureChannel()
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Tapping the notification opens
        // HomeActivity.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, HomeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = getString(if (connecting) R.string.vpn_notification_connecting else R.string.vpn_notification_connected)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+ requires a foreground service type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Creating a channel whose id already exists keeps the existing one, so this can run on every
     * notification update.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * The error is always overwritten, so publishing a status without one clears the previous
     * error. setPackage keeps the broadcast inside this app.
     */
    private fun publish(status: VpnStatus, error: String? = null) {
        statusRef.set(status)
        errorRef.set(error)
        sendBroadcast(Intent(ACTION_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status.name)
            if (!error.isNullOrBlank()) putExtra(EXTRA_ERROR, error)
        })
    }

    // ===== PlatformInterface (libbox native iface) =====

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * protect() takes the core's own sockets out of the tunnel, so its outbound traffic does not
     * loop back into the VPN.
     */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }

    /**
     * prepare() returns a consent intent when permission is missing, so non-null means the tunnel
     * cannot be built. The MTU is raised to at least the IPv6 minimum of 1280. For example, 1000
     * becomes 1280.
     */
    override fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) throw IllegalStateException("VPN permission not granted")
        val builder = Builder()
            .setSession("CryptoConnect")
            .setMtu(options.getMTU().coerceAtLeast(1280))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        // IPv4/IPv6 addresses assigned to the tun device.
        val v4 = options.getInet4Address()
        while (v4.hasNext()) { val p = v4.next(); builder.addAddress(p.address(), p.prefix()) }
        val v6 = options.getInet6Address()
        while (v6.hasNext()) { val p = v6.next(); builder.addAddress(p.address(), p.prefix()) }

        // DNS and routes are only added when autoRoute is on; a default route is
        // added for each family that has none.
        if (options.getAutoRoute()) {
            try {
                val dnsServer = options.getDNSServerAddress().getValue()
                // A blank or unreadable DNS value from the options falls back to a fixed resolver,
                // so the tunnel always has a DNS server when autoRoute is on.
                if (!dnsServer.isNullOrBlank()) builder.addDnsServer(dnsServer) else builder.addDnsServer("8.8.8.8")
            } catch (e: Exception) { builder.addDnsServer("8.8.8.8") }

            var v4Default = false
            val r4 = options.getInet4RouteAddress()
            if (r4.hasNext()) {
                while (r4.hasNext()) { val p = r4.next(); if (p.prefix() == 0) v4Default = true; builder.addRoute(p.address(), p.prefix()) }
            } else {
                val r4r = options.getInet4RouteRange()
                while (r4r.hasNext()) { val p = r4r.next(); if (p.prefix() == 0) v4Default = true; builder.addRoute(p.address(), p.prefix()) }
            }
            if (!v4Default) builder.addRoute("0.0.0.0", 0)

            var v6Default = false
            val r6 = options.getInet6RouteAddress()
            if (r6.hasNext()) {
                while (r6.hasNext()) { val p = r6.next(); if (p.prefix() == 0) v6Default = true; builder.addRoute(p.address(), p.prefix()) }
            } else {
                val r6r = options.getInet6RouteRange()
                while (r6r.hasNext()) { val p = r6r.next(); if (p.prefix() == 0) v6Default = true; builder.addRoute(p.address(), p.prefix()) }
            }
            // A rejected IPv6 default route is ignored, and establishment goes ahead without it.
            if (!v6Default) try { builder.addRoute("::", 0) } catch (_: Exception) {}
        }

        // Keep our own traffic OUT of the tunnel. Android refuses allowed apps once one is
        // disallowed, so with an include list our package is simply left off that list.
        val include = options.getIncludePackage()
        if (!include.hasNext()) try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}

        // Honor include/exclude package lists.
        while (include.hasNext()) { try { builder.addAllowedApplication(include.next()) } catch (_: Exception) {} }
        val exclude = options.getExcludePackage()
        while (exclude.hasNext()) { try { builder.addDisallowedApplication(exclude.next()) } catch (_: Exception) {} }

        // The previous descriptor is closed only after the new one is established, so a second
        // openTun replaces the tunnel.
        val pfd = builder.establish() ?: throw IllegalStateException("VPN establish() returned null")
        try { tunPfd?.close() } catch (_: Exception) {}
        tunPfd = pfd
        // Only the int is returned. The ParcelFileDescriptor stays in tunPfd and keeps ownership
        // until cleanup() closes it.
        return pfd.fd
    }

    /**
     * On API 29+ this returns false. Below it, the answer is true, which asks the core to use
     * /proc.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Every lookup throws, so the core gets no owner for any connection.
     */
    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String?, sourcePort: Int,
        destinationAddress: String?, destinationPort: Int,
    ): ConnectionOwner = throw Exception("android: connection owner not available")

    /**
     * Both monitor hooks are empty, so the listener is never called with interface changes.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}

    /**
     * Builds a snapshot list of interfaces that are up and not loopback. Any exception while
     * listing is logged and ends the loop, and the interfaces gathered so far are still returned.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val out = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            val en = java.net.NetworkInterface.getNetworkInterfaces() ?: return NetworkInterfaceArrayIterator(out)
            while (en.hasMoreElements()) {
                val ni = en.nextElement()
                if (!ni.isUp || ni.isLoopback) continue
                val name = ni.name ?: continue
                // Skip tun-mode interfaces so auto-detect doesn't bind to a tunnel.
                if (name.startsWith("tun") || name.startsWith("wgt")) continue
                val iface = io.nekohasekai.libbox.NetworkInterface()
                iface.setName(name)
                iface.setIndex(ni.index)
                // If reading the MTU throws, 1500 is reported instead.
                try { iface.setMTU(ni.mtu) } catch (_: Exception) { iface.setMTU(1500) }
                // The type comes only from the name prefix. For example, "wlan0" gives 0 and
                // "rmnet_data0" gives 1.
                iface.setType(
                    when {
                        name.startsWith("wlan") || name.startsWith("wifi") -> 0 // Wi-Fi
                        name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") -> 1 // cellular
                        name.startsWith("eth") -> 2 // ethernet
                        else -> 3 // other
                    },
                )
                // Interface addresses as "ip/prefix".
                val addresses = ni.interfaceAddresses.mapNotNull { ia ->
                    val ip = ia.address?.hostAddress?.substringBefore('%') ?: return@mapNotNull null
                    val maxPrefix = if (ia.address is java.net.Inet6Address) 128 else 32
                    val prefix = ia.networkPrefixLength.toInt().takeIf { it in 0..maxPrefix } ?: return@mapNotNull null
                    "$ip/$prefix"
                }
                iface.setAddresses(StringArrayIterator(addresses))
                iface.setDNSServer(StringArrayIterator(emptyList()))
                iface.setMetered(false)
                out.add(iface)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getInterfaces: ${e.message}")
        }
        return NetworkInterfaceArrayIterator(out)
    }

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    /**
     * No Wi-Fi state, no local DNS transport and an empty certificate list are returned. The
     * notification hook ignores its argument.
     */
    override fun readWIFIState(): WIFIState? = null
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun systemCertificates(): StringIterator = StringArrayIterator(emptyList())
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {}
}
