/*
 * Fetches a nucleotide record through EFetch using the settings of
 * NucleotideINSDSeqXMLActivityConfigurationBean. configure must come first: it stores the bean,
 * calls configureEFetchActivity and adds the "id" text/plain port. execute builds the id, db,
 * rettype and retmode parameters and returns transmit's map as it is. No "id" entry is added, so
 * downstream steps see only what transmit produced.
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

public class NucleotideINSDSeqXMLActivity extends AbstractEFetchActivity<NucleotideINSDSeqXMLActivityConfigurationBean> {

    private final static Logger LOGGER = Logger.getLogger(NucleotideINSDSeqXMLActivity.class.getName());
    private NucleotideINSDSeqXMLActivityConfigurationBean configbean;


    @Override
    public void configure(NucleotideINSDSeqXMLActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        addInputPort(new SimpleInputPort("id","text/plain",0,this));
    }

    @Override
    public NucleotideINSDSeqXMLActivityConfigurationBean getConfiguration() {
        return configbean;
    }

    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap) throws TaskExecutionException {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        id = inAdapter.getString("id");
        Map<String, String> transmitterMap = new HashMap<>();
        transmitterMap.put("id", id);
        transmitterMap.put("db", db);
        transmitterMap.put("rettype", rettype);
        transmitterMap.put("retmode", retmode);
        Map<String, DataContainer> outputMap;
        try {
            outputMap = transmit(transmitterMap);
            // Returning inside the try means execute either hands back transmit's result unchanged
            // or throws.
            return outputMap;
        } catch (MalformedURLException e) {
            // Logs the inherited url field at severe level before wrapping, so the configured
            // address appears in the log next to the failure.
            LOGGER.severe(url);
            throw new TaskExecutionException(e);

        } catch (TransmitterException e) {
            throw new TaskExecutionException(e);
        }
    }
}
