/*
 * Online service whose fetch step is a NucleotideGenBankActivity, placed inside the ID-input
 * dataflow of AbstractEFectchService. getActivity configures that activity with a fresh
 * configuration bean and also registers the bean with the service. The name, description and
 * dialog texts come from the resource bundle. getDefault creates one instance on first call and
 * returns it afterwards.
 */
package org.mellavio.modules.bistro.onlineservices.ncbi;

import java.util.logging.Logger;

import org.mellavio.modules.bistro.activity.Activity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.onlineactivities.ncbi.NucleotideGenBankActivity;
import org.mellavio.modules.bistro.activity.onlineactivities.ncbi.NucleotideGenBankActivityConfigurationBean;
import org.mellavio.modules.bistro.services.BioService;
import org.openide.util.NbBundle;

public class NucleotideGenBankService extends AbstractEFectchService {
    private static final Logger LOGGER = Logger.getLogger(NucleotideGenBankService.class.getName());

    private static NucleotideGenBankService service;

    public static BioService getDefault(){
        if ( service == null )
            service = new NucleotideGenBankService();
        return service;
    }

    public NucleotideGenBankService() {
        // This runs after the base constructor has already called getActivity and wired the pipes.
        setName(NbBundle.getMessage(NucleotideGenBankService.class, "LBL_NucleotideGenBankBioService"));
        setDescription(NbBundle.getMessage(NucleotideGenBankService.class, "LBL_fetchgenbank"));
    }

    @Override
    public String getID() {
        // Fixed identifier that ServiceNode copies into the node name.
        return "bistro:online:ncbi:nucleotidegenbank";
    }

    @Override
    String getDialogLabel() {
        return NbBundle.getMessage(NucleotideGenBankService.class, "LBL_fetchgenbank");
    }

    @Override
    String getDialogTitle() {
        return NbBundle.getMessage(NucleotideGenBankService.class, "LBL_enterseqid");
    }


    @Override
    protected Activity getActivity() throws ActivityConfigurationException {
        NucleotideGenBankActivity ac = new NucleotideGenBankActivity();
        
        NucleotideGenBankActivityConfigurationBean configga = new NucleotideGenBankActivityConfigurationBean();

        ac.configure(configga);

        // Registering the bean attaches the activity's settings to this service as well as to the
        // activity.
        addConfigurationBean(configga);

        return ac;

    }
}
