// Stand-in for gomobile's go.Seq, the bridge that keeps Go-owned values alive while Java holds
// them. There is no Go side on a JVM, so there is nothing to count: the calls only compile.
package go;

public abstract class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Object obj) {}

    public static void trackGoRef(int refnum, Object obj) {}
}
