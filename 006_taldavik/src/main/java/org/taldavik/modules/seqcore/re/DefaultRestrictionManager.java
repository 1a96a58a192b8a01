/*
 * Keeps one shared catalogue of restriction enzymes, lets callers narrow it through boolean filter
 * properties, and writes enzyme lists to files under the user's home folder. getDefault creates
 * the single instance and posts the Ignitor task in the background. Each public query first calls
 * awaitStatus, which blocks until that task ends and yields an empty set or null unless status is
 * STATUS_OK. setREProperty stores a filter value, marks the filters dirty and notifies listeners,
 * and getSelectedRestrictionEnzymes then rebuilds filteredItems and selectedEnzymes lazily under
 * the lock object. postInitialization runs on the Swing event thread, reassigns each enzyme's
 * prototype from a bundled list and from supplier priority, resets the prototype cache and fires
 * SUPPLIERS_LIST.
 */
package org.taldavik.modules.seqcore.re;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;

import org.biojava.bio.BioException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;

/**
 * Singleton to hold data about restriction sites.
 */
public class DefaultRestrictionManager implements RestrictionEnzymeProvider {
    
    static final Logger logger = Logger.getLogger(DefaultRestrictionManager.class.getName());
    
    /**
     * Created lazily in getDefault. It is guarded by the class monitor, because getDefault and
     * getRestrictionNuclease are static synchronized.
     */
    static DefaultRestrictionManager defaultInstance = null;
    
    /**
     * Set to STATUS_PENDING in getDefault, set to STATUS_PENDING again at the start of a
     * postInitialization run, and set to STATUS_OK at the end of that run. awaitStatus returns it
     * after waiting.
     */
    int status = STATUS_NOT;
    // Task running the Ignitor
    Task ignitorTask;
    
    // HashMap containing all restrictionseonzymes registered in taldavik
    static Map<String, REItem> restrictionItems;

    // Tells whether selectedEnzymes array is up-to-date
    private boolean selectedStale = true;
    
    /**
     * Assigned by attachListListener. Each call there replaces it with a new ListChangeListener.
     */
    private ListChangeListener listListener;    

    /**
     * These values are compared by every query. Anything other than STATUS_OK after waiting makes
     * the query return an empty set or null.
     */
    public static final int STATUS_NOT = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_PENDING = 2;
    
    // Set of all available enzymes
    Set<RestrictionEnzyme> allEnzymes;
    // Set containing all selected enzymes
    Set<RestrictionEnzyme> selectedEnzymes;
    // Set containing all registered Containers
    Set<REItem> allItems; 
    // Set containing items of selected list
    Set<REItem> listItems;
    // Set containing all filtered items
    Set<REItem> filteredItems;
    
    //Used to cache all filters when filters have been changed
    private boolean filterDirty = true;
    /**
     * Guards filterDirty, selectedStale, listItems and filteredItems across
     * getSelectedRestrictionEnzymes, getFilteredItems and ListChangeListener.
     * getSelectedRestrictionEnzymes takes the instance monitor first and then this lock, and
     * getFilteredItems re-enters both.
     */
    private final Object lock = new Object();
    
    // The next 2 Sets are lazy. They are rebuilt while prototypesLoaded is false.
    private Set<REItem> prototypeItems;
    // Set containing all prototype enzymes.
    private Set<RestrictionEnzyme> prototypeEnzymes;
    // If prototypes are fully loaded.
    private boolean prototypesLoaded = false;
    
    // The PropertyChangeSuppot to provide listeners for PropteryChange
    private PropertyChangeSupport changeSupport =  new PropertyChangeSupport(this);
    
    // Map that holds the properties for the RestrictionManager
    private Map<String, Object> properties;
    
    // PropertyChange Keys
    public static final String SELECTED_SET="selected-set"; //NOI18N
    /**
     * Each filter key holds a Boolean. getProperties starts all of them as false except
     * FILTER_NOISOSCHIZOMER, which starts as true, so by default isoschizomers are collapsed to
     * one item per prototype.
     */
    public static final String FILTER_BLUNT="filter-blunt"; //NOI18N
    public static final String FILTER_5PROTRUDING="filter-5protruding"; //NOI18N
    public static final String FILTER_3PROTRUDING="filter-3protruding"; //NOI18N
    public static final String FILTER_NOISOSCHIZOMER="filter-isoschizomers"; //NOI18N
    public static final String FILTER_PALINDROME="filter-palindromes"; //NOI18N
    public static final String FILTER_NOPALINDROME ="filter-nopalindromes"; //NOI18N
    /**
     * This key is never stored in properties. postInitialization fires it with null old and new
     * values, and PropertyChangeSupport still delivers an event when both values are null.
     */
    public static final String SUPPLIERS_LIST ="supplier_list"; //NOI18N

    /**
     * Maps a one-letter supplier code, stored as a String, to a display name. It is built on the
     * first getSupplierName call.
     */
    private Map<String, String> supplierNames;

    PreferenceChangeListener prefListener;
    
