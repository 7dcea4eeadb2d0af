/*
 * Eclipse action delegate that runs the analysis or related tools on the workbench selection or
 * the active editor, choosing the branch by the action's id. The workbench feeds state in through
 * selectionChanged, setActivePart and setActiveEditor, which store the selection and the active
 * page in fields. run then reads those fields, so a selection-driven action needs a structured
 * selection stored first and the editor action needs a page set first. Any Exception raised inside
 * run is caught and printed there, so none reaches the workbench.
 */
package fenveto.actions;

import cqual.Native;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import fenveto.Analysis;
import fenveto.CHAGraph;
import fenveto.FenvetoPlugin;
import fenveto.TypeClosure;
import fenveto.preferences.FenvetoPreferencePage;
import fenveto.test.Experiments;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Our sample action implements workbench action delegate. The action proxy will
 * be created by the workbench and shown in the UI. When the user tries to use
 * the action, this delegate will be created and execution will be delegated to
 * it.
 * 
 * @see IWorkbenchWindowActionDelegate
 */
public class FenvetoAction implements IWorkbenchWindowActionDelegate, IEditorActionDelegate {
    private IWorkbenchWindow window;

    private ISelection selection = null;

    IWorkbenchPart part = null;
    IWorkbenchPage page = null;

    /**
     * Sets page, which the current-editor action needs. Until this runs, or with no part, page is null.
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        part = targetPart;
        // The page comes from the part's site window; passing a null part clears both part and
        // page.
        page = targetPart == null ? null : targetPart.getSite().getWorkbenchWindow().getActivePage();
    }

    /**
     * Looks up a workspace project by name and wraps it as a Java project; run uses it for the
     * project named "javalib".
     */
    public static IJavaProject getJavaProject(String name) {
        IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = myWorkspaceRoot.getProject(name);
        return JavaCore.create(project);
    }

   
    /**
     * Each branch compares action.getId() to one literal id, and an id that matches none does
     * nothing. Only the first and last branches assign results, so only they print anything at the
     * end.
     */
    public void run(IAction action) {
        Analysis results = null;
        try {
            //1. run from pop-up menu or drop-down menu
            if (action.getId().equals("edu.umd.fenveto.runFenvetoPopupMenuAction")) {
                // A null or non-structured selection fails instanceof, so the action returns
                // silently.
                if (!(selection instanceof IStructuredSelection)) {
                    return;
                }
                List elementList = ((StructuredSelection) selection).toList();
                // The array is sized to the selection, and pos counts the slots filled so far.
                IOpenable[] elements = new IOpenable[elementList.size()];
                Iterator i = elementList.iterator();
                int pos = 0;
                while (i.hasNext()) {
                    Object next = i.next();
                    try {
                        elements[pos] = (IOpenable) next;
                        pos++;
                    } catch (ClassCastException e) {
                        // The IllegalArgumentException is caught by the outer catch at the end of
                        // run, so one non-openable element aborts the whole action with a printed
                        // stack trace.
                        throw new IllegalArgumentException("Expecting IOpenable, received " + next);
                    }
                }
                //run Fenveto over a set of elements: files, packages, projects given
                FenvetoPlugin.outputInEclipseConsole(true);

                        // All selected elements are analyzed together, and the result is passed to
                        // the experiment output with the label "benchmark" and a time of 0.0.
                        results = FenvetoPlugin.analyze(elements, true);

                // let's print results
                Experiments.outputExperimentResults("benchmark", 0.0, results);

            } else if (action.getId().equals("fenveto.callgraphPopupMenuAction")) {
                if (!(selection instanceof IStructuredSelection)) {
                    return;
                }
                List elementList = ((StructuredSelection) selection).toList();
                IOpenable[] elements = new IOpenable[elementList.size()];
                int pos = 0;
                for(Object next : elementList)  {
                    try {
                        elements[pos] = (IOpenable) next;
                        pos++;
                    } catch (ClassCastException e) {
                        throw new IllegalArgumentException("Expecting IOpenable, received " + next);
                    }
                }
                
                // Sets collapse duplicates, so several units from one project add that project
                // only once.
                Set<ICompilationUnit> originalSet = new HashSet<ICompilationUnit>();
                Set<IJavaProject> projects = new HashSet<IJavaProject>();
                ICompilationUnit[] compilationUnits = FenvetoPlugin.getCompilationUnits(elements);
                for(int i = 0; i < compilationUnits.length; i++) {
                    originalSet.add(compilationUnits[i]);
                    // get the Java projects of compilationUnits
                    IJavaProject project = compilationUnits[i].getJavaProject();
                    // and add the project to projects
                    projects.add(project);
                }
                
                // The graph is built from the selection's projects before javalib is optionally
                // added, so javalib's hierarchy is merged separately through addAll.
                CHAGraph cha = new CHAGraph(projects);
                IPreferenceStore prefs = FenvetoPreferencePage.prefs;
                // Reads the static preference store shared with the preference page.
                boolean useJavalib = prefs.getBoolean("includeJavaLibraries");
                if (useJavalib) {
                    IJavaProject javalib = getJavaProject("javalib");
                    projects.add(javalib);
                    cha.addAll(CHAGraph.getJavalibCHAGraph());
                }
                
                // The closure receives the projects, which include javalib when the preference is
                // on, together with the selected units and the combined graph.
                TypeClosure tc = new TypeClosure(projects,originalSet, cha);
                FenvetoPlugin.printlnLog("TCOutputCG", tc.cg.toString());
                // Writes the call graph to a file named JavalibCallGraph relative to the process
                // working directory, overwriting earlier contents; try-with-resources closes the
                // stream even if writeObject throws.
                try (ObjectOutputStream out = new ObjectOutputStream
                    (new FileOutputStream("JavalibCallGraph", false))) {
                    out.writeObject(tc.cg);
                }
            } else if (action.getId().equals("fenveto.chagraphPopupMenuAction")) {
                
                FenvetoPlugin.out.println("before experiment");
                // The console lines on either side of the native call show whether it returned.
                Native.experiment();
                FenvetoPlugin.out.println("after experiment");
                
            } else if (action.getId().equals("fenveto.runFenvetoOnCurrentEditorAction")) {
                // Depends on page having been set by setActivePart or setActiveEditor; a null
                // page, or an editor input that is not file-based, throws an exception that the
                // outer catch prints.
                IFileEditorInput editorInput = (IFileEditorInput) page.getActiveEditor().getEditorInput();
                IFile file = editorInput.getFile();
                IOpenable target = JavaCore.createCompilationUnitFrom(file);

                FenvetoPlugin.outputInEclipseConsole(true);
                results = FenvetoPlugin.analyze(target);
            }
            if (results != null) {
                FenvetoPlugin.out.println(results);
                if (FenvetoPlugin.currentFirstProject != null) {
                    FenvetoPlugin.currentFirstProject.getElementName();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selection in the workbench has been changed. We can change the state of
     * the 'real' action here if we want, but this can only happen after the
     * delegate has been created.
     * 
     * @see IWorkbenchWindowActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection newSelection) {
        // Only the latest selection is kept, and the popup branches of run read it.
        this.selection = newSelection;
    }

    public void dispose() {
    }

    /**
     * Caches the workbench window.
     * 
     * @see IWorkbenchWindowActionDelegate#init
     */
    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // Editor activation goes through setActivePart, so page also follows the active editor's
        // window.
        setActivePart(action, targetEditor);
    }

}
