// Stand-in for libbox's NetworkInterface (sing-box core binding): a network the platform reports.
package io.nekohasekai.libbox;

/**
 * Only the name can be read back in this stub; the other setters store values no getter returns,
 * unlike the gomobile binding, which exposes a getter per field.
 */
public class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private int type;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setIndex(int index) { this.index = index; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    public void setType(int type) { this.type = type; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }
    public void setMetered(boolean metered) { this.metered = metered; }
}
