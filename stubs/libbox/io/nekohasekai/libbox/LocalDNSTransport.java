// Stand-in for libbox's LocalDNSTransport (sing-box core binding); the project only names the type.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {}