    /**
     * Get default instance of the Singleton.
     * Will start the Ignitor if it is not started already
     */
    public synchronized static DefaultRestrictionManager getDefault() {
        // The check and the creation run under the class monitor, so concurrent first callers
        // share one instance and one Ignitor task.
        if (defaultInstance == null) {
            defaultInstance = new DefaultRestrictionManager();
            // Marked pending before the task is posted, so status never reads STATUS_NOT on a
            // published instance.
            defaultInstance.status = STATUS_PENDING;
            // The same Ignitor object is used as the Runnable and as the Task listener, so it is
            // told when its own run has finished.
            Runnable run = new DefaultRestrictionManagerIgnitor();
            defaultInstance.ignitorTask = new Task(run);
            defaultInstance.ignitorTask.addTaskListener((DefaultRestrictionManagerIgnitor) run);
            // The task is posted asynchronously and getDefault returns at once. Callers block
            // later, in awaitStatus.
            RequestProcessor.getDefault().post(defaultInstance.ignitorTask);
        }
        return defaultInstance;
    }

    /**
     * Looks up the character as a one-character String and returns null for codes not in the
     * table. Keys are upper case, so 'n' finds nothing while 'N' does.
     */
    public String getSupplierName(char ch) {
        if (supplierNames == null) {
            supplierNames = new HashMap<String, String> ();
            supplierNames.put("B", "Life Technologies"); //NOI18N
            supplierNames.put("C", "Minotech Biotechnology"); //NOI18N
            supplierNames.put("E", "Agilent Technologies"); //NOI18N
            supplierNames.put("I", "SibEnzyme Ltd."); //NOI18N
            supplierNames.put("J", "Nippon Gene Co., Ltd."); //NOI18N
            supplierNames.put("K", "Takara Bio Inc."); //NOI18N
            supplierNames.put("M", "Roche Applied Science"); //NOI18N
            supplierNames.put("N", "New England Biolabs"); //NOI18N
            supplierNames.put("O", "Toyobo Biochemicals"); //NOI18N
            supplierNames.put("Q", "Molecular Biology Resources - CHIMERx"); //NOI18N
            supplierNames.put("R", "Promega Corporation"); //NOI18N
            supplierNames.put("S", "Sigma Chemical Corporation"); //NOI18N
            supplierNames.put("V", "Vivantis Technologies"); //NOI18N
            supplierNames.put("X", "EURx Ltd."); //NOI18N
            supplierNames.put("Y", "SinaClon BioScience Co."); //NOI18N
        }
        String str;
        str = supplierNames.get(String.valueOf(ch));

        return str;
    }
    
    /**
     * Collects the enzyme and its isoschizomers, then returns the first one whose supplier string
     * contains the letter, or null. For example, if an isoschizomer B has suppliers "NR" and the
     * letter is 'R', B is returned. Iteration is over a HashSet, so when several candidates match,
     * which one is returned is not fixed.
     */
    private static RestrictionEnzyme findEnzymeBySupplier(RestrictionEnzyme re, char supplier) {
        // returns an isoschizomer or the enzymes itself, if located by this supplier
        Set<RestrictionEnzyme> isoschizomers = RestrictionEnzymeManager.getIsoschizomers(re.getName());
        // The enzyme is added to a copy, which leaves the set obtained from
        // RestrictionEnzymeManager untouched.
        Set<RestrictionEnzyme> candidates = new HashSet<RestrictionEnzyme>(isoschizomers);
        candidates.add(re);
        for (RestrictionEnzyme candidate : candidates) {
            String suppliers = RestrictionEnzymeManager.getSuppliers(candidate);
            if (suppliers.indexOf(supplier) != -1)
                return candidate;
        }
        
        return null;
    }
    
    /**
     * Private constructor
     */
    private DefaultRestrictionManager() {
    }
    
    /**
     * Await the status of the Manager.
     * If the Ignitor is not yet finished, the thread running this will haver to wait. 
     */    
    private int awaitStatus() {
        // ignitorTask is null only on an instance that did not come through getDefault, because
        // getDefault sets the field before it releases the class monitor.
        if (ignitorTask == null) {
            throw new RuntimeException("Error request in restriction enzyme manager");
        } else if (ignitorTask != Task.EMPTY){
            // This waits only for ignitorTask. It does not wait for a postInitialization run
            // queued on the event thread, so while such a run has set STATUS_PENDING, callers get
            // the empty or null result.
            ignitorTask.waitFinished();
        }
        return status;
    }

    /**
     * Add a PropertyChangeListener that listens to all changes.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }    
    
    /**
     * Add a PropertyChangeListener that listens to changes of a specific property
     */
    public synchronized void addPropertyChangeListener(String property, PropertyChangeListener l) {
        // A listener registered here receives only events whose name matches, for example
        // FILTER_BLUNT.
        changeSupport.addPropertyChangeListener(property, l);
    }   
    
