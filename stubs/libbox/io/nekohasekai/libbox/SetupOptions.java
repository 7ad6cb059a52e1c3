// Stand-in for libbox's SetupOptions (sing-box core binding): where the core keeps its files.
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
}
