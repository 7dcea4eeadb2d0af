/*
 * Creates projects javalib and p in the workspace once. It then creates FenvetoAction and
 * preference page instances through the extension registry and drives them as the workbench would.
 * Results are checked on the Fenveto console, on FenvetoPlugin.out, on stderr, and in the call
 * graph serialized to a file in the working directory; one test checks TypeKey array keys
 * directly. Tests share the unit a and the reusable action, and each console check reads only the
 * text past the offset taken before its run.
 */
package fenveto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.BeforeClass;
import org.junit.Test;

import fenveto.actions.FenvetoAction;
import fenveto.preferences.FenvetoPreferencePage;

/**
 * Each job through FenvetoAction as the workbench makes it from plugin.xml. Project p uses
 * javalib; A uses B, B.D and an undefined name; C overrides B.m.
 */
public class FenvetoActionTest {
    static final String POPUP = "org.eclipse.ui.popupMenus", RUN = "edu.umd.fenveto.runFenvetoPopupMenuAction";
    static ICompilationUnit a;
    /**
     * One Action is reused, and each run sets its id to the contribution's id before handing it to
     * the delegate.
     */
    static IAction action = new Action() {
    };

    @BeforeClass
    public static void fixture() throws Exception {
        project("javalib", "L", "public class L { public static void f() { g(); } static void g() {} }");
        project("p", "A", "import java.util.Map;\npublic class A {\nObject o = new Undefined();\n"
                + "void run(B b) { lab: for (;;) { break lab; } b.m(); L.f(); new B.D(); }\n}",
                "B", "import java.io.File;\npublic class B extends Thread { public void m() { new File(\"x\"); }\n"
                + "public static class D {} }\nclass C extends B { public void m() { helper(); } private void helper() {} }");
        a = JavaCore.createCompilationUnitFrom(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/p/A.java")));
    }

    static void project(String name, String... units) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription d = project.getDescription();
        d.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(d, null);
        IClasspathEntry[] entries = { JavaCore.newSourceEntry(project.getFullPath()),
                JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")),
                JavaCore.newProjectEntry(new Path("/javalib")) };
        // Project p keeps all three entries and so sees javalib, while every other project drops
        // the project entry. The source entry is the project root, so files made there are
        // sources.
        JavaCore.create(project).setRawClasspath(Arrays.copyOf(entries, name.equals("p") ? 3 : 2), project.getFullPath(), null);
        // units holds name and source pairs, so it must have an even length.
        for (int i = 0; i < units.length; i += 2) {
            project.getFile(units[i] + ".java").create(new ByteArrayInputStream(units[i + 1].getBytes()), true, null);
        }
    }

    static Object make(String point, String id) throws Exception {
        // Checks an element's children first, for contributions nested in an action set or popup
        // menu, then the element itself, as for preference pages. No match fails with the id.
        for (IConfigurationElement c : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
            for (IConfigurationElement e : c.getChildren()) {
                if (id.equals(e.getAttribute("id"))) {
                    return e.createExecutableExtension("class");
                }
            }
            if (id.equals(c.getAttribute("id"))) {
                return c.createExecutableExtension("class");
            }
        }
        throw new AssertionError(id);
    }

    static void run(String point, String id, ISelection selection) throws Exception {
        FenvetoAction delegate = (FenvetoAction) make(point, id);
        action.setId(id);
        delegate.selectionChanged(action, selection);
        delegate.run(action);
    }