    /** 
     * Remove Listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
    
    /**
     * Set a propteries for the Restrictionmanger. This will fire propertuychangeevebt to all listeners.
     */
    public synchronized void setREProperty(String key, Object newValue) {
        
        // Nothing is stored or fired when the value does not change. Setting FILTER_BLUNT to FALSE
        // while it is already FALSE leaves filterDirty and the cached selection as they are.
        Object oldValue = getREProperty(key);
        if ((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))) {
            return;
        }
        if (newValue != null) {
            getProperties().put(key,newValue);
        } else {
            // A null value removes the key, so getREProperty returns null for it afterwards.
            getProperties().remove(key);
        }
        // Firing also marks the filters dirty, so the next selection query filters again.
        fireREPropertyChange(key,oldValue,newValue);
    }
    
    /**
     * Only setREProperty and getREProperty call this, and both hold the instance monitor, so the
     * lazy creation does not race.
     */
    private Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<String, Object>();
            // FALSE makes getFilteredItems start from all prototype items rather than from the
            // items of the selected list.
            properties.put(SELECTED_SET,Boolean.FALSE);
            properties.put(FILTER_BLUNT,Boolean.FALSE);
            properties.put(FILTER_5PROTRUDING,Boolean.FALSE);
            properties.put(FILTER_3PROTRUDING,Boolean.FALSE);
            properties.put(FILTER_NOISOSCHIZOMER,Boolean.TRUE);
            properties.put(FILTER_PALINDROME,Boolean.FALSE);
            properties.put(FILTER_NOPALINDROME,Boolean.FALSE);
        }
        return properties;
    }  
    
    /**
     * Get a property set by setREProperty(). Null if the value was remove()ed
     */
    public synchronized Object getREProperty(String key) {
        return getProperties().get(key);
    }
    
    /** 
     * Fire small amount on info when a property changes. 
     */
    private void fireREPropertyChange(String propertyName,  Object oldValue, Object newValue ) {
        // filterDirty is set before listeners are notified. A listener that queries the selection
        // inside the event sees the new filters.
        // Just notifie the filter dirty here
        filterDirty = true;
        // When called from setREProperty, this runs while the instance monitor is held, so
        // listeners are notified synchronized on the manager.
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    /**
     * Get set containing all selected Restriction Enzymes based on the selection criteria as defined by setting properties of this manager.
     */
    @Override
    public Set<RestrictionEnzyme> getSelectedRestrictionEnzymes() {
        // The manager is not ready, so an immutable empty set is returned.
        if (awaitStatus() != STATUS_OK) return Collections.emptySet();

        Set<RestrictionEnzyme> selecteds;
            
        synchronized (this) {
        // The monitors are taken in the order this, then lock. getFilteredItems re-enters lock and
        // calls the synchronized getREProperty, and both succeed because the monitors are
        // reentrant.
        synchronized (lock) {
            // A rebuild follows when either flag is set. getFilteredItems clears filterDirty and
            // sets selectedStale, and the rebuild clears selectedStale, so both stay false until
            // the next property change or list change.
            if (selectedStale || filterDirty) {
                Set<REItem> items = getFilteredItems();
                // The cached set is cleared and refilled in place rather than replaced.
                selectedEnzymes.clear();
                for (REItem item : items) {
                    RestrictionEnzyme re = item.getRE();
                    selectedEnzymes.add(re);
                }
                selectedStale = false;
            }
            // A copy is returned, so later rebuilds never change what a caller holds and callers
            // cannot alter the cache.
            selecteds = new HashSet<RestrictionEnzyme>(selectedEnzymes);
        }
        }

        return selecteds;
    }
    
    /** 
     * Get Set of all available restrictionenzymes
     */
    @Override
    public Set<RestrictionEnzyme> getAllRestrictionEnzymes() {
        if (awaitStatus() != STATUS_OK) return Collections.emptySet();
        
        // The field itself is returned, not a copy.
        return allEnzymes;
    }

    /** 
     * Get Set of all available restrictionenzymes without isoschizomers
     */
    public Set<RestrictionEnzyme> getAllRestrictionEnzymesWithoutIsoschizomers() {
        // Called for its side effect: getPrototypeItems fills prototypeEnzymes when the prototype
        // cache is stale.
        getPrototypeItemsView();
        return Collections.unmodifiableSet(prototypeEnzymes);
    }
    
    /**
     * Joins isoschizomer names with single spaces. Two isoschizomers A and B give "A B", and none
     * give "". The order follows the library set's iteration.
     */
    public String getIsoschizomersAsString(RestrictionEnzyme re) {
        Set<RestrictionEnzyme> isoschizomers = RestrictionEnzymeManager.getIsoschizomers(re.getName());
        StringBuilder is = new StringBuilder();
        for (Iterator<RestrictionEnzyme> it = isoschizomers.iterator(); it.hasNext();) {
            is.append(it.next().getName());
            if (it.hasNext()) is.append(' ');
        }
        return is.toString();
    }
    
    /** 
     * Get Restriction enzxme 
     */    
    @Override
    public RestrictionEnzyme getEnzyme(String name) {
        if (awaitStatus() != STATUS_OK) return null;

        try {
            // The library signals an unknown name with IllegalArgumentException. The catch shows
            // the MES_renotfound message and the name in the status bar and returns null instead
            // of throwing.
            return RestrictionEnzymeManager.getEnzyme(name);
        } catch (IllegalArgumentException ex) {
            String msg = NbBundle.getMessage(DefaultRestrictionManager.class, "MES_renotfound") + ": " + name;
            StatusDisplayer.getDefault().setStatusText(msg);
            return null;
        }
    }
        
    /**
     * Get the REItem associated with a specific RestrictionEnzyme.
     * Null if the RestrictionEnzyme is not known to taldavik
     */
    public synchronized static REItem getRestrictionNuclease(String name) {

        DefaultRestrictionManager sm;
        sm = DefaultRestrictionManager.getDefault();
        // This method holds the class monitor while waiting here, so other getDefault callers
        // block until the Ignitor finishes.
        if (sm.awaitStatus() != STATUS_OK) return null;
        
        // An unknown name is logged at SEVERE and gives null.
        if (!restrictionItems.containsKey(name)) {
            logger.log(Level.SEVERE, "restriction enzyme {0} not found", name); //NOI18N
            return null;
        }
        return restrictionItems.get(name);
    }
    
    /**
     * Get Set of prototype REItems.
     */
    private synchronized Set<REItem> getPrototypeItems() {
        // The cache is rebuilt whenever prototypesLoaded is false. postInitialization clears that
        // flag after reassigning prototypes, so the next call sees the new assignment.
        if (!prototypesLoaded) {
            prototypeItems = new HashSet<REItem>();
            prototypeEnzymes = new HashSet<RestrictionEnzyme>();

            for (RestrictionEnzyme e : allEnzymes) {
                // postInitialization gives each enzyme in allEnzymes a prototype before it sets
                // STATUS_OK, so this assertion relies on that order.
                assert e.getPrototype() != null;
                // Only enzymes reporting isPrototype enter both sets. prototypeItems holds their
                // REItem taken from restrictionItems.
                if (e.isPrototype()) {
                    prototypeItems.add(getRestrictionNuclease(e.getName()));
                    prototypeEnzymes.add(e);
                }
            }
            prototypesLoaded = true;
        }
        return prototypeItems;
    }
    
    /**
     * Get Set of all REItems that are filtered and selected.
     */
    private Set<REItem> getFilteredItems() {
        if (awaitStatus() != STATUS_OK) return Collections.emptySet();
        // Unboxed below. getProperties defaults it to FALSE.
        Boolean sel = (Boolean) getREProperty(SELECTED_SET);
        /* 
         * May be an issue, we need not to change list items
         * better we should clone and use them
         * Perhaps a good point to add locks?
         */
        Set<REItem> items;
        if (sel) {
            // A copy is taken so the isoschizomer collapse below never touches listItems itself.
            items = new HashSet<REItem>(this.listItems);
        } else {
            // This is an unmodifiable view. The collapse below builds a new set instead of
            // removing from it.
            items = getPrototypeItemsView();
        }
        
        synchronized (lock) {
            // Changing SELECTED_SET also goes through setREProperty and sets filterDirty, so
            // switching between list items and prototype items always refilters.
            if (filterDirty) {
                filterDirty = false;
                // Tells getSelectedRestrictionEnzymes to copy this new result into
                // selectedEnzymes.
                selectedStale = true;
                boolean cutsBlunt = (Boolean)getREProperty(FILTER_BLUNT);
                boolean cuts5Prime = (Boolean)getREProperty(FILTER_5PROTRUDING);
                boolean cuts3Prime = (Boolean)getREProperty(FILTER_3PROTRUDING);
                boolean isoSchizomers = (Boolean)getREProperty(FILTER_NOISOSCHIZOMER);
                boolean isPalindrome= (Boolean)getREProperty(FILTER_PALINDROME);
                boolean isNotPalindrome = (Boolean)getREProperty(FILTER_NOPALINDROME);

                // Keeps one item per prototype. Take prototype A and its isoschizomer B. If B is
                // seen first, proto maps A to B, and when A arrives the identity test replaces the
                // entry with A. If A comes first, B is ignored. The result holds the prototype's
                // own item when present, otherwise whichever isoschizomer came first in set order.
                if (isoSchizomers) {
                    Map<REItem, REItem> proto = new HashMap<REItem, REItem>();
                    for (REItem item : items) {
                        RestrictionEnzyme re = item.getRE().getPrototype();
                        // The prototype's REItem is found by name, and the identity test below
                        // relies on restrictionItems returning the same object for that name each
                        // time.
                        REItem pitem = getRestrictionNuclease(re.getName());
                        if (!proto.containsKey(pitem)) {
                            proto.put(pitem, item);
                        } else if (item == pitem) {
                            // Prefer to put prototypes at first place
                            proto.put(pitem, pitem);
                        }
                    }
                    items = new HashSet<REItem>(proto.values());
                }
                // The size of items is only the initial capacity.
                filteredItems = new HashSet<REItem>(items.size());

                // Enabled filters combine with AND. For example, enabling blunt and 5' protruding
                // together leaves nothing from single-cut enzymes, because their downstream end
                // type cannot be both 2 and 0.
                for (REItem item : items) {
                    /* blunt end */
                    if (cutsBlunt) {
                        // For cut type 0 only the downstream end type is checked. For any other
                        // cut type both the upstream and the downstream end types must equal 2.
                        if (item.getRE().getCutType() == 0) {
                            if (item.getRE().getDownstreamEndType() != 2) continue;
                        } else {
                            int end3Type = item.getRE().getDownstreamEndType();
                            int end5Type;
                            try {
                                // The upstream end type can throw BioException. The item is then
                                // logged and dropped, but only while this filter is enabled.
                                end5Type = item.getRE().getUpstreamEndType();
                            } catch (BioException ex) {
                                logger.severe("Error in RE cuttype");
                                continue;
                            }
                            if (end3Type != 2 || end5Type != 2) continue;
                        }
                    }

                    /* 5' protruding end */
                    if (cuts5Prime) {
                        if (item.getRE().getCutType() == 0) {
                            // The same test as the blunt filter, with end type 0.
                            if (item.getRE().getDownstreamEndType() != 0) continue;
                        } else {
                            int end3Type = item.getRE().getDownstreamEndType();
                            int end5Type;
                            try {
                                end5Type = item.getRE().getUpstreamEndType();
                            } catch (BioException ex) {
                                logger.severe("Error in RE cuttype");
                                continue;
                            }
                            if (end3Type != 0 || end5Type != 0)
                                continue;
                        }
                    }

                    /* 3' protruding end */
                    if (cuts3Prime) {
                        if (item.getRE().getCutType() == 0) {
                            // The same test again, with end type 1.
                            if (item.getRE().getDownstreamEndType() != 1) continue;
                        } else {
                            int end3Type = item.getRE().getDownstreamEndType();
                            int end5Type;
                            try {
                                end5Type = item.getRE().getUpstreamEndType();
                            } catch (BioException ex) {
                                logger.severe("Error in RE cuttype");
                                continue;
                            }
                            if (end3Type != 1 || end5Type != 1) continue;
                        }
                    }

                    /* palindrome */
                    if (isPalindrome && !item.getRE().isPalindromic())
                        continue;

                    /* not palindrome */
                    if (isNotPalindrome && item.getRE().isPalindromic())
                        continue;

                    // The item passed every filter that is enabled.
                    filteredItems.add(item);
                }

            } else {
                // When the filters are clean, the cached set is returned read-only. After a
                // rebuild, the line below returns the mutable set itself, which
                // getSelectedRestrictionEnzymes only reads.
                return Collections.unmodifiableSet(filteredItems);
            }
            return filteredItems;
        }
    }

    
    /**
     * Get set containing all the REcontainers
     */
    final Set<REContainer> getAllContainers() {
        if (awaitStatus() != STATUS_OK) return Collections.emptySet();
        
        // Copying a Set of REItem into a Set of REContainer compiles only because REItem is an
        // REContainer.
        return new HashSet<REContainer>(allItems);
    }
    
    /**
     * Get the set View of prototype nucleases.
     */
    private Set<REItem> getPrototypeItemsView() {
        if (awaitStatus() != STATUS_OK) return Collections.emptySet();
         return Collections.unmodifiableSet(this.getPrototypeItems());
    }

    /**
     * Registers a new listener on the given list, so later "list" events from it replace
     * listItems.
     */
    final void attachListListener(REList list) {
        this.listListener = new ListChangeListener();
        list.addPropertyChangeListener(this.listListener);
    }
 
    /**
     * Listens to changes of an REList and updates the items of the selected list.
     */
    final class ListChangeListener implements PropertyChangeListener {
        private DefaultRestrictionManager manager;
        
        ListChangeListener() {
            manager = DefaultRestrictionManager.this;
        }
        
        @Override
        public final void propertyChange(PropertyChangeEvent evt) {
            // Other property names are ignored. The new value must be the root REContainer, and
            // each leaf it returns must be an REItem or the cast throws ClassCastException.
            if (evt.getPropertyName().equals("list")) {
                REContainer root = (REContainer) evt.getNewValue();

                synchronized (manager.lock) {
                    // A new set replaces the old one rather than clearing it, so a copy already
                    // taken in getFilteredItems is unaffected.
                    listItems = new HashSet<REItem>();
                    for (REContainer con : root.getAllLeafContainers()) {
                        listItems.add((REItem)con);
                    }
                    // No property event is fired here. Setting filterDirty is what makes the next
                    // selection query use the new list.
                    manager.filterDirty = true;
                }
            }
        }
    }

    /**
     * Writes every enzyme to re.txt in taldavik/re under user.home. FileUtil creates the folder
     * and the file when they are absent, and returns them when they exist.
     */
    public static void writeREtoFile() {
        DefaultRestrictionManager sm;
        sm = DefaultRestrictionManager.getDefault();
        if (sm.awaitStatus() != STATUS_OK) return;

        try {
            String home = System.getProperty("user.home");
            File folderFile = new File(home);
            folderFile = FileUtil.normalizeFile(folderFile);
            FileObject folderFileObject = FileUtil.toFileObject(folderFile);
            folderFileObject = FileUtil.createFolder(folderFileObject, "taldavik/re"); // NOI18N

            FileObject fileObject = FileUtil.createData(folderFileObject, "re.txt"); // NOI18N
            // The file lock is held for the whole write and released in the finally block, even
            // when writing throws.
            FileLock lock = fileObject.lock();
            try {
                OutputStream out = fileObject.getOutputStream(lock);
                Set<RestrictionEnzyme> enzyms = sm.getAllRestrictionEnzymes();
                try {
                    sm.writeEnzymes(out, enzyms);
                } finally {
                    out.close();
                }
            } finally {
                lock.releaseLock();
            }
        } catch (IOException e) {
            // IO failures are only reported through Exceptions.printStackTrace, so the caller
            // cannot tell whether the file was written.
            Exceptions.printStackTrace(e);
        }
    }

    /**
     * Each enzyme becomes a tagged record: <1> name, <2> isoschizomers, <3> recognition sequence
     * and <7> suppliers. Tags <4>, <5>, <6> and <8> are written empty, and a blank line ends the
     * record.
     */
    private void writeEnzymes(OutputStream out, Set<RestrictionEnzyme> enzyms) throws IOException {
        // The writer is never closed here. The caller closes only the underlying stream, so the
        // flush at the end is what pushes the buffered characters out.
        Writer writer = new OutputStreamWriter(out, "UTF-8"); // NOI18N
        for(RestrictionEnzyme enz : enzyms) {
            writer.write("<1>" + enz.getName() + "\n"); // NOI18N
            String isos = this.getIsoschizomersAsString(enz);
            // Isoschizomers "A B" are written as "<2>A,B".
            isos = isos.replace(' ', ',');
            writer.write("<2>" + isos + "\n"); // NOI18N
            writer.write("<3>" + RestrictionEnzymeManager.getRecognitionSequence(enz.getName()) + "\n"); // NOI18N
            writer.write("<4>\n"); // NOI18N
            writer.write("<5>\n"); // NOI18N
            writer.write("<6>\n"); // NOI18N
            writer.write("<7>" + RestrictionEnzymeManager.getSuppliers(enz) + "\n"); // NOI18N
            writer.write("<8>\n"); // NOI18N
            writer.write("\n"); // NOI18N
        }
        writer.flush();
    }

    /**
     * Reads one enzyme name per line from fileName plus ".txt" in taldavik/re. createData makes an
     * empty file when none exists, so a missing file gives an empty set.
     */
    public static Set<RestrictionEnzyme> readREFile(String fileName) {
        DefaultRestrictionManager sm;
        sm = DefaultRestrictionManager.getDefault();
        Set<RestrictionEnzyme> renzyms = new HashSet<RestrictionEnzyme>();
        if (sm.awaitStatus() != STATUS_OK) return renzyms;
        
        try {
            String home = System.getProperty("user.home");
            File folderFile = new File(home);
            folderFile = FileUtil.normalizeFile(folderFile);
            FileObject folderFileObject = FileUtil.toFileObject(folderFile);
            folderFileObject = FileUtil.createFolder(folderFileObject, "taldavik/re"); // NOI18N
            FileObject fileObject = FileUtil.createData(folderFileObject, fileName + ".txt"); // NOI18N
            
            BufferedReader in = new BufferedReader(new InputStreamReader(fileObject.getInputStream()));
            String name;
            // reading stops at the first empty line
            while ((name = in.readLine()) != null && name.length() != 0) {
                RestrictionEnzyme re = null;
                try {
                    re = RestrictionEnzymeManager.getEnzyme(name);
                } catch (IllegalArgumentException ex) {
                    // Names the library does not know are skipped.
                    continue;
                }
                if (re != null) renzyms.add(re);
            }
            in.close();
        } catch (IOException e) {
            // After an IOException the set holds whatever was read before the failure.
            Exceptions.printStackTrace(e);
        }

        return renzyms;
    }

    /**
     * Writes enzyme names one per line, in the layout that readREFile reads back, to fileName plus
     * ".txt" in the same folder.
     */
    public static void saveREtoFile(String fileName, Set<RestrictionEnzyme> enzyms) {
        DefaultRestrictionManager sm;
        sm = DefaultRestrictionManager.getDefault();
        if (sm.awaitStatus() != STATUS_OK) return;
        
        try {
            String home = System.getProperty("user.home");
            File folderFile = new File(home);
            folderFile = FileUtil.normalizeFile(folderFile);
            FileObject folderFileObject = FileUtil.toFileObject(folderFile);
            folderFileObject = FileUtil.createFolder(folderFileObject, "taldavik/re"); // NOI18N
            FileObject fileObject = FileUtil.createData(folderFileObject, fileName + ".txt"); // NOI18N
            FileLock lock = fileObject.lock();

            try {
                OutputStream out = fileObject.getOutputStream(lock);
                try {
                    writeEnzymeNames(out, enzyms);
                } finally {
                    out.close();
                }
            } finally {
                lock.releaseLock();
            }
        } catch (IOException e) {
            Exceptions.printStackTrace(e);
        }
    }
    /**
     * This is the platform separator. readLine accepts \n, \r\n and \r, so readREFile reads files
     * written on any platform.
     */
    private final static String lineSeparator = System.getProperty("line.separator");

    private static void writeEnzymeNames(OutputStream out, Set<RestrictionEnzyme> enzyms) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8"); // NOI18N
        for(RestrictionEnzyme enz : enzyms) {
            writer.write(enz.getName() + lineSeparator);
        }
        // A flush is needed for the same reason as in writeEnzymes: only the underlying stream is
        // closed by the caller.
        writer.flush();
    }

    /**
     * Writes a generated JavaScript file, sms_restriction_sites.js, into "taldavik demo/re" under
     * user.home, using the same lock and close order as writeREtoFile.
     */
    public void writeREtoSMS() {
        if (this.awaitStatus() != STATUS_OK) return;

        try {
            String home = System.getProperty("user.home");
            File folderFile = new File(home);
            folderFile = FileUtil.normalizeFile(folderFile);
            FileObject folderFileObject = FileUtil.toFileObject(folderFile);
            folderFileObject = FileUtil.createFolder(folderFileObject, "taldavik demo/re"); // NOI18N

            FileObject fileObject = FileUtil.createData(folderFileObject, "sms_restriction_sites.js"); // NOI18N
            FileLock lock = fileObject.lock();
            try {
                OutputStream out = fileObject.getOutputStream(lock);
                try {
                    writeSmsScript(out);                    
                } finally {
                    out.close();
                }
            } finally {
                lock.releaseLock();
            }
        } catch (IOException e) {
            Exceptions.printStackTrace(e);
        }
    }

    /**
     * The generated function returns one concatenated string of sites for type "standard" or
     * "short", compared case-insensitively. Any other type returns true.
     */
    private void writeSmsScript(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8"); // NOI18N

        writer.write("//Written by Alex Sample, Example University\n"); //NOI18N
        writer.write("//Updated by Sam Example - 2009\n"); //NOI18N
        writer.write("function getRestrictionSiteString (type) {\n"); //NOI18N

        Set<RestrictionEnzyme> enzyms = this.getAllRestrictionEnzymes();

        // Sorts by name so the entries appear alphabetically. Enzymes that compare as equal by
        // name are kept only once, because TreeSet treats a result of 0 as a duplicate.
        Set<RestrictionEnzyme> enzymsReStandard = new TreeSet<RestrictionEnzyme>(new Comparator<RestrictionEnzyme>() {

            @Override
            public final int compare(RestrictionEnzyme o1, RestrictionEnzyme o2) {
                RestrictionEnzyme enz1 = (RestrictionEnzyme) o1;
                RestrictionEnzyme enz2 = (RestrictionEnzyme) o2;
                return enz1.getName().compareTo(enz2.getName());
            }

            @Override
            public final boolean equals(Object obj) {
                return true;
            }
        });

        for (RestrictionEnzyme enz : enzyms) {
            enzymsReStandard.add(enz);
        }

        // standard enzymes
        writer.write("\tif (type.toLowerCase() == \"standard\") {\n"); //NOI18N
        // Opens a JavaScript string expression. Entries follow, and the closing quote and
        // semicolon are written after the loop.
        writer.write("\t    return \"\" +\n"); //NOI18N
        boolean first = true;

        // The standard list keeps palindromic enzymes with a cutting size of at least 5.5 and at
        // least one supplier. A palindromic enzyme of size 6 with suppliers "N" goes here, one of
        // size 4 goes to the short list, and one with no suppliers is left out of both.
        for (RestrictionEnzyme enz : enzymsReStandard) {
            if (enz.isPalindromic() == false) continue;
            // skip enzymes with a cutting size < 5.5
            if (enz.getCuttingSize() < 5.5) continue;
            if (!RestrictionEnzymeManager.getSuppliers(enz).equals(""))
                DefaultRestrictionManager.writeEnzymeSite(enz, writer, first);
            else
                continue;
            // Reached only after an entry has been written, because the else branch continues, so
            // the separator is not written before the first entry.
            first = false;
        }
        writer.write("\";\n"); //NOI18N
        writer.write("\t}\n"); //NOI18N
        // short enzymes
        writer.write("\tif (type.toLowerCase() == \"short\") {\n"); //NOI18N
        writer.write("\t    return \"\" +\n"); //NOI18N
        boolean firstShort = true;

        // Same rules as the standard list, but only for cutting sizes below 5.5.
        for (RestrictionEnzyme enz : enzymsReStandard) {
            if (enz.isPalindromic() == false) continue;
            // skip enzymes with a cutting size >= 5.5
            if (enz.getCuttingSize() >= 5.5) continue;
            if (!RestrictionEnzymeManager.getSuppliers(enz).equals(""))
                DefaultRestrictionManager.writeEnzymeSite(enz, writer, firstShort);
            else
                continue;
            firstShort = false;
        }
        writer.write("\";\n"); //NOI18N
        writer.write("\t}\n"); //NOI18N
        writer.write("\treturn true;\n}\n"); //NOI18N

        writer.flush();
    }

    /**
     * Writes an entry of the form "/regex/   (name site)n, with its string left open. The next
     * entry's separator or the caller's closing quote ends it.
     */
    private static void writeEnzymeSite(RestrictionEnzyme enz, Writer writer, boolean first) throws IOException {
        // The separator closes the previous entry's string and concatenates the next one.
        if (!first) writer.write(",\" +\n"); //NOI18N
        writer.write("        \"/"); //NOI18N
        writer.write(enz.getForwardRegex().toString());
        writer.write("/   ("); //NOI18N
        writer.write(enz.getName() + " "); //NOI18N

        String recSeq = RestrictionEnzymeManager.getRecognitionSequence(enz.getName());
        // Recognition sequence brackets and slashes are rewritten, so "XX(5/9)" becomes "XX[5|9]"
        // before it goes into the script string.
        String recSeq2 = recSeq.replace('(', '[');
        String recSeq3 = recSeq2.replace(')', ']');
        String recSeq4 = recSeq3.replace('/', '|');
        writer.write(recSeq4);
        writer.write(")"); //NOI18N
        // Writes element 1 of the getDownstreamCut array directly after the closing parenthesis.
        writer.write(String.valueOf(enz.getDownstreamCut()[1]));
    }

    /**
     * Reassigns the prototypes of all restriction enzymes on the event dispatch thread,
     * then marks the filters stale and fires a SUPPLIERS_LIST change.
     */
    static void postInitialization(final DefaultRestrictionManager manager) {
        // Runs later on the event thread, so postInitialization returns before any prototype has
        // changed.
        Runnable run = new Runnable() {
            @Override
            public final void run() {
                
                // While this runs, callers whose awaitStatus has already passed the Ignitor get
                // empty or null results instead of half-assigned prototypes.
                manager.status = STATUS_PENDING;
                // Remove prototypes.
                for (RestrictionEnzyme e : manager.allEnzymes) {
                    // Every prototype is cleared first, so no assignment from an earlier run
                    // survives and the null checks on the bundled list below hold.
                    e.setProtype(null);
                }
                
                // Prototype currently being assigned
                RestrictionEnzyme prototype;
                
                // Set containing enzymes yet to fill with prototypes
                Set<RestrictionEnzyme> toMatch = new HashSet<RestrictionEnzyme>(manager.allEnzymes);
                
                // This setting decides whether the bundled prototype list is applied before the
                // supplier-priority pass.
                if (SequenceSettings.getDefault().isREBASEPrototypes()) {
                    String fileLoc = NbBundle.getMessage(DefaultRestrictionManager.class, "LOC_proto_file");
                    // The resource path comes from the bundle key LOC_proto_file. The resource is
                    // read one name per line.
                    InputStream inStr = DefaultRestrictionManager.class.getResourceAsStream(fileLoc);
                    BufferedReader in = new BufferedReader(new InputStreamReader(inStr));
                    try {
                        String name;
                        // reading stops at the first empty line
                        while ((name = in.readLine()) != null && name.length() != 0) {
                            RestrictionEnzyme re = null;
                            try {
                                // Names the library does not know are skipped.
                                re = RestrictionEnzymeManager.getEnzyme(name);
                            } catch (IllegalArgumentException ex) {
                                continue;
                            }
                            if (re != null) {
                                // An enzyme that already has a prototype, because it was listed
                                // earlier or is an isoschizomer of a listed enzyme, is skipped.
                                // The assertion fires only when assertions are enabled.
                                if (re.getPrototype() != null) {
                                    assert false : "Error in prototype file";
                                    continue;
                                }
                                prototype = re;
                                // A listed enzyme becomes its own prototype.
                                prototype.setProtype(prototype);
                                Set<RestrictionEnzyme> isos = RestrictionEnzymeManager.getIsoschizomers(prototype.getName());
                                // All isoschizomers of the listed enzyme take it as their
                                // prototype.
                                for (RestrictionEnzyme e : isos) {
                                    assert e.getPrototype() == null : "Too many prototypes";
                                    e.setProtype(prototype);
                                }
                                // Both the isoschizomers and the prototype leave toMatch, so the
                                // supplier pass does not reassign them.
                                toMatch.removeAll(isos);
                                toMatch.remove(prototype);
                            }
                        }           
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, "Error in loading prototypes", ex); //NOI18N
                    }                    
                }
                
                // Assign prototypes to the remaining enzymes by supplier priority.
                String prioSuppliers = SequenceSettings.getDefault().getRESuppliers();
                for (RestrictionEnzyme e : toMatch) {
                    if (e.getName().equals("CviJI")) {
                    }
                        
                    // Enzymes given a prototype earlier in this loop, as isoschizomers of an
                    // enzyme handled before them, are still in toMatch and are skipped here.
                    if (e.getPrototype() != null) continue; // only look for enzymes, which has got no prototype yet
                    prototype = null;
                    // Suppliers are tried in the order of the preference string. Take enzyme E
                    // with an isoschizomer F, where E has suppliers "S" and F has "R". With the
                    // string "NR", 'N' finds nothing and 'R' finds F, so F becomes the prototype.
                    for (int i = 0; i < prioSuppliers.length(); i++) {
                        // matching by priority
                        prototype = findEnzymeBySupplier(e, prioSuppliers.charAt(i));
                        if (prototype != null) {
                            break;
                        }
                    }
                    // When no preferred supplier sells any candidate, or the string is empty, the
                    // enzyme is its own prototype.
                    if (prototype == null) {
                        // no supplier matched: the enzyme is its own prototype
                        prototype = e;
                    }
                    e.setProtype(prototype);
                    Set<RestrictionEnzyme> isos = RestrictionEnzymeManager.getIsoschizomers(e.getName());
                    Iterator<RestrictionEnzyme> it = isos.iterator();
                    // E and all its isoschizomers share the prototype that was chosen, even when
                    // that prototype is one of the isoschizomers.
                    while (it.hasNext()) {
                        RestrictionEnzyme re = it.next();
                        re.setProtype(prototype);
                    }
                }
                
                // Start off in a state where filters are stale and will be updated on next RequestSelected as STATUS_OK is set
                manager.prototypesLoaded = false;
                manager.filterDirty= true;
                // STATUS_OK is set before the event is fired, so listeners that query the manager
                // inside the event get real results. fireREPropertyChange also marks the filters
                // dirty.
                manager.status = STATUS_OK;
                manager.fireREPropertyChange(SUPPLIERS_LIST, null, null);
            }
        };
        // Runs the whole reassignment on the Swing event thread.
        SwingUtilities.invokeLater(run);
    }
}
