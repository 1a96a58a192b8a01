/*
 * Fetches protein records by id using a ProteinGenPeptActivityConfigurationBean. configure has to
 * run before execute: it keeps the bean, applies it through configureEFetchActivity and adds the
 * "id" input port. execute reads the id, bundles it with the inherited db, rettype and retmode
 * into a request map, sends it through transmit, and returns the result with the input's "id"
 * entry added under the same key.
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

public class ProteinGenPeptActivity extends AbstractEFetchActivity<ProteinGenPeptActivityConfigurationBean> {

    private static final Logger LOGGER = Logger.getLogger(ProteinGenPeptActivity.class.getName());
    /**
     * Null until configure sets it; getConfiguration returns this field unchanged.
     */
    private ProteinGenPeptActivityConfigurationBean configbean;


    @Override
    public void configure(ProteinGenPeptActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        addInputPort(new SimpleInputPort("id", "text/plain", 0, this));
    }

    @Override
    public ProteinGenPeptActivityConfigurationBean getConfiguration() {
        return configbean;

    }

    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap) throws TaskExecutionException {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        // Kept on the instance, so each call replaces the id stored by the one before.
        this.id = inAdapter.getString("id");

        Map<String, String> transmitterMap = new HashMap<String, String>();
        transmitterMap.put("id", this.id);
        transmitterMap.put("db", db);
        transmitterMap.put("rettype", rettype);
        transmitterMap.put("retmode", retmode);
        Map<String, DataContainer> outputMap;
        try {
            outputMap = transmit(transmitterMap);
        } catch (MalformedURLException | TransmitterException ex) {
            throw new TaskExecutionException(ex);
        }
        // put the same ids on the outPorts...
        outputMap.put("id", inputMap.get("id"));
        return outputMap;
    }
}
