/*
 * Prints one line of counts to FenvetoPlugin.out: the benchmark name, the elapsed seconds, and the
 * sizes of the analysis's five result collections.
 */
package fenveto.test;

import fenveto.Analysis;
import fenveto.FenvetoPlugin;

/** Prints one line of an analysis's counts. */
public class Experiments {
    public static void outputExperimentResults(String benchmark, double seconds, Analysis a) {
        FenvetoPlugin.out.println(benchmark + " " + seconds + "s: " + a.units.size() + " units, "
                + a.typesUsed.size() + " types used, " + a.classQTypes.size() + " class qualified types, "
                + a.fields.size() + " fields, " + a.missingClasses.size() + " missing classes");
    }
}
