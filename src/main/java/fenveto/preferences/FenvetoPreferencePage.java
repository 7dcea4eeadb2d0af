package fenveto.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import fenveto.FenvetoPlugin;

/** The Fenveto preferences, on the plug-in's store. */
public class FenvetoPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    /** Read by the call-graph action, whether or not the page was ever opened. */
    public static IPreferenceStore prefs = FenvetoPlugin.getDefault().getPreferenceStore();

    public FenvetoPreferencePage() {
        super(GRID);
        // The page edits the same store the static prefs hold, so performOk is seen by its
        // readers.
        setPreferenceStore(prefs);
    }

    protected void createFieldEditors() {
        // Readers look the value up by this key string.
        addField(new BooleanFieldEditor("includeJavaLibraries", "Include Java libraries (project javalib)",
                getFieldEditorParent()));
    }

    public void init(IWorkbench workbench) {
    }
}
