/*
 * Asks the user for an identifier through a NetBeans input dialog and emits it as a single text
 * output. configure must run before the activity is used: it stores the bean and sets up one
 * "fire" input and one "id" output. execute then calls askForId and either returns the trimmed
 * text or aborts the task.
 */
package org.mellavio.modules.bistro.activity.localactivities;

import java.util.HashMap;
import java.util.Map;

import org.mellavio.modules.bistro.activity.AbstractActivity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;
import org.mellavio.modules.bistro.activity.SimpleInputPort;
import org.mellavio.modules.bistro.activity.SimpleOutputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.factory.DataContainerFactory;
import org.mellavio.modules.bistro.task.CancelledByUserException;
import org.mellavio.modules.bistro.task.TaskExecutionException;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class ManualIDInputActivity 
        extends AbstractActivity<SimpleConfigurationBean> {
    
    /**
     * Title and prompt label of the input dialog, fixed at construction and reused for every
     * dialog shown.
     */
    private final String title;
    private final String label;
    
    private SimpleConfigurationBean configBean;

    public ManualIDInputActivity(final String title, final String label) 
    {
        this.title = title;
        this.label = label;
    }
    
    @Override
    public SimpleConfigurationBean getConfiguration() {
        return configBean;
    }

    @Override
    public void configure(SimpleConfigurationBean configBean) 
            throws ActivityConfigurationException {
        this.configBean = configBean;
        removeInputPorts();
        removeOutputPorts();
        addInputPort(new SimpleInputPort("fire", "text/plain", 0, this));
        addOutputPort(new SimpleOutputPort("id", "text/plain", 0, this));
    }
    
    @Override
    protected Map<String, DataContainer> execute(Map<String, DataContainer> inputMap)
            throws TaskExecutionException {
        // An empty result can mean several things, since askForId trims the text and maps any
        // non-OK choice to an empty string. The dialog may have been cancelled or closed, or
        // answered with only whitespace, for example "   ". All of these end the task as a user
        // cancellation instead of emitting an empty id.
        final String id = askForId();
        Map<String, DataContainer> iMap = new HashMap<String, DataContainer>();
        if (id == null || id.length()==0 || id.equals(""))
            throw new CancelledByUserException();
        DataContainer geneid = DataContainerFactory.create(id);
        iMap.put("id", geneid);
        
        return iMap;
    }

    private String askForId() {
        NotifyDescriptor.InputLine il = new NotifyDescriptor.InputLine(label, title);
        Object ok = DialogDisplayer.getDefault().notify(il);
        if (ok == NotifyDescriptor.OK_OPTION) {
            return il.getInputText().trim();
        } else {
            return "";
        }
    }
    
}
