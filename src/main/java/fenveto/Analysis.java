/*
 * Gathers the type closure of compilation units through a worklist. addToVisitList marks a unit
 * seen and queues a job that parses the unit with bindings, records its path and hands the tree to
 * a TypeClosureVisitor holding this analysis. run drains that queue, either fully or only up to
 * the jobs present when it starts. The other methods read and write the shared collections, and
 * toString prints every result.
 */
package fenveto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

/**
 * The type closure of a set of units: the units visited, the types used that have no source
 * here, their ClassQTypes, the fields of every type seen, and the names that resolve to nothing.
 */
public class Analysis {
    public Set<IJavaProject> projects;
    public SortedSet<TypeKey> typesUsed = new TreeSet<TypeKey>();
    public List<String> units = new ArrayList<String>();
    public Map<TypeKey, ClassQType> classQTypes = new HashMap<TypeKey, ClassQType>();
    public Map<String, TypeKey> fields = new TreeMap<String, TypeKey>();
    public List<String> missingClasses = new ArrayList<String>();

    /**
     * Keyed by TypeKey rather than by binding, so bindings that give the same key count as one
     * type.
     */
    Set<TypeKey> seenTypes = new HashSet<TypeKey>();
    /**
     * Filled when a unit is queued, not when it is visited, so seen(c) is already true while its
     * job waits.
     */
    Set<ICompilationUnit> seenUnits = new HashSet<ICompilationUnit>();
    LinkedList<WorklistJob> worklist = new LinkedList<WorklistJob>();

    public Analysis(Set<IJavaProject> projects) {
        this.projects = projects;
    }

    /** Runs the queued jobs; without closure, only those queued before the run. */
    public void run(boolean closure) {
        // n is the queue size at the start. Without closure, n-- stops the loop after that many
        // jobs and leaves any jobs they queued in place. With two units queued and each visit
        // queuing one more, two jobs run and two remain; with closure all four run.
        for (int n = worklist.size(); !worklist.isEmpty() && (closure || n-- > 0);) {
            worklist.remove().apply();
        }
    }

    public boolean seen(ITypeBinding t) {
        return seenTypes.contains(TypeKey.getTypeKey(t));
    }

    public void markSeen(ITypeBinding t) {
        seenTypes.add(TypeKey.getTypeKey(t));
    }

    public boolean seen(ICompilationUnit c) {
        return seenUnits.contains(c);
    }

    public void addTypeFields(ITypeBinding t) {
        for (IVariableBinding f : t.getDeclaredFields()) {
            // Keys use the erased name of t, so every instantiation of a generic type writes the
            // same entries, and a second call for the same type overwrites them.
            fields.put(createName(t) + "." + f.getName(), TypeKey.getTypeKey(f.getType()));
        }
    }

    /** Marks c seen and queues its visit. */
    public void addToVisitList(final ICompilationUnit c) {
        seenUnits.add(c);
        worklist.add(() -> {
            CompilationUnit unit = parse(c);
            // Paths are workspace paths such as /p/A.java, added in the order the jobs run.
            String filename = c.getPath().toString();
            units.add(filename);
            unit.accept(new TypeClosureVisitor(this, unit, filename));
        });
    }

    /** Parses c with resolved bindings. */
    static CompilationUnit parse(ICompilationUnit c) {
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setSource(c);
        parser.setResolveBindings(true);
        return (CompilationUnit) parser.createAST(null);
    }

    public String createName(ITypeBinding t) {
        return t.getErasure().getQualifiedName();
    }

    public ClassQType lookupClassQType(TypeKey key) {
        return classQTypes.get(key);
    }

    public void addClassQType(TypeKey key, ClassQType qt) {
        classQTypes.put(key, qt);
    }

    public void logMissingClass(String name, Location l) {
        missingClasses.add(name + " at " + l);
    }

    public String toString() {
        return "Units visited: " + units + "\nTypes used: " + typesUsed + "\nClass qualified types: "
                + classQTypes.values() + "\nFields: " + fields + "\nMissing classes: " + missingClasses;
    }
}
