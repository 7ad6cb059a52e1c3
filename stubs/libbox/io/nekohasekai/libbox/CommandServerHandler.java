// Stand-in for libbox's CommandServerHandler (sing-box core binding): the app's side of the service.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload() throws Exception;
    void serviceStop() throws Exception;
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean isEnabled) throws Exception;
    void writeDebugMessage(String message);
}
