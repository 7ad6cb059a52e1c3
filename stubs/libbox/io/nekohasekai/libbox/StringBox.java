// Stand-in for libbox's StringBox (sing-box core binding): one string handed to the platform.
package io.nekohasekai.libbox;

public class StringBox {
    private final String value;

    StringBox(String value) { this.value = value; }

    public String getValue() { return value; }
}
