/*
 * Online service whose fetch step is a ProteinGenPeptActivity, placed inside the ID-input dataflow
 * of AbstractEFectchService. getActivity configures that activity with a new configuration bean
 * and registers the same bean with the service. The labels and dialog texts are localized from the
 * bundle. getDefault creates the shared instance on first call and returns it on every later call.
 */
package org.mellavio.modules.bistro.onlineservices.ncbi;

import java.util.logging.Logger;

import org.mellavio.modules.bistro.activity.Activity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.onlineactivities.ncbi.ProteinGenPeptActivity;
import org.mellavio.modules.bistro.activity.onlineactivities.ncbi.ProteinGenPeptActivityConfigurationBean;
import org.mellavio.modules.bistro.services.BioService;
import org.openide.util.NbBundle;

public class ProteinGenPeptService extends AbstractEFectchService {
    private static final Logger LOGGER = Logger.getLogger(ProteinGenPeptService.class.getName());

    private static ProteinGenPeptService service;

    public static BioService getDefault(){
        if ( service == null )
            service = new ProteinGenPeptService();
        return service;
    }

    public ProteinGenPeptService() {
       // The base constructor has already built the dataflow by the time this runs, including the
       // getActivity call below.
       setName(NbBundle.getMessage(ProteinGenPeptService.class, "LBL_ProteinGenPeptBioService"));
        setDescription(NbBundle.getMessage(ProteinGenPeptService.class, "LBL_fetchgenpept"));

    }

    @Override
    public String getID() {

        // Fixed identifier that ServiceNode copies into the node name.
        return "bistro:online:ncbi:proteingenpept";

    }
    
    @Override
    String getDialogLabel() {
        return NbBundle.getMessage(ProteinGenPeptService.class, "LBL_fetchgenpept");
    }

    @Override
    String getDialogTitle() {
       return NbBundle.getMessage(ProteinGenPeptService.class, "LBL_enterseqid");
    }

    @Override
    protected Activity getActivity() throws ActivityConfigurationException {
        ProteinGenPeptActivity ac = new ProteinGenPeptActivity();
        ProteinGenPeptActivityConfigurationBean configga =
                new ProteinGenPeptActivityConfigurationBean();

        ac.configure(configga);

        // The same bean object is held by both the activity and the service, so a change made
        // through one is seen by the other.
        addConfigurationBean(configga);

        return ac;

    }
}
