package fenveto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.dom.ITypeBinding;

 /**
  * One instance per (binding key, dimensions) pair. Both factory methods return the cached
  * instance while it is present.
  */
 public class TypeKey extends FenvetoKey implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    /** A key for use tracking this type in Eclipse */
    public String typeString;

    /** Dimensions of this type.
     *  If 0 this is not an array.
     *  If 1 this is is <element-type>[]
     *  If 2 it is <element-type>[][]
     *  etc.
     */
    int d;

    /** The name for displaying this type in the UI */
    public String name;
    
    /**
     * Static and shared by every analysis in the process. Entries are only ever added here.
     */
    static Map<Key,TypeKey> cache = new HashMap<Key,TypeKey>();
    
    //for debugging
    public static void debugCache() {
        FenvetoPlugin.out.println("-----------------------------------------------------------");
        FenvetoPlugin.out.println(cache);
        FenvetoPlugin.out.println("-----------------------------------------------------------");
    }
    
    private static class Key {
        String keyString;
        int d;

        public Key(String key,int d) {
            keyString = key;
            this.d = d;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + d;
            result = prime * result + ((keyString == null) ? 0 : keyString.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (d != other.d)
                return false;
            if (keyString == null) {
                if (other.keyString != null)
                    return false;
            } else if (!keyString.equals(other.keyString))
                return false;
            return true;
        }

 
    
}

    /** Given t a declaration, return a wrapper for it
     */
    public static TypeKey getTypeKey(ITypeBinding t) {
        // The binding's dimension count is part of the cache key even though the constructor
        // leaves d at 0.
        Key k = new Key(t.getKey(),t.getDimensions());
        TypeKey ret = cache.get(k);
        if (ret == null) {
            ret = new TypeKey(t);
            cache.put(k, ret);
        }
        return ret;
    }

    /** Create a TypeKey from a delimited name.
     */
    public static TypeKey getTypeKey(String tkey, int d, String name) {
        Key k = new Key(tkey,d);
        TypeKey ret = cache.get(k);
        if (ret == null) {
            ret = new TypeKey(tkey, d, name);
            cache.put(k, ret);
        }
        return ret;
    }
    
    private TypeKey(ITypeBinding t) {
        // the dimensions are not recorded here, so d stays 0
        t.getDimensions();
        typeString = t.getKey();
        name = t.getQualifiedName();
        // Anonymous and local types have an empty qualified name, so the binding key is shown
        // instead.
        if (name.length() == 0) {
            name = typeString;
        }
    }

    private TypeKey(String key, int d, String name) {
        this.typeString = key;
        this.name = name;
        this.d = d;
    }

    /** Get a type key for the type "t[]"
     */
    public static TypeKey getKeyForArrayOf(TypeKey t) {
        // For example, a key named "Foo" with d 1 gives d 2, which prints as "Foo[][]".
        return getTypeKey(t.typeString, t.d + 1,t.name);  
    }

    /**
     * Keys compare by display string, so two keys with equal names and dimensions compare as 0
     * even when their typeString differs.
     */
    public  int compareTo(Object o) {
         return this.toString().compareTo(o.toString());
    }

    public String toString() {
        String ret = name;
        for(int i = d; i > 0; i--) {
            ret += "[]";
        }
        return ret;
    }

    public String baseTypeToString() {
        return name;
    }
}
