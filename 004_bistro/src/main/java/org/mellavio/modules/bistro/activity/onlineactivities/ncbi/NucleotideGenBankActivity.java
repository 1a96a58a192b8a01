/*
 * Retrieves a nucleotide record from EFetch in the form set by
 * NucleotideGenBankActivityConfigurationBean, one id per execute call. configure stores the bean,
 * passes it to configureEFetchActivity and adds the "id" port. execute builds a four-entry
 * parameter map of id, db, rettype and retmode and sends it with transmit. It returns the
 * resulting map with the input's id container added under "id".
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

public class NucleotideGenBankActivity extends AbstractEFetchActivity<NucleotideGenBankActivityConfigurationBean> {

    private final static Logger LOGGER = Logger.getLogger(NucleotideGenBankActivity.class.getName());

    private NucleotideGenBankActivityConfigurationBean configbean;

    @Override
    public void configure(NucleotideGenBankActivityConfigurationBean conf) throws ActivityConfigurationException {
        configbean = conf;
        configureEFetchActivity(configbean);
        addInputPort(new SimpleInputPort("id","text/plain",0,this));
    }

    @Override
    public NucleotideGenBankActivityConfigurationBean getConfiguration() {
        return configbean;
    }

    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap) throws TaskExecutionException {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        id = inAdapter.getString("id");
        // A HashMap accepts null values, so a missing id or an unset setting is stored as null
        // rather than rejected here.
        Map<String, String> transmitterMap = new HashMap<>();
        transmitterMap.put("id", id);
        transmitterMap.put("db", db);
        transmitterMap.put("rettype", rettype);
        transmitterMap.put("retmode", retmode);
        Map<String, DataContainer> outputMap;
        try {
            // Any MalformedURLException or TransmitterException from the request ends execution as
            // a TaskExecutionException wrapping it.
            outputMap = transmit(transmitterMap);
        } catch (MalformedURLException | TransmitterException e) {
            throw new TaskExecutionException(e);
        }
        // The output carries the same "id" key as the input. For example, an input holding only an
        // id container yields transmit's entries plus that same container.
        outputMap.put("id", inputMap.get("id"));
        return outputMap;
    }

}
