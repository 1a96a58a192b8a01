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

/**
 * Fetches PubMed records; retmode and rettype from the input, when present, override the
 * configured values.
 */
public class PubMedEFetchActivity extends AbstractEFetchActivity<PubMedEFetchActivityConfigurationBean> {

    private PubMedEFetchActivityConfigurationBean configbean;


    @Override
    public void configure(PubMedEFetchActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        // Only "id" is declared as a port, yet execute also reads retmode and rettype from the
        // input when supplied.
        addInputPort(new SimpleInputPort("id", "text/plain", 0, this));
    }

    @Override
    public PubMedEFetchActivityConfigurationBean getConfiguration() {
        return configbean;
    }

    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap) throws TaskExecutionException {

        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        this.id = inAdapter.getString("id");

        // get retmode parameter value from input if available
        String tempRetMode = inAdapter.getString("retmode");
        // A null or empty value keeps the configured setting. An override applies to this
        // execution only.
        String effectiveRetMode = (tempRetMode == null || tempRetMode.equals("") ? this.retmode : tempRetMode);

        // get rettype parameter value from input if available
        String tempRetType = inAdapter.getString("rettype");
        // Same rule as retmode: a null or empty value keeps the configured rettype, and an override
        // applies to this execution only.
        String effectiveRetType = (tempRetType == null || tempRetType.equals("") ? this.rettype : tempRetType);

        Map<String, String> transmitterMap = new HashMap<String, String>();
        transmitterMap.put("id", this.id);
        transmitterMap.put("db", db);
        transmitterMap.put("rettype", effectiveRetType);
        transmitterMap.put("retmode", effectiveRetMode);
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
