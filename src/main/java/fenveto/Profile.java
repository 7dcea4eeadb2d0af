package fenveto;

/** Logs the heap in use around a piece of work to Profile.log. */
public class Profile {
    private static String label;

    public static void logMemStart(String l) {
        label = l;
        log();
    }

    /**
     * Logs under the latest logMemStart label; a nested start overwrites it.
     */
    public static void logMemEnd() {
        log();
    }

    private static void log() {
        Runtime r = Runtime.getRuntime();
        FenvetoPlugin.printlnLog("Profile", label + ": " + (r.totalMemory() - r.freeMemory()) + " bytes");
    }
}
