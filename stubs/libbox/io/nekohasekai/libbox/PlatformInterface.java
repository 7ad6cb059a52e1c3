// Stand-in for libbox's PlatformInterface (sing-box core binding): what the core asks of the app.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    boolean useProcFS();
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    LocalDNSTransport localDNSTransport();
    StringIterator systemCertificates();
    void sendNotification(Notification notification) throws Exception;
}
