/*
 * Runs one EFetch request per execute call for the id it receives, formatted by
 * NucleotideTinySeqXMLActivityConfigurationBean, and forwards the result. configure has to come
 * before execute, because it records the bean that getConfiguration returns, hands it to
 * configureEFetchActivity and creates the "id" port. Request parameters come from the inherited
 * db, rettype and retmode fields plus the id read on each call.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleInputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.DataContainerAdapter;
import org.mellavio.modules.bistro.io.TransmitterException;
import org.mellavio.modules.bistro.task.TaskExecutionException;

public class NucleotideTinySeqXMLActivity extends AbstractEFetchActivity<NucleotideTinySeqXMLActivityConfigurationBean> {

    private NucleotideTinySeqXMLActivityConfigurationBean configbean;

    @Override
    public void configure(NucleotideTinySeqXMLActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        // The port name "id" is the key execute looks up, so renaming one requires renaming the
        // other.
        addInputPort(new SimpleInputPort("id","text/plain",0,this));
    }

    @Override
    public NucleotideTinySeqXMLActivityConfigurationBean getConfiguration() {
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
        } catch (MalformedURLException | TransmitterException e) {
            throw new TaskExecutionException(e);
        }
        // Copies the input's "id" container into the output so the id travels with the fetched
        // record; this put needs transmit to return a modifiable map.
        outputMap.put("id", inputMap.get("id"));
        return outputMap;
    }
}
