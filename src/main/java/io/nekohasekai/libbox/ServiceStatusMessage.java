/*
 * Carries an integer status together with an optional ConnectionInfo and ApiError, all stored in a
 * Go object addressed by refnum and read through native accessors. Equality and hashing compare
 * the status by value and hand the nested proxies to their own equals and hashCode. Connection
 * details are therefore compared field by field rather than by refnum.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ServiceStatusMessage implements Seq.Proxy {
    static { Libbox.touch(); }
    public final int refnum;
    @Override public final int incRefnum() { Seq.incGoRef(refnum, this); return refnum; }
    ServiceStatusMessage(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    public ServiceStatusMessage() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    public final native int getStatus();
    public final native void setStatus(int v);
    /**
     * Returns a ConnectionInfo proxy that may be null; equals below treats a null value and a
     * non-null value as unequal.
     */
    public final native ConnectionInfo getConnInfo();
    public final native void setConnInfo(ConnectionInfo v);
    public final native ApiError getApiError();
    public final native void setApiError(ApiError v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ServiceStatusMessage)) return false;
        ServiceStatusMessage other = (ServiceStatusMessage)o;
        { int a = getStatus(), b = other.getStatus(); if (a != b) return false; }
        { ConnectionInfo a = getConnInfo(), b = other.getConnInfo(); if (a == null ? b != null : !a.equals(b)) return false; }
        { ApiError a = getApiError(), b = other.getApiError(); if (a == null ? b != null : !a.equals(b)) return false; }
        return true;
    }
    @Override public int hashCode() {
        // Status is boxed to Integer inside the array, and a null ConnInfo or ApiError adds 0 to
        // the combined hash.
        return Arrays.hashCode(new Object[]{ getStatus(), getConnInfo(), getApiError() });
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ServiceStatusMessage").append("{");
        b.append("Status:").append(getStatus()).append(",");
        b.append("ConnInfo:").append(getConnInfo()).append(",");
        b.append("ApiError:").append(getApiError()).append(",");
        return b.append("}").toString();
    }
}
