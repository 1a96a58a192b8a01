/*
 * A property-sheet editor for a RichIdentifier that keeps the value split into namespace, name,
 * accession and version fields. The custom editor panel changes these fields one at a time through
 * the setters, which raise a dirty flag; getValue and getAsText rebuild the identifier only when
 * that flag is set. setValue replaces all fields at once and notifies listeners. attachEnv records
 * the environment and whether the property may be written.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.FeatureDescriptor;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojavax.Namespace;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNamespace;
import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.nodes.Node;

/**
 * A property editor for RichIdentifierS.
 */
public class RichIdentifierEditor implements ExPropertyEditor {

    private PropertyChangeSupport changeSupport;
    private boolean writable = true;
    private RichIdentifier identifier;
    private String space = "";
    private String name = "";
    private String accession = "";
    private int version = 0;
    /**
     * True when a setter has changed a field since the identifier was last built or set;
     * buildIdentifier and setValue both clear it.
     */
    private boolean dirty = false;
    private PropertyEnv env;

    public RichIdentifierEditor() {
        changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Returns the cached identifier, which may be null, when nothing has changed. Otherwise it
     * gets a namespace for the space text from the shared object factory, builds a new identifier,
     * and copies description and identifier over from the previous one so those are kept.
     */
    private RichIdentifier buildIdentifier() {
        if (!this.dirty) {
            return this.identifier;
        }
        Namespace sp = (Namespace) RichObjectFactory.getObject(SimpleNamespace.class,new Object[] { space });
        RichIdentifier id = RichIdentifier.create(sp, name, accession, version);
        if (this.identifier != null) {
            id.setDescription(this.identifier.getDescription());
            id.setIdentifier(this.identifier.getIdentifier());
        }
        this.identifier = id;
        this.dirty = false;
        return this.identifier;
    }

    public Object getValue() {
        return buildIdentifier();
    }

    public void setValue(Object obj) {
        RichIdentifier it = (RichIdentifier) obj;
        this.identifier = it;
        // A null value resets the fields to empty strings and version 0.
        this.space = it == null ? "" : it.getNamespace().getName();
        this.name = it == null ? "" : it.getName();
        this.accession = it == null ? "" : it.getAccession();
        this.version = it == null ? 0 : it.getVersion();
        this.dirty = false;
        // The event is still delivered with both values null, because PropertyChangeSupport
        // suppresses an event only when its old and new values are non-null and equal.
        changeSupport.firePropertyChange("", null, null);
    }

    public String getAsText() {
        if (buildIdentifier() == null) {
            return "";
        } else {
            // This second call returns the cached result, because the first call cleared the dirty
            // flag.
            return buildIdentifier().toString();
        }
    }

    public void setAsText(String str) throws IllegalArgumentException {
        RichIdentifier id = RichIdentifier.createFromString(str);
        setValue(id);
    }

    public void setSpace(String space) {
        // A change counts only when the new text differs, so sending the same value again on every
        // key release triggers no rebuild.
        if (!space.equals(this.space)) {
            this.space = space;
            this.dirty = true;
        }
    }

    public void setName(String name) {
        if (!name.equals(this.name)) {
            this.name = name;
            this.dirty = true;
        }
    }

    public void setAccession(String acc) {
        if (!acc.equals(this.accession)) {
            this.accession = acc;
            this.dirty = true;
        }
    }

    public void setVersion(int version) {
        if (version != this.version) {
            this.version = version;
            this.dirty = true;
        }
    }

    public boolean isPaintable() {
        return false;
    }

    public void paintValue(Graphics gfx, Rectangle box) {
    }

    public String getJavaInitializationString() {
        if (identifier == null) {
            return "null";
        }
        StringBuffer buff = new StringBuffer("RichIdentifier.createFromString(\"");
        buff.append(getAsText());
        buff.append("\")");
        return buff.toString();
    }

    public String[] getTags() {
        return null;
    }

    /**
     * The panel registers itself with env, so attachEnv has to have been called before this.
     */
    public Component getCustomEditor() {
        return new RichIdentifierCustomEditor(this,env);
    }

    public boolean supportsCustomEditor() {
        if (!writable) {
            return false;
        } else {
            return true;
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Writability comes from the node property's canWrite, or from a bean descriptor having a
     * write method; any other descriptor is treated as writable.
     */
    public void attachEnv(PropertyEnv env) {
        this.env = env;
        FeatureDescriptor desc = env.getFeatureDescriptor();
        if (desc instanceof Node.Property) {
            this.writable = ((Node.Property) desc).canWrite();
        } else if (desc instanceof PropertyDescriptor) {
            this.writable = ((PropertyDescriptor) desc).getWriteMethod() != null;
        } else {
            this.writable = true;
        }
    }
}
