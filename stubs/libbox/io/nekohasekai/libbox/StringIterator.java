// Stand-in for libbox's StringIterator (sing-box core binding).
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
}
