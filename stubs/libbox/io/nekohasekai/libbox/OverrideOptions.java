// Stand-in for libbox's OverrideOptions (sing-box core binding): no overrides.
package io.nekohasekai.libbox;

public class OverrideOptions {}
