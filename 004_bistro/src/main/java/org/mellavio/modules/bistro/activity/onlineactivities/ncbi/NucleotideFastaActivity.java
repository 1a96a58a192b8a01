/*
 * Fetches one nucleotide record through EFetch for a single id and passes the result on. configure
 * must run before execute: it stores the bean, hands it to configureEFetchActivity and registers
 * the "id" input port. execute reads the id and puts it, together with the inherited db, rettype
 * and retmode fields, into a parameter map for transmit. It then adds the incoming id container to
 * transmit's output map.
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

class NucleotideFastaActivity extends AbstractEFetchActivity<NucleotideFastaActivityConfigurationBean> {

    private final static Logger LOGGER = Logger.getLogger(NucleotideFastaActivity.class.getName());
    private NucleotideFastaActivityConfigurationBean configbean;
    

    public NucleotideFastaActivity() {
    }

    @Override
    public void configure(NucleotideFastaActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        // The port name must match the "id" key that execute reads from the input map, so the two
        // change together.
        addInputPort(new SimpleInputPort("id","text/plain",0,this));
    }

    @Override
    public NucleotideFastaActivityConfigurationBean getConfiguration() {
        return configbean;
    }

    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap) throws TaskExecutionException {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        // Overwrites the inherited id field on each call, so it keeps the last requested id after
        // execute returns.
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
            throw new TaskExecutionException(e);
        }
        outputMap.put("id", inputMap.get("id"));
        return outputMap;
    }
}
