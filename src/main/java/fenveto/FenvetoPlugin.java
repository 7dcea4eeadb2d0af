package fenveto;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator, and the entry points of the analyses.
 */
public class FenvetoPlugin extends AbstractUIPlugin {
    private static FenvetoPlugin plugin;

    /** Where results are printed: System.out, or the Fenveto console. */
    public static PrintStream out = System.out;

    /** The project of the first unit of the latest analysis. */
    public static IJavaProject currentFirstProject = null;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        // getDefault gives null until the bundle has started.
        plugin = this;
    }

    public static FenvetoPlugin getDefault() {
        return plugin;
    }

    /** Points out at the console named "Fenveto", added once, or back at System.out. */
    public static void outputInEclipseConsole(boolean console) {
        if (!console) {
            out = System.out;
            return;
        }
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        MessageConsole found = null;
        for (IConsole c : manager.getConsoles()) {
            if (c.getName().equals("Fenveto")) {
                // No break: with several consoles of this name, the last wins.
                found = (MessageConsole) c;
            }
        }
        if (found == null) {
            found = new MessageConsole("Fenveto", null);
            manager.addConsoles(new IConsole[] { found });
        }
        // Auto-flush, so each println shows at once; each call opens a new stream on the console.
        out = new PrintStream(found.newMessageStream(), true);
    }

    /** The units of the elements. Packages, source folders and projects give all the units they hold. */
    public static ICompilationUnit[] getCompilationUnits(IOpenable[] elements) throws JavaModelException {
        List<ICompilationUnit> units = new ArrayList<ICompilationUnit>();
        for (IOpenable e : elements) {
            // Each element must also be an IJavaElement, or the cast throws ClassCastException.
            addUnits((IJavaElement) e, units);
        }
        return units.toArray(new ICompilationUnit[units.size()]);
    }

    private static void addUnits(IJavaElement e, List<ICompilationUnit> units) throws JavaModelException {
        if (e instanceof ICompilationUnit) {
            units.add((ICompilationUnit) e);
        } else if (e instanceof IJavaProject || e instanceof IPackageFragment
                || e instanceof IPackageFragmentRoot && ((IPackageFragmentRoot) e).getKind() == IPackageFragmentRoot.K_SOURCE) {
            for (IJavaElement child : ((IParent) e).getChildren()) {
                addUnits(child, units);
            }
        }
    }

    /** Runs the analysis over the units of the elements; with closure, over every source unit they reach too. */
    public static Analysis analyze(IOpenable[] elements, boolean closure) throws JavaModelException {
        ICompilationUnit[] units = getCompilationUnits(elements);
        // Insertion order kept, so the first unit's project comes first; repeats collapse.
        Set<IJavaProject> projects = new LinkedHashSet<IJavaProject>();
        for (ICompilationUnit c : units) {
            projects.add(c.getJavaProject());
        }
        // null when the elements hold no units.
        currentFirstProject = units.length > 0 ? units[0].getJavaProject() : null;
        Analysis analysis = new Analysis(projects);
        for (ICompilationUnit c : units) {
            analysis.addToVisitList(c);
        }
        analysis.run(closure);
        return analysis;
    }

    public static Analysis analyze(IOpenable element) throws JavaModelException {
        // One element without closure: only its own units are visited, not the units they reach.
        return analyze(new IOpenable[] { element }, false);
    }

    /** Appends text as a line to the file log.log in the working directory. */
    public static void printlnLog(String log, String text) {
        // Appends; the file is relative to the working directory, and an IOException is printed,
        // not thrown.
        try (PrintWriter w = new PrintWriter(new FileWriter(log + ".log", true))) {
            w.println(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
