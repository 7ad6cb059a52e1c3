// Stand-in for libbox's NetworkInterfaceIterator (sing-box core binding).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
