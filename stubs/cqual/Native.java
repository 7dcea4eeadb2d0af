// Stand-in for the Java side of the cqual native library, which no registry serves.
package cqual;

public class Native {
    public static void experiment() {
        System.out.println("cqual native library not present here: no experiment ran");
    }
}