    static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /** The Fenveto console's text past from, once it holds until and stays still. */
    static String console(int from, String until) throws Exception {
        String text = "";
        // Polls for up to 20 seconds and pumps UI events each round so console output gets
        // written. With until empty it just waits for stable text, which gives the current length.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            while (Display.getCurrent().readAndDispatch()) {
            }
            String now = "";
            for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
                if (c.getName().equals("Fenveto")) {
                    // substring(from) assumes the console already holds at least from characters.
                    now = ((String) call(call(c, "getDocument"), "get")).substring(from);
                }
            }
            // Two equal reads 100 ms apart that both contain until end the wait; on timeout the
            // last read is returned.
            if (now.equals(text) && now.contains(until)) {
                break;
            }
            text = now;
        }
        return text;
    }

    @Test
    public void runFenvetoOnSelectionPrintsTheClosureAndTheExperimentLine() throws Exception {
        int from = console(0, "").length();
        run(POPUP, RUN, new StructuredSelection(a));
        String out = console(from, "Missing classes");
        // Three units: A, then B.java and L.java reached through closure.
        assertTrue(out, out.startsWith("benchmark 0.0s: 3 units,"));
        // B's unit once for B and B.D; labels and imports unrecorded; Thread with its supertypes
        assertTrue(out, out.contains("Units visited: [/p/A.java, /p/B.java, /javalib/L.java]\n"));
        assertTrue(out, out.contains("Missing classes: [Undefined at /p/A.java:3]"));
        // java.lang.Runnable enters through Thread; java.util.Map is imported but never used.
        assertTrue(out, out.contains("FILE java.io.File at /p/B.java:2") && out.contains("java.lang.Runnable")
                && !out.contains("java.util.Map"));
    }

    @Test
    public void runFenvetoOnCurrentEditorVisitsItsUnitAlone() throws Exception {
        // By reflection: importing the split package org.eclipse.ui would hide IFileEditorInput.
        ClassLoader ui = IDE.class.getClassLoader();
        Object page = call(call(ui.loadClass("org.eclipse.ui.PlatformUI").getMethod("getWorkbench").invoke(null),
                "getActiveWorkbenchWindow"), "getActivePage");
        Object editor = IDE.class.getMethod("openEditor", ui.loadClass("org.eclipse.ui.IWorkbenchPage"), IFile.class,
                String.class).invoke(null, page, a.getResource(), "org.eclipse.ui.DefaultTextEditor");
        FenvetoAction delegate = (FenvetoAction) make("org.eclipse.ui.editorActions", "fenveto.runFenvetoOnCurrentEditorAction");
        action.setId("fenveto.runFenvetoOnCurrentEditorAction");
        java.lang.reflect.Method set = FenvetoAction.class.getMethod("setActiveEditor", IAction.class,
                ui.loadClass("org.eclipse.ui.IEditorPart"));
        set.invoke(delegate, action, null); // as when the last editor closes
        set.invoke(delegate, action, editor);
        int from = console(0, "").length();
        delegate.run(action);
        String out = console(from, "Missing classes");
        // Only the editor's unit is visited; B and L are not followed.
        assertTrue(out, out.startsWith("Units visited: [/p/A.java]\n"));
        assertTrue(out, out.contains("Missing classes: [Undefined at /p/A.java:3]"));
    }

    @Test
    public void selectionsOfOtherThanJavaElementsAnalyseNothing() throws Exception {
        // Output goes to a discarded stream, and the assertSame at the end checks that the run
        // left FenvetoPlugin.out as set.
        PrintStream out = FenvetoPlugin.out = new PrintStream(new ByteArrayOutputStream());
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // The lambda is an ISelection whose isEmpty is false but which is not structured, and
            // it must print nothing to stderr.
            run("org.eclipse.ui.actionSets", RUN, () -> false);
            assertEquals("", err.toString());
            // A structured selection holding a String must end in an IllegalArgumentException
            // trace on stderr.
            run(POPUP, RUN, new StructuredSelection(new Object[] { a, "text" }));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().startsWith("java.lang.IllegalArgumentException: Expecting IOpenable, received text"));
        assertSame(out, FenvetoPlugin.out);
    }

    @Test
    public void typeKeysOfArraysAreCachedAndOrderedByName() {
        TypeKey k = TypeKey.getTypeKey("Lp/K;", 0, "p.K");
        TypeKey array = TypeKey.getKeyForArrayOf(k);
        // Asking again for the same array key returns the same object.
        assertSame(array, TypeKey.getKeyForArrayOf(k));
        assertEquals("p.K[][]", TypeKey.getKeyForArrayOf(array).toString());
        // K sorts before K[], and keys given the same name compare equal even though their other
        // arguments differ.
        assertTrue(k.compareTo(array) < 0 && array.compareTo(TypeKey.getTypeKey("Lp/J;", 1, "p.K")) == 0);
    }

    static Map<?, ?> callGraph() throws Exception {
        run(POPUP, "fenveto.callgraphPopupMenuAction", new StructuredSelection(a));
        // The call-graph action writes its map to the file JavalibCallGraph in the working
        // directory, and the map is read back with Java serialization.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("JavalibCallGraph"))) {
            return (Map<?, ?>) in.readObject();
        }
    }

    @Test
    public void callGraphResolvesVirtualCallsAndStopsAtJavalib() throws Exception {
        Map<?, ?> cg = callGraph();
        // Callees come sorted: b.m() adds B.m() and, through CHA, C.m(); new B.D() adds B.D.D();
        // and static L.f() adds only itself.
        assertEquals("[B.D.D(), B.m(), C.m(), L.f()]", cg.get("A.run(B)").toString());
        assertEquals("[C.helper()]", cg.get("C.m()").toString());
        // Without the javalib preference, L.f() gets an edge as a callee but no callee entry of
        // its own.
        assertNull(cg.get("L.f()"));
        assertTrue(Files.readString(Paths.get("TCOutputCG.log")).contains(cg.toString()));
    }

    @Test
    public void preferencePageIncludesJavalibInTheCallGraph() throws Exception {
        FenvetoPreferencePage page = (FenvetoPreferencePage) make("org.eclipse.ui.preferencePages",
                "fenveto.preferences.FenvetoPreferencePage");
        page.createControl(new Shell());
        Control c = page.getControl();
        // Descends through first children to the page's only field, the checkbox.
        while (!(c instanceof Button)) {
            c = ((Composite) c).getChildren()[0];
        }
        ((Button) c).setSelection(true);
        // performOk stores the checked value in the shared store.
        page.performOk();
        try {
            assertEquals("[L.g()]", callGraph().get("L.f()").toString());
        } finally {
            // Reset in finally so that later call-graph tests see the default again.
            FenvetoPreferencePage.prefs.setValue("includeJavaLibraries", false);
        }
    }

    @Test
    public void nativeExperimentIsBracketedOnFenvetoOut() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FenvetoPlugin.out = new PrintStream(out, true);
        run(POPUP, "fenveto.chagraphPopupMenuAction", new StructuredSelection(a));
        // Exactly the two bracket lines reach FenvetoPlugin.out.
        assertEquals("before experiment\nafter experiment\n", out.toString());
    }
}
