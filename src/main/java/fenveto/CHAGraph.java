/*
 * Maps each source type of a set of projects to its direct subtypes, by qualified name. The map
 * comes from one type hierarchy per project, built over that project's source package fragment
 * roots only, and each subtype's IType is kept too. addAll merges another graph in, and
 * getAllSubtypes follows the edges transitively. getJavalibCHAGraph builds the graph of project
 * javalib on its first call and returns that same instance afterwards.
 */
package fenveto;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

import fenveto.actions.FenvetoAction;

/**
 * The class hierarchy of the source types in a set of projects: each type's direct subtypes, by
 * qualified name.
 */
public class CHAGraph {
    Map<String, Set<String>> subtypes = new HashMap<String, Set<String>>();

    /** The source type of each subtype's name. */
    Map<String, IType> types = new HashMap<String, IType>();

    private static CHAGraph javalib = null;

    public CHAGraph(Set<IJavaProject> projects) throws JavaModelException {
        for (IJavaProject p : projects) {
            IRegion region = JavaCore.newRegion();
            for (IPackageFragmentRoot r : p.getPackageFragmentRoots()) {
                // Binary roots are left out of the region, so jar and class-file types get no
                // edges.
                if (r.getKind() == IPackageFragmentRoot.K_SOURCE) {
                    region.add(r);
                }
            }
            ITypeHierarchy h = p.newTypeHierarchy(region, null);
            for (IType t : h.getAllTypes()) {
                for (IType s : h.getSubtypes(t)) {
                    add(t.getFullyQualifiedName('.'), s.getFullyQualifiedName('.'));
                    // Only types that appear as some type's subtype get an entry.
                    types.put(s.getFullyQualifiedName('.'), s);
                }
            }
        }
    }

    private void add(String type, String subtype) {
        // A set, so an edge found twice, here or through addAll, is kept once.
        subtypes.computeIfAbsent(type, k -> new HashSet<String>()).add(subtype);
    }

    public void addAll(CHAGraph other) {
        for (Map.Entry<String, Set<String>> e : other.subtypes.entrySet()) {
            for (String s : e.getValue()) {
                add(e.getKey(), s);
            }
        }
        types.putAll(other.types);
    }

    /** The graph of the project javalib, built once. */
    public static CHAGraph getJavalibCHAGraph() throws JavaModelException {
        if (javalib == null) {
            Set<IJavaProject> projects = new HashSet<IJavaProject>();
            projects.add(FenvetoAction.getJavaProject("javalib"));
            javalib = new CHAGraph(projects);
        }
        return javalib;
    }

    /** The direct and indirect subtypes of type. */
    public Set<String> getAllSubtypes(String type) {
        Set<String> all = new HashSet<String>();
        for (String s : subtypes.getOrDefault(type, Collections.<String>emptySet())) {
            all.add(s);
            // Recursive: with edges B→C and C→E, getAllSubtypes(B) is {C, E}, and a name with no
            // entry gives the empty set.
            all.addAll(getAllSubtypes(s));
        }
        return all;
    }
}
