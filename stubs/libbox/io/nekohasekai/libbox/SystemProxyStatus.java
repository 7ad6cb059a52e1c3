// Stand-in for libbox's SystemProxyStatus (sing-box core binding).
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean available) { this.available = available; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
