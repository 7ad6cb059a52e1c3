package shop.robinsonai.cryptoconnect.vpn

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives the sing-box core (libbox) from the generated JSON config via
 * libbox's CommandServer service API.
 *
 * Lifecycle:
 *   start(json) -> checkConfig (fast-fail) -> CommandServer.startOrReloadService
 *   stop()      -> CommandServer.closeService / close
 */
class SingBoxController(
    private val context: Context,
    private val platform: PlatformInterface,
) : CommandServerHandler {

    companion object {
        private const val TAG = "SingBoxController"
        /**
         * Setup is per process, not per controller; the check, lock and recheck below make
         * Libbox.setup run exactly once.
         */
        private val setupDone = AtomicBoolean(false)
        private val setupLock = Any()
    }

    @Volatile private var server: CommandServer? = null
    private val running = AtomicBoolean(false)

    /**
     * Start sing-box with [configJson]. Throws on fast-fail (bad config or
     * crash) — caller decides to fail closed.
     */
    @Synchronized
    fun start(configJson: String) {
        ensureSetup()

        // Local syntax fast-fail BEFORE touching the core / building the tunnel.
        Libbox.checkConfig(configJson)

        // An existing server is reused, so a second start() reloads the config instead of creating
        // another server.
        var srv = server
        if (srv == null) {
            srv = Libbox.newCommandServer(this, platform)
            // Stored before start(), so stop() still closes a server whose start() threw.
            server = srv
            srv.start()
        }
        srv.startOrReloadService(configJson, OverrideOptions())
        // Set only after startOrReloadService returns; a throw above leaves running false.
        running.set(true)
        Log.i(TAG, "sing-box started")
    }

    @Synchronized
    fun stop() {
        // Guarded separately so close() still runs when closeService() throws.
        try { server?.closeService() } catch (e: Exception) { Log.w(TAG, "closeService: ${e.message}") }
        try { server?.close() } catch (e: Exception) { Log.w(TAG, "close: ${e.message}") }
        server = null
        running.set(false)
        Log.i(TAG, "sing-box stopped")
    }

    fun isRunning(): Boolean = running.get()

    private fun ensureSetup() {
        if (setupDone.get()) return
        synchronized(setupLock) {
            if (setupDone.get()) return
            val base = context.filesDir
            val work = context.getDir("singbox", Context.MODE_PRIVATE)
            val tmp = java.io.File(context.cacheDir, "singbox").apply { mkdirs() }
            val opts = SetupOptions().apply {
                basePath = base.absolutePath
                workingPath = work.absolutePath
                tempPath = tmp.absolutePath
                fixAndroidStack = true
            }
            Libbox.setup(opts)
            Libbox.setMemoryLimit(true)
            setupDone.set(true)
            Log.i(TAG, "libbox ready version=${Libbox.version()}")
        }
    }

    // ===== CommandServerHandler =====
    override fun serviceReload() { Log.i(TAG, "serviceReload (no-op)") }
    /**
     * A stop from the core only clears the flag; the server stays until stop() is called.
     */
    override fun serviceStop() { running.set(false) }
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        setAvailable(false); setEnabled(false)
    }
    override fun setSystemProxyEnabled(isEnabled: Boolean) {}

    // Blank messages are not logged.
    override fun writeDebugMessage(message: String?) {
        if (!message.isNullOrBlank()) Log.d(TAG, message)
    }
}
