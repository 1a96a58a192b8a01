/*
 * Requests one nucleotide record through EFetch, with format settings taken from its configuration
 * bean, and returns what transmit produced plus the original id. configure has to come before
 * execute, since it registers the id port and passes the bean to configureEFetchActivity before
 * any request is built.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleInputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.DataContainerAdapter;
import org.mellavio.modules.bistro.io.TransmitterException;
import org.mellavio.modules.bistro.task.TaskExecutionException;

public class NucleotideGBSeqActivity extends AbstractEFetchActivity<NucleotideGBSeqActivityConfigurationBean> {

    private static Logger LOGGER = Logger.getLogger(NucleotideGBSeqActivity.class.getName());
    private NucleotideGBSeqActivityConfigurationBean configbean;


    @Override
    public void configure(NucleotideGBSeqActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        addInputPort(new SimpleInputPort("id","text/plain",0,this));

    }

    @Override
    public NucleotideGBSeqActivityConfigurationBean getConfiguration() {
        return configbean;
    }

    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap) throws TaskExecutionException {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        // The value comes from the "id" input registered in configure and is stored in an
        // inherited field rather than a local variable.
        id = inAdapter.getString("id");
        Map<String, String> transmitterMap = new HashMap<>();
        transmitterMap.put("id", id);
        transmitterMap.put("db", db);
        transmitterMap.put("rettype", rettype);
        transmitterMap.put("retmode", retmode);
        Map<String, DataContainer> outputMap;
        try {
            outputMap = transmit(transmitterMap);
        } catch (MalformedURLException | TransmitterException e) {
            // Both failure kinds become a TaskExecutionException, the only checked exception
            // execute declares, with the original exception as cause.
            throw new TaskExecutionException(e);
        }
        // Passes the incoming id container itself, not the extracted string, through to the
        // output; this put needs transmit to return a modifiable map.
        outputMap.put("id", inputMap.get("id"));
        return outputMap;
    }
}
