/*
 * Computes a call graph whose roots are all method declarations in the original units, and does
 * the whole job in the constructor. Each method whose source lies in one of the projects has its
 * body queued once. A queued body is scanned for method, super and constructor calls and for
 * instance creations, and each call adds an edge and may queue its callee. Plain method
 * invocations also get edges to same-signature methods in every CHA subtype of the declaring
 * class. Parsed units and subtype bindings are cached in maps for reuse.
 */
package fenveto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

/**
 * The call graph reached from the methods of the original units, with virtual calls resolved by
 * class-hierarchy analysis. Methods are named pkg.Type.name(ParamType,...).
 */
public class TypeClosure {
    /** Each caller and the sorted set of its callees. */
    public TreeMap<String, TreeSet<String>> cg = new TreeMap<String, TreeSet<String>>();

    /** The methods whose bodies were queued. */
    public Set<String> visitedMethodSet = new HashSet<String>();

    /**
     * Bounds whose bodies are followed; calls into other code still get edges but end there.
     */
    Set<IJavaProject> projects;
    CHAGraph cha;
    LinkedList<WorklistJob> worklist = new LinkedList<WorklistJob>();
    Map<ICompilationUnit, CompilationUnit> parsed = new HashMap<ICompilationUnit, CompilationUnit>();
    Map<String, ITypeBinding> bindings = new HashMap<String, ITypeBinding>();

    public TypeClosure(Set<IJavaProject> projects, Set<ICompilationUnit> originalSet, CHAGraph cha) {
        this.projects = projects;
        this.cha = cha;
        for (ICompilationUnit c : originalSet) {
            parse(c).accept(new ASTVisitor() {
                public boolean visit(MethodDeclaration node) {
                    visitMethod(node.resolveBinding());
                    return true;
                }
            });
        }
        // Jobs add more jobs through edge and visitMethod, but visitedMethodSet lets each name in
        // once, so the loop ends.
        while (!worklist.isEmpty()) {
            worklist.remove().apply();
        }
    }

    private CompilationUnit parse(ICompilationUnit c) {
        return parsed.computeIfAbsent(c, Analysis::parse);
    }

    /** Queues the body of m once, when its source is in one of the projects. */
    private void visitMethod(IMethodBinding m) {
        // An unresolved call gives a null binding, and a method from a class file has no
        // compilation unit; both cases stop here.
        IJavaElement e = m == null ? null : m.getJavaElement();
        ICompilationUnit c = e instanceof IMethod ? ((IMethod) e).getCompilationUnit() : null;
        if (c == null || !projects.contains(c.getJavaProject()) || !visitedMethodSet.add(name(m))) {
            return;
        }
        String caller = name(m);
        // The visitor returns true everywhere, so calls nested in arguments, lambdas or local and
        // anonymous classes in the body are all charged to caller.
        worklist.add(() -> parse(c).findDeclaringNode(m.getKey()).accept(new ASTVisitor() {
            public boolean visit(MethodInvocation node) {
                call(caller, node.resolveMethodBinding(), true);
                return true;
            }

            public boolean visit(SuperMethodInvocation node) {
                call(caller, node.resolveMethodBinding(), false);
                return true;
            }

            public boolean visit(ConstructorInvocation node) {
                call(caller, node.resolveConstructorBinding(), false);
                return true;
            }

            public boolean visit(SuperConstructorInvocation node) {
                call(caller, node.resolveConstructorBinding(), false);
                return true;
            }

            public boolean visit(ClassInstanceCreation node) {
                call(caller, node.resolveConstructorBinding(), false);
                return true;
            }
        }));
    }

    /** Adds the edge to b and, for a virtual call, to each method that overrides b in a subtype. */
    private void call(String caller, IMethodBinding b, boolean invocation) {
        if (b == null) {
            return;
        }
        // Maps a parameterized or generic use back to its declaration, so names use the declared
        // parameter erasures.
        b = b.getMethodDeclaration();
        edge(caller, b);
        // Static and private methods are not overridden, and super and constructor calls are not
        // dispatched, so they keep the single edge.
        if (!invocation || Modifier.isStatic(b.getModifiers()) || Modifier.isPrivate(b.getModifiers())) {
            return;
        }
        // In the test, b.m() on B finds subtype C, whose m() has the same signature, which gives
        // edges to both B.m() and C.m().
        for (String sub : cha.getAllSubtypes(b.getDeclaringClass().getErasure().getQualifiedName())) {
            for (IMethodBinding s : bindings.computeIfAbsent(sub, this::typeBinding).getDeclaredMethods()) {
                // Matches on the name and the erased parameter types only.
                if (signature(s).equals(signature(b))) {
                    edge(caller, s);
                }
            }
        }
    }

    private void edge(String caller, IMethodBinding callee) {
        cg.computeIfAbsent(caller, k -> new TreeSet<String>()).add(name(callee));
        visitMethod(callee);
    }

    private ITypeBinding typeBinding(String name) {
        IType t = cha.types.get(name);
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setProject(t.getJavaProject());
        // One element goes in and one binding comes out, resolved in t's own project.
        return (ITypeBinding) parser.createBindings(new IJavaElement[] { t }, null)[0];
    }

    private static String name(IMethodBinding m) {
        // For example, C's helper gives C.helper(), and the constructor of nested class B.D gives
        // B.D.D().
        return m.getDeclaringClass().getErasure().getQualifiedName() + "." + signature(m);
    }

    private static String signature(IMethodBinding m) {
        StringJoiner s = new StringJoiner(",", m.getName() + "(", ")");
        for (ITypeBinding p : m.getParameterTypes()) {
            s.add(p.getErasure().getQualifiedName());
        }
        return s.toString();
    }
}
