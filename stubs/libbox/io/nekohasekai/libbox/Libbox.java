// Stand-in for libbox's Libbox (sing-box core binding, Go via gomobile), whose native code cannot
// load on a JVM. checkConfig parses the config for real; CommandServer does the rest.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    private Libbox() {}

    /** Loads the native library in the real binding; nothing to load here. */
    public static void touch() {}

    public static void setup(SetupOptions options) {}

    public static void setMemoryLimit(boolean enabled) {}

    public static String version() { return "libbox stand-in"; }

    public static void checkConfig(String configContent) throws Exception { parseConfig(configContent); }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    static JSONObject parseConfig(String configContent) throws Exception {
        try {
            return new JSONObject(configContent);
        } catch (org.json.JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }
}
