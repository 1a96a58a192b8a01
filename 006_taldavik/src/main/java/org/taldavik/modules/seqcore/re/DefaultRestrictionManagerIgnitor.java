/*
 * Loads the restriction enzyme database once and fills the default manager's collections. run
 * forces the BioJava enzyme manager to initialize, loads the enzyme file named in the resource
 * bundle, and builds one REItem per enzyme. It then calls postInitialization and attaches a
 * preference listener, setting status to 1 only after all of that. taskFinished detaches this
 * object from its task and resets the manager's task field.
 */
package org.taldavik.modules.seqcore.re;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.openide.util.NbBundle;
import org.openide.util.Task;
import org.openide.util.TaskListener;

final class DefaultRestrictionManagerIgnitor implements Runnable, TaskListener {
    
    
    public final void taskFinished(final Task task) {
        // Detaching first means the finished task no longer holds this listener. The manager's
        // field then points at Task.EMPTY.
        task.removeTaskListener(this);
        DefaultRestrictionManager.defaultInstance.ignitorTask = Task.EMPTY;
    }
    
    
    public final void run() {
        // Ignition
        try {
            // This first lookup only forces the enzyme manager to initialize. A failure is logged
            // and run continues.
            RestrictionEnzymeManager.getEnzyme("EcoRI");
        } catch (Exception e) {
            DefaultRestrictionManager.logger.log(Level.SEVERE, "Error in initializing BJ restriction enzymes", e);
        }
        
        final String path = NbBundle.getMessage(DefaultRestrictionManager.class, "LOC_rebase_file");
        final InputStream inStream = DefaultRestrictionManager.class.getResourceAsStream(path);
        // The resource path comes from the bundle key LOC_rebase_file and is resolved relative to
        // DefaultRestrictionManager's class.
        RestrictionEnzymeManager.loadEnzymeFile(inStream, true);
        
        try {
            // A second lookup after loading checks the manager again, logging a failure instead of
            // throwing.
            RestrictionEnzymeManager.getEnzyme("EcoRI");
        } catch (Exception e) {
            DefaultRestrictionManager.logger.log(Level.SEVERE, "Error in restriction enzyme manager", e);
        }
        
        final DefaultRestrictionManager defaultInstance = DefaultRestrictionManager.defaultInstance;
        
        final Set allEnzymes = RestrictionEnzymeManager.getAllEnzymes();
        defaultInstance.allEnzymes = new HashSet(allEnzymes); // intended clone
        
        final Set allItems = defaultInstance.allItems = new HashSet(allEnzymes.size());
        
        DefaultRestrictionManager.restrictionItems = new HashMap();
        
        // Create restriction enzyme items and store for later use
        for (final Iterator it = allEnzymes.iterator(); it.hasNext();) {
            final RestrictionEnzyme arc = (RestrictionEnzyme) it.next();
            final REItem theItem = new REItem(arc);
            // Items are keyed by enzyme name. An enzyme whose name was already seen replaces the
            // earlier map entry, while allItems keeps both items.
            DefaultRestrictionManager.restrictionItems.put(arc.getName(), theItem);
            allItems.add(theItem);
        }
        
        defaultInstance.listItems = new HashSet();
        
        defaultInstance.filteredItems = new HashSet();
        
        defaultInstance.selectedEnzymes = new HashSet();
        
        // postInitialization runs only after the item map and all five sets exist.
        DefaultRestrictionManager.postInitialization(defaultInstance); // start process
        
        defaultInstance.prefListener = new REPreferenceListener();
        // The listener is also kept in a field of the default instance, so it stays reachable
        // while attached.
        SequenceSettings.attachListernerWeakly(defaultInstance.prefListener);
        
        // Set last, so status 1 means every field above has been filled.
        defaultInstance.status = 1;
    }
    
    
}


class REPreferenceListener implements PreferenceChangeListener {
    
    
    public final void preferenceChange(final PreferenceChangeEvent evt) {
        
        // Only the keys resuppliers and rebaseprototypes rerun postInitialization. Any other
        // preference change is ignored.
        if ("resuppliers".equals(evt.getKey()) ||
            "rebaseprototypes".equals(evt.getKey())) {
            DefaultRestrictionManager.postInitialization(DefaultRestrictionManager.defaultInstance);
        }
        
    }
    
}
