/*
 * Builds a position from a node's start offset, turned into a line by its unit, and prints it as
 * file:line, for example /p/A.java:3.
 */
package fenveto;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

/** A file and a line in it. */
public class Location {
    String file;
    int line;

    public static Location getLocation(ASTNode node, CompilationUnit unit, String filename) {
        Location l = new Location();
        l.file = filename;
        l.line = unit.getLineNumber(node.getStartPosition());
        return l;
    }

    public String toString() {
        return file + ":" + line;
    }
}
