package org.mellavio.modules.bistro.services;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mellavio.modules.bistro.activity.ConfigurationBean;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.Utilities;

/**
 * Base Implementation class for a Bean that allows a java bean component
 * to represent a first class Bistro entity.
 * Implementations can also extend wth this class if so desired to conveniently
 * implement a Java Bean thats acts as a BioService.
 * Implementations have few formal requirements please see BioServices
 *
 * <i> One is just required to (0) implement the BioService Interface,
 * (1) use the BioServiceRegistry to make the service available to Bistro,
 * (2) handle the case when the user decides not to go ahead with the service
 * in the pipeline configuration screen (see the execute method return value)
 * (3) Use Loggger to do all the output instead of System.out.println
 *  </i>
 * <br><br>
 * <i> Note: If you do extend this please make sure that you do not have 
 * any properties that Bistro can default configure but that aren't officially
 * being updated by the pipeline. If you create and show such properties they 
 * will appear to the user in the configuration dialog, but their values would 
 * not be set correctly</i>
 *
 */
public abstract class AbstractBioService implements BioService {
    /**
     * Allows simple and default implementation of the BioService.
     * Wraps any service as a Bistro first class object
     */

    private final List<ChangeListener> listeners = 
               Collections.synchronizedList(new ArrayList<ChangeListener>());

    /**
     * Empty defaults keep getName and getDescription non-null until setters run.
     */
    private String description = "";
    private String name = "";

    private Sheet sheet;
    private List<ConfigurationBean> beanList;

    /**
     * Every subclass instance registers itself during construction, before subclass fields are
     * set, so the registry sees it before getID can rely on subclass state.
     */
    public AbstractBioService() {
        BioServiceRegistry registry = (BioServiceRegistry) (Lookup.getDefault()).lookup(BioServiceRegistry.class);
        registry.register(this);
    }

    /**
     * Intended to be overridden by subclasses
     * 
     */
    public String getIconBase() {
        return "org/mellavio/modules/bistro/resources/bioservice.png";
    }

    /**
     * Set the human friendly name for the activity
     * @param newName
     */
    public void setName(String newName) {
        // Null names are rejected; getDescription falls back to the name.
        if (newName == null) {
            throw new IllegalArgumentException("Name was null");
        }
        this.name = newName;
    }

    /**
     * return the nicename for the Activity
     * @return String nice name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the internal human-readable description of the activity.
     * @param newDescription
     */
    public void setDescription(String newDescription) {
        description = newDescription;
    }

    /**
     * Geta the human-readable description of the activity.
     * @return human readable description can be used as tooltip
     */
    public String getDescription() {
        // A null description, which setDescription accepts, falls back to the name.
        if (description == null) {
            return getName();
        } else {
            return description;
        }
    }

    /**
     * Add a ChangeListener. 
     * This ChangeListener will be notified of any ConfigurationBeans
     * changes.
     * @param listener
     */
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

     /**
     * Remove a ChangeListener from the listener list.
     * This ChangeListener will no longer be notified of any ConfigurationBeans
     * changes.
     * @param listener
     */
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Call this method when you need to notify listeners of a change
     * in any Configuration Bean associated with the Service
     */
    protected void notifyChange() {
        // Iterating a synchronized list without holding its lock can throw
        // ConcurrentModificationException if listeners change during notification.
        for (ChangeListener listener : listeners) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Adds a Confifguration Bean as a property to the service
     * @param bean
     */
    protected void addConfigurationBean(ConfigurationBean bean) {
        if (beanList == null) {
            beanList = new ArrayList<ConfigurationBean>();
        }
        beanList.add(bean);

        // Introspection needs a public class or one with an explicit BeanInfo, so walk up
        // superclasses until one qualifies, stopping at Object.
        Class clazz = bean.getClass();
        BeanInfo beanInfo = null;
        while (!Modifier.isPublic(clazz.getModifiers())
                && !hasExplicitBeanInfo(clazz)) {
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                clazz = Object.class;
            }
        }
        // Introspection failures are swallowed: the bean stays in beanList but contributes no
        // properties.
        try {
            beanInfo = Utilities.getBeanInfo(clazz);
            addProperties(bean, beanInfo);
        } catch (IntrospectionException ignore) {
        }
    }

    /**
     * return the properties
     * @return Sheet.Sets[] that was computed
     */
    public Node.PropertySet[] getPropertySets() {
        Sheet s = getSheet();
        return s.toArray();
    }

    /**
     * Creates the internal Sheet. This method is used lazily when
     * needed. Default implementation returns plain <code>Sheet</code> 
     * instance, but subclasses
     * can override this method to provide more specialized instance.
     *
     * @return new instance of the <code>Sheet</code>
     */
    protected Sheet createSheet() {
        // Subclasses may override to start from a prepared sheet.
        return new Sheet();
    }

    /**
     * Obtains current <code>Sheet</code>. It lazily uses {@link #createSheet}
     * method to obtain initial set of data
     * @return the sheet representing the service
     */
    @SuppressWarnings("NestedAssignment")
    protected final synchronized Sheet getSheet() {
        // Synchronized lazy creation, so concurrent callers share one sheet.
        if (sheet != null) {
            return sheet;
        }

        sheet = createSheet();
        return sheet;

    }

    /**
     * check for bean info
     * @param clazz
     * @return if the beaninfo was in the class folder
     */
    private boolean hasExplicitBeanInfo(Class<?> clazz) {
        // Looks for a BeanInfo class on the Introspector's search path
        String className = clazz.getName();
        // Keeps only the simple name; for a.b.Foo the probe is <searchPath>.FooBeanInfo.
        int indx = className.lastIndexOf('.');
        className = className.substring(indx + 1);
        String[] paths = Introspector.getBeanInfoSearchPath();
        for (int i = 0; i < paths.length; i++) {
            String s = paths[i] + '.' + className + "BeanInfo"; //NOI18N
            try {
                Class.forName(s);
                return true;
            } catch (ClassNotFoundException ignore) {
            }
        }
        return false;
    }

    /**
     * add the properties to the sheet
     * @param bean
     * @param info
     */
    protected void addProperties(ConfigurationBean bean, BeanInfo info) {
        BeanNode.Descriptor d = BeanNode.computeProperties(bean, info);

        Sheet sets = getSheet();

        // Create "Properties" set
        Sheet.Set pset = Sheet.createPropertiesSet();
        // Sets are keyed by bean name, so two beans with the same name overwrite each other's set.
        pset.setName(bean.getName());
        pset.setDisplayName(bean.getName() + " - " + //NOI18N
                "properties");
        pset.put(d.property);
        sets.put(pset);

        // Create "Expert" set
        if (d.expert.length != 0) {
            // only if expert properties exist
            Sheet.Set eset = Sheet.createExpertSet();
            eset.setName(bean.getName() + " - " + //NOI18N
                    "expert");
            eset.setDisplayName(bean.getName() + " - " + //NOI18N
                    "expert");
            eset.put(d.expert);
            sets.put(eset);
        }
    }
}
