package org.mellavio.modules.biocore.sequences;

import java.io.Serializable;

/**
 * The simplest identifier of a sequence: just a name. RichIdentifier adds the
 * namespace, accession, version, description and identifier.
 *
 * <p>The raw Comparable is on purpose: RichIdentifier overrides
 * compareTo(Object).
 */
public class Identifier implements Comparable, Cloneable, Serializable {

    static final long serialVersionUID = 1L;

    /** The name; it may be null. Restored by default serialization. */
    private String name;

    protected Identifier(String name) {
        this.name = name;
    }

    /** Creates a plain identifier with the given name. */
    public static Identifier create(String name) {
        return new Identifier(name);
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /** Orders by name, a null name first. */
    @Override
    public int compareTo(Object o) {
        String other = ((Identifier) o).getName();
        // Null names sort before all others, and two null names compare equal, as in equals.
        if (name == null) return other == null ? 0 : -1;
        if (other == null) return 1;
        return name.compareTo(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Identifier)) return false;
        String other = ((Identifier) o).getName();
        // instanceof lets a subclass equal a plain Identifier of the same name. Only the name is
        // compared here.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal names give equal hashes, and a null name gives 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // Returns null when the name is null.
        return name;
    }

    @Override
    public Object clone() {
        // Always a plain Identifier, whatever the runtime class, built without super.clone.
        return new Identifier(name);
    }
}
