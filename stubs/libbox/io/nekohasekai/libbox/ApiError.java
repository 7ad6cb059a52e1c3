// Stand-in for libbox's ApiError (sing-box core binding); the project only names the type.
package io.nekohasekai.libbox;

public class ApiError {}
