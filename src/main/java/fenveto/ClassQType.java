package fenveto;

import org.eclipse.jdt.core.dom.ITypeBinding;

/** The class qualified type of a type, named, at the location of its latest use. */
public class ClassQType {
    TypeKey type;
    Location l;
    String name;
    /** False for types with no source here. */
    boolean source;

    public ClassQType(ITypeBinding t, Location l, String name, boolean source) {
        this.type = TypeKey.getTypeKey(t);
        this.l = l;
        this.name = name;
        this.source = source;
    }

    /**
     * E.g. "FILE java.io.File at /p/B.java:2": the name, the type key, then the location.
     */
    public String toString() {
        return name + " " + type + " at " + l;
    }
}
