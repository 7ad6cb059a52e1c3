// Stand-in for libbox's CommandServer (sing-box core binding). It checks the config, opens the
// config's tun through the platform and reads the platform's interfaces as the core does; it
// carries no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() { started = true; }

    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        JSONObject config = Libbox.parseConfig(configContent);
        JSONObject route = config.optJSONObject("route");
        String outboundInterface = null;
        if (route != null && route.optBoolean("auto_detect_interface")) {
            NetworkInterfaceIterator interfaces = platform.getInterfaces();
            outboundInterface = interfaces.hasNext() ? interfaces.next().getName() : null;
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            try {
                platform.openTun(new TunOptions(inbound));
            } catch (Exception e) {
                throw new Exception("start inbound/tun[" + inbound.optString("tag") + "]: open tun: " + e.getMessage(), e);
            }
        }
        handler.writeDebugMessage("service started, outbound interface " + outboundInterface);
    }

    /** Nothing runs once the tun is open: no traffic to stop. */
    public void closeService() {}

    public void close() { started = false; }
}
