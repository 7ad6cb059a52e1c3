// Stand-in for libbox's RoutePrefix (sing-box core binding): an address with its prefix length.
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() { return address; }
    public int prefix() { return prefix; }
}
