package org.valnetra.modules.startip.plaf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import org.valnetra.modules.startip.plaf.basic.BasicLookAndFeelAddons;

/**
 * Holds the current addon and the contributed ComponentAddons, which put their UI class names
 * into the UIManager defaults.
 */
public class LookAndFeelAddons {

    /**
     * Every new addon replays these in initialize, so contributions survive setAddon.
     */
    private static final List<ComponentAddon> contributedComponents = new ArrayList<ComponentAddon>();
    /**
     * Null until setAddon or getAddon; guarded by the class lock.
     */
    private static LookAndFeelAddons currentAddon;

    public LookAndFeelAddons() {}

    /**
     * Replaces the current addon by a new instance of the given class.
     */
    public static synchronized void setAddon(String className)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // This module's loader, since the context loader may not see the module's classes.
        Class<?> cls = Class.forName(className, true, LookAndFeelAddons.class.getClassLoader());
        LookAndFeelAddons addon;
        try {
            // Needs an accessible no-arg constructor. Its absence, or an exception from it,
            // becomes an InstantiationException carrying the cause.
            addon = (LookAndFeelAddons) cls.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InvocationTargetException ex) {
            InstantiationException ie = new InstantiationException(className);
            ie.initCause(ex);
            throw ie;
        }
        // The old addon's contributions are uninitialized before the new addon initializes them.
        if (currentAddon != null) {
            currentAddon.uninitialize();
        }
        addon.initialize();
        currentAddon = addon;
    }

    public static synchronized LookAndFeelAddons getAddon() {
        if (currentAddon == null) {
            currentAddon = new BasicLookAndFeelAddons();
            currentAddon.initialize();
        }
        return currentAddon;
    }

    /**
     * Adds a component addon and lets it register its defaults with the current addon.
     */
    public static synchronized void contribute(ComponentAddon component) {
        // Ensures an addon first. Creating one here runs initialize over the list before this
        // component joins it, so the component is initialized only once.
        LookAndFeelAddons addon = getAddon();
        contributedComponents.add(component);
        component.initialize(addon);
    }

    public void initialize() {
        for (ComponentAddon component : contributedComponents) {
            component.initialize(this);
        }
    }

    public void uninitialize() {
        for (ComponentAddon component : contributedComponents) {
            component.uninitialize(this);
        }
    }

    /**
     * Puts each key/value pair into the UIManager defaults.
     */
    public void loadDefaults(Object[] keysAndValues) {
        // A trailing key without a value is ignored: with 3 entries only the pair at 0/1 is
        // loaded.
        for (int i = 0; i < keysAndValues.length - 1; i += 2) {
            UIManager.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /**
     * Creates the UI named by the UIManager default for the component's UI class id, through the
     * static createUI(JComponent) of that class.
     */
    public static ComponentUI getUI(JComponent component, Class<?> expected) {
        String uiClassID = component.getUIClassID();
        Object value = UIManager.get(uiClassID);
        // The default may be a Class or a class name; any other type throws ClassCastException.
        String className = value instanceof Class ? ((Class<?>) value).getName() : (String) value;
        if (className == null) {
            throw new IllegalStateException("No UI class for " + uiClassID);
        }
        try {
            Class<?> uiClass = Class.forName(className, true, LookAndFeelAddons.class.getClassLoader());
            Method createUI = uiClass.getMethod("createUI", JComponent.class);
            // Null target because createUI must be a public static method taking a JComponent.
            Object ui = createUI.invoke(null, component);
            if (!expected.isInstance(ui)) {
                throw new IllegalStateException(className + " is not a " + expected.getName());
            }
            return (ComponentUI) ui;
        } catch (ReflectiveOperationException ex) {
            // Exceptions thrown inside createUI arrive here as InvocationTargetException and are
            // wrapped too.
            throw new IllegalStateException("Cannot create UI " + className, ex);
        }
    }
}
