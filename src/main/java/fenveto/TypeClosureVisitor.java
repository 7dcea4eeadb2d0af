package fenveto;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Walks one compilation unit's AST and, for every simple name that resolves to a class or
 * interface, records that type and all its supertypes in the analysis. It queues the type's source
 * unit when one exists, and otherwise records a ClassQType for it.
 */
public class TypeClosureVisitor extends ASTVisitor {
    Analysis analysis = null;
    CompilationUnit compilationUnit;
    String filename;

    public TypeClosureVisitor(Analysis analysis, CompilationUnit compilationUnit, String filename) {
        this.analysis = analysis;
        this.compilationUnit = compilationUnit;
        this.filename = filename;
    }

    public void preVisit(ASTNode n) {
        return;
    }

    public void postVisit(ASTNode n) {
        return;
    }

    /**
     * Label names in break and continue resolve to no binding. Skipping them keeps endVisit from
     * logging them as missing classes.
     */
    public boolean visit(BreakStatement node) {
        return false;
    }

    public boolean visit(ContinueStatement node) {
        return false;
    }

    /**
     * Names inside imports are not visited, so a type is recorded only where the code actually
     * uses it.
     */
    public boolean visit(ImportDeclaration node) {
        return false;
    }

    Set searchedSet = new HashSet();

    public void endVisit(SimpleName node) {
        // A statement label has no binding and would otherwise be logged as a missing class.
        if (node.getParent() instanceof LabeledStatement) {
            return;
        }
        IBinding b = node.resolveBinding();
        Location l = getLocation(node);

        // A name that does not resolve is reported as a missing class. Non-type bindings such as
        // variables and methods are ignored.
        if (b == null) {
            analysis.logMissingClass(node.toString(), l);
        } else if (b instanceof ITypeBinding) {
            ITypeBinding t = (ITypeBinding) b;
            processType(t, l);
        }
    }

    /* Given a type binding t, we mark it as seen and add its fields. Then we
     * either queue its compilation unit or record a ClassQType for it, and
     * process its supertypes as well.
     */
    private void processType(ITypeBinding t, Location l) {
        // Primitive, array and type-variable bindings fail this test and are dropped. The seen
        // check means a type reached through several subtypes is processed only once.
        if ((t.isClass() || t.isInterface()) && !analysis.seen(t)) {
            // mark t as visited
            analysis.markSeen(t);
            analysis.addTypeFields(t);

            // We now look up and store a CompilationUnit for processType
            ICompilationUnit c = findType(t);
            // If there is a CompilationUnit, we add this to the list
            // to be visited
            if (c != null) {
                // A unit holding several used types is queued only once.
                if (!analysis.seen(c)) {
                    analysis.addToVisitList(c);
                }
            } else {
                // If we do not have the .java file, we must add
                // t to typesUsed
                TypeKey key = TypeKey.getTypeKey(t);
                analysis.typesUsed.add(key);
                
                String name = analysis.createName(t);
                
                // An existing ClassQType is reused and its location moved to this latest use.
                ClassQType qt  = analysis.lookupClassQType(key);
                 if (qt == null) {
                     
                    Profile.logMemStart("processType/new ClassQType");
                    qt = new ClassQType(t, l, name.toUpperCase(), false);
                    Profile.logMemEnd();
                    analysis.addClassQType(key,qt);
                } else {
                    qt.l = l;
                }
            }

            // Get the interfaces that t implements
            int length = t.getInterfaces().length;
            // Get the classes that t extends (at most 1)
            if (t.getSuperclass() != null) {
                length++;
            }

            // Interfaces come first and the superclass goes last. For example, a class with two
            // interfaces and a superclass gives length 3, with the superclass at index 2.
            ITypeBinding[] supertypes = new ITypeBinding[length];
            System.arraycopy(t.getInterfaces(), 0, supertypes, 0, t.getInterfaces().length);
            if (t.getSuperclass() != null) {
                supertypes[length - 1] = t.getSuperclass();
            }

            for (ITypeBinding st : supertypes) {
                // Supertypes are attributed to the location of the name that led here.
                processType(st, l);
            }
        }
    }

    /** Finds an ICompilationUnit that corresponds to the ITypeBinding.
     *  If we have the java files for the type, this will return a
     *  non-null ICompilationUnit.
     */
    public ICompilationUnit findType(ITypeBinding t) {
        // The first project with a source type of this name wins. A type found only as a binary
        // has no compilation unit, so the search moves on to the next project.
        IType result = null;
        try {
            Iterator p = analysis.projects.iterator();
            // find the type in one of the projects
            while (result == null && p.hasNext()) {
                IJavaProject j = (IJavaProject) p.next();
                result = j.findType(t.getQualifiedName());
                // Make sure that there is a compilation unit
                if (result != null) {
                    if (result.getCompilationUnit() == null) {
                        result = null;
                    }
                }
            }
        } catch (JavaModelException e) {
            e.printStackTrace();
            // The checked exception becomes unchecked so visitor callers need not declare it. The
            // cause is only printed, not attached.
            throw new RuntimeException("JavaModelException in findType");
        }

        // Return the corresponding CompilationUnit, or null 
        if (result != null) {
            return result.getCompilationUnit();
        } else {
            return null;
        }
    }

    private Location getLocation(ASTNode node) {
        return Location.getLocation(node, compilationUnit, filename);
    }
}
