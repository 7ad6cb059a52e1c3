/*
 * Wraps a Go-side record of a connection's protocol, relay IP and upstream, which is reached only
 * through native getters and setters keyed by refnum. Each constructor registers the wrapper with
 * Seq, so the Go object stays referenced while this proxy lives. equals, hashCode and toString all
 * read the three strings back through native calls. Two proxies with different refnums therefore
 * compare equal when their values match.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ConnectionInfo implements Seq.Proxy {
    static { Libbox.touch(); }
    public final int refnum;
    @Override public final int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    /**
     * This package-private constructor adopts an existing refnum instead of allocating a new Go
     * object with __New.
     */
    ConnectionInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    public ConnectionInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    public final native String getProtocol();
    public final native void setProtocol(String v);
    public final native String getRelayIP();
    public final native void setRelayIP(String v);
    public final native String getUpStream();
    public final native void setUpStream(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConnectionInfo)) return false;
        ConnectionInfo other = (ConnectionInfo)o;
        { String a = getProtocol(), b = other.getProtocol(); if (a == null ? b != null : !a.equals(b)) return false; }
        { String a = getRelayIP(), b = other.getRelayIP(); if (a == null ? b != null : !a.equals(b)) return false; }
        { String a = getUpStream(), b = other.getUpStream(); if (a == null ? b != null : !a.equals(b)) return false; }
        return true;
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{ getProtocol(), getRelayIP(), getUpStream() });
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConnectionInfo").append("{");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("RelayIP:").append(getRelayIP()).append(",");
        b.append("UpStream:").append(getUpStream()).append(",");
        return b.append("}").toString();
    }
}
