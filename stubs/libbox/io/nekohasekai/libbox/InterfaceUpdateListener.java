// Stand-in for libbox's InterfaceUpdateListener (sing-box core binding); the project only names the type.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {}
