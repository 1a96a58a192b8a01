package org.mellavio.modules.bistro.services;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.util.Lookup;

/**
 * Implementation of the BistroRegistry
 * This is tghe central class that doles out Bistro services to the system.
 * Any change to this class can affect the behaviour of Mellavio as a hole
 *
 * See the BioServiceRegistry for authoritative statements on this class
 * 
 */
class BistroServiceRegistry implements BioServiceRegistry{
    private static final Logger LOGGER = 
            Logger.getLogger(BistroServiceRegistry.class.getName());
    
    /*
     *The Service Lookup from which all services are sourced. The contents
     *of this lookuo can be modified dynamically by other modules
     */
    private final ServiceLookup bistroLookup;
    /*
     * A Shadow Map for locating Services using alternative methods.
     * Key: any unique String, whose class must reside in the Bistro Layer
     * Value: The class name of the Service
     * Note: Please update this with any change to serviceLookup
     */
    private final Map<String, String> serviceIDs = new HashMap();
    
    // ServiceFolder to interact with the Layer
    private ServiceFolder rootfolder;
    
    //volatility provided for calss instantiating this layer
    private volatile boolean inited;
   
    
    /**
     * The registry is not constructed directly; it is obtained
     * through the default Lookup
     */
    private BistroServiceRegistry() {
        this.bistroLookup = new ServiceLookup();
    }

    private static BistroServiceRegistry registry;

    /**
     * Called by the layer's instanceCreate. The default Lookup holds layer instances
     * only weakly, so the single registry the services register in is kept here.
     */
    static synchronized BistroServiceRegistry getDefault() {
        if (registry == null) {
            registry = new BistroServiceRegistry();
        }
        return registry;
    }

    /**
     * Finds a registered service by its class name
     */
    public BioService findService(String className) {
        // Class.forName(null) throws NullPointerException, so a null name never reaches the root
        // fallback below.
        Object o = null;
        try {

            o = getBistroLookup().lookup(Class.forName(className));
        } catch (ClassNotFoundException ex) {
            LOGGER.log(Level.WARNING, "",ex);
        }
        if (o instanceof BioService) {
            return (BioService) o;
        } else if ((className == null)
                || (className.equals(BioServiceRoot.class.getName()))) {
            return BioServiceRoot.getDefault();
        } else {
            // very important you are here means something is 
            // wrong with the service lookup - this object may or may not be
            // is heirarchy
            return null;
        }
    }
  
     /**
      * Resolves the ID to a class name and then to the instance; unknown IDs log a warning and
      * return null.
      */
     public BioService findServicebyID(String id){
         if (!serviceIDs.containsKey(id)) {
            LOGGER.log(Level.WARNING, "ID: {0}  not found in registry",id);
            return null;
        } 
    
        String className =  serviceIDs.get(id);
        return findService(className);
       
     }

    
    public Lookup getBistroLookup() {
        return bistroLookup;
    }
    
    /**
     * Register a service
     */
    public void register(BioService service){
        // The service is added to the lookup before the duplicate check, so a duplicate is still
        // registered and its ID entry is overwritten.
        bistroLookup.register(service); 
        if (serviceIDs.containsKey(service.getID())
                || serviceIDs.containsValue(service.getClass().getName())) {
            //Duplicate!
            LOGGER.severe("Duplicate key or class in registry");
        }
        serviceIDs.put(service.getID(), service.getClass().getName());
        
    }
    
    /**
     * Only the ID entry is removed; the class-name value cannot be removed separately.
     */
    public void unregister(BioService service){
        bistroLookup.unregister(service);
        serviceIDs.remove(service.getID());
    }
    
    /**
     * The driver class invokes this to find the service folder
     * Developer Note: please do not alter the default name of the 
     * folder "BioServices" as this can cause existing modules that 
     * use mellavio to fail  
     */
     void initRootFolder(){
         // Double-checked initialization; inited is volatile so the first unsynchronized read sees
         // the completed folder.
         if (inited) {
             return;
         }
         synchronized (this) {
             if (inited) {
                 return;
             }
             rootfolder = new ServiceFolder(findBioServiceRootFolder());
             inited = true;
         }   
     }
    
    private static DataFolder findBioServiceRootFolder(){
            // The layer folder name is fixed; other modules depend on it.
            FileObject fo = FileUtil.getConfigFile("BioServices");
            if (fo == null) {
                IllegalStateException ex = new IllegalStateException();
                LOGGER.log(Level.SEVERE, "BioServices folder not found in layer", ex);
                throw ex;
            }
           DataFolder df = DataFolder.findFolder(fo);
            return df;
    }
}
