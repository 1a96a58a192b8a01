/*
 * Wraps a two-step UniProt lookup as one service: a manual ID input activity feeds the entered id
 * to a REST activity, and the REST response body comes back to this service. initialize wires the
 * pipes once, at construction. execute pushes an empty container into the input activity's "fire"
 * port and returns the task at once. Results reach data, which hands each event to the task it
 * carries.
 */
package org.mellavio.modules.bistro.restservices;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.bistro.activity.Activity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;
import org.mellavio.modules.bistro.activity.localactivities.ManualIDInputActivity;
import org.mellavio.modules.bistro.activity.rest.RESTActivity;
import org.mellavio.modules.bistro.activity.rest.RESTActivityConfigurationBean;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.factory.DataContainerFactory;
import org.mellavio.modules.bistro.dataflow.DataListener;
import org.mellavio.modules.bistro.dataflow.DataPipe;
import org.mellavio.modules.bistro.dataflow.SimpleDataPipe;
import org.mellavio.modules.bistro.services.BioService;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.ActivityTask;
import org.mellavio.modules.bistro.task.Counter;
import org.openide.util.NbBundle;

/**
 * Bistro Service to obtain the flatfile for a protein ID suppleid by the user 
 * from the UniProt website
 * Example of implementing a block of activities as a 
 * first class MellaVio Service
 * 
 */
public class UniProtFetchService extends RestService implements 
        DataListener {

    private static final Logger LOGGER = 
            Logger.getLogger(UniProtFetchService.class.getName());

    /**
     * Created lazily by getDefault on its first call and reused afterwards; the constructor is
     * also public, so other instances can be made directly.
     */
    private static UniProtFetchService service;
    
    /**
     * Entry point for execute; initialize connects it to the "fire" input port of the ID input
     * activity.
     */
    DataPipe inputPipe;

    public static BioService getDefault() {
        if (service == null) {
            service = new UniProtFetchService();
        }
        return service;
    }

    public UniProtFetchService() {
        // The REST configuration bean is added to this service's property sheet while the pipes
        // are wired.
        initialize();
        setName(NbBundle.getMessage(UniProtFetchService.class, 
                "LBL_UniprotFetchService"));
        setDescription(NbBundle.getMessage(UniProtFetchService.class, 
                "LBL_fetchuniprot"));
    }

    private void initialize() {
        try {
            Activity inputID = 
                    new ManualIDInputActivity(getDialogLabel(), getDialogTitle());

            // configure  with a empty string bean
            inputID.configure(new SimpleConfigurationBean(""));

            // set up an input pipe
            inputPipe = new SimpleDataPipe();
            inputID.getInputPort("fire").addPipe(inputPipe);

            //retrieve UniProt activity and set up pipes
            //1. Input id
            DataPipe idPipe1 = new SimpleDataPipe();
            // The "id" output port gets two pipes, this one and idPipe2 below, so each entered id
            // reaches both the REST activity and this service.
            inputID.getOutputPort("id").addPipe(idPipe1);

            Activity upa = getActivity();
            upa.getInputPort("id").addPipe(idPipe1);

            //2. add self as sink for results
            DataPipe outputPipe = new SimpleDataPipe();
            upa.getOutputPort("responseBody").addPipe(outputPipe);
            // This service is the sink for the REST response, so data receives the fetched
            // flatfile.
            outputPipe.setSink(this);

            //3. add self as sink as well for UI message
            DataPipe idPipe2 = new SimpleDataPipe();
            inputID.getOutputPort("id").addPipe(idPipe2);
            idPipe2.setSink(this);

        } catch (ActivityConfigurationException ex) {
            // The failure is only logged; the constructor still completes with whatever wiring was
            // done before the exception.
            LOGGER.log(Level.SEVERE,
                    "Configuration exception in UniProt Fectch activity", ex);
        }

    }


    @Override
    public String getID() {
      return "bistro:rest:uniprot:proteinfetch";  
    }
    
    String getDialogLabel() {
        return NbBundle.getMessage(UniProtFetchService.class, 
                                   "LBL_fetchuniprot");
    }
    
    String getDialogTitle() {
        return NbBundle.getMessage(UniProtFetchService.class,
                                   "LBL_enterseqid");
    }
    
    protected Activity getActivity() throws ActivityConfigurationException {
        RESTActivity ac = new RESTActivity();
        RESTActivityConfigurationBean configbean = 
                RESTActivityConfigurationBean.getDefaultInstance();
        
        configbean.setName(NbBundle.getMessage(UniProtFetchService.class,
                                               "LBL_uniprotfetch"));
        configbean.setUrlSignature(System.getProperty("mellavio.uniprot.url", "http://www.uniprot.org/uniprot") + "/{id}.txt");
        ac.configure(configbean);
        // Puts the bean's properties on this service's sheet, so getPropertySets exposes the name
        // and URL for editing.
        this.addConfigurationBean(configbean);
        return ac;
    }

    public ActivityTask execute() {
        final ActivityTask at = new ActivityTask();
        Runnable run = new Runnable() {

            public void run() {
                DataContainer dc = DataContainerFactory.create("");
                // The event carries the task at, so results arriving later in data can be routed
                // back to this same task.
                inputPipe.data(new ActivityEvent(at, "fire", dc));
            }
        };
        
        Counter.pour(run);
        // Returned before any result arrives; callers follow progress through the task.
        return at;
    }

    public void data(ActivityEvent event) {
        ActivityTask at = event.getTask();
        // Both the echoed id and the response body arrive here and are passed to the task from
        // their event.
        at.notifyActivity(event);
    }
}
