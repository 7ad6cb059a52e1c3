// Stand-in for libbox's TunOptions (sing-box core binding): the tun device the core asks the
// platform for, read from the config's tun inbound (address, mtu, auto_route). No routes, ranges
// or package lists of its own.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4 = new ArrayList<>();
    private final List<RoutePrefix> inet6 = new ArrayList<>();

    TunOptions(JSONObject tun) throws Exception {
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route");
        JSONArray addresses = tun.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String[] cidr = addresses.getString(i).split("/", 2);
            (cidr[0].contains(":") ? inet6 : inet4).add(new RoutePrefix(cidr[0], Integer.parseInt(cidr[1])));
        }
    }

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }
    public RoutePrefixIterator getInet4RouteAddress() { return none(); }
    public RoutePrefixIterator getInet4RouteRange() { return none(); }
    public RoutePrefixIterator getInet6RouteAddress() { return none(); }
    public RoutePrefixIterator getInet6RouteRange() { return none(); }
    public StringIterator getIncludePackage() { return NO_PACKAGES; }
    public StringIterator getExcludePackage() { return NO_PACKAGES; }

    /** The core answers DNS on the address after the tun's own IPv4 address. */
    public StringBox getDNSServerAddress() throws Exception {
        if (inet4.isEmpty()) throw new Exception("tun has no IPv4 address");
        byte[] next = InetAddress.getByName(inet4.get(0).address()).getAddress();
        next[3]++;
        return new StringBox(InetAddress.getByAddress(next).getHostAddress());
    }

    private static RoutePrefixIterator none() { return new RoutePrefixIterator(Collections.emptyList()); }

    private static final StringIterator NO_PACKAGES = new StringIterator() {
        @Override public boolean hasNext() { return false; }
        @Override public String next() { throw new java.util.NoSuchElementException(); }
    };
}
