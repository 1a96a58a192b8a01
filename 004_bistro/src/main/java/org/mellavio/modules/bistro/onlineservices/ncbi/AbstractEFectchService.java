/*
 * Base for online fetch services that ask the user for an ID and run a subclass activity on it.
 * The constructor wires the dataflow once: inputPipe fires a ManualIDInputActivity, whose id
 * output feeds the id input of the subclass activity. That activity's outputText and id outputs
 * are both piped back to this object. execute hands Counter.pour a Runnable that pushes an empty
 * container into inputPipe and returns the ActivityTask, and data forwards each arriving event to
 * its task.
 */
package org.mellavio.modules.bistro.onlineservices.ncbi;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.bistro.activity.Activity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;
import org.mellavio.modules.bistro.activity.localactivities.ManualIDInputActivity;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.factory.DataContainerFactory;
import org.mellavio.modules.bistro.dataflow.DataListener;
import org.mellavio.modules.bistro.dataflow.DataPipe;
import org.mellavio.modules.bistro.dataflow.SimpleDataPipe;
import org.mellavio.modules.bistro.onlineservices.OnlineService;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.ActivityTask;
import org.mellavio.modules.bistro.task.Counter;

public abstract class  AbstractEFectchService extends OnlineService implements DataListener {
    private static final Logger LOGGER = Logger.getLogger(AbstractEFectchService.class.getName());

    DataPipe inputPipe;

    public AbstractEFectchService(){

        // This runs inside the base constructor, before subclass constructors and field
        // initializers have run. getDialogLabel, getDialogTitle and getActivity therefore must not
        // depend on subclass instance fields.
        initialize();
    }

    private void initialize() {
        try {
            //create the manual id activity and settup the dataflow
            Activity inputID = new ManualIDInputActivity(getDialogLabel(), getDialogTitle());
            inputID.configure(new SimpleConfigurationBean(""));


            inputPipe = new SimpleDataPipe();
            inputID.getInputPort("fire").addPipe(inputPipe);

            DataPipe pipe = new SimpleDataPipe();
            inputID.getOutputPort("id").addPipe(pipe);

            //create the NCBI efectch activity and set up the dataflow
            Activity NCBIActivity = getActivity();


            //pipe the output of the ID input into the activity input
            NCBIActivity.getInputPort("id").addPipe(pipe);

            //pipe the output to text
            DataPipe outputPipe = new SimpleDataPipe();
            NCBIActivity.getOutputPort("outputText").addPipe(outputPipe);
            outputPipe.setSink(this);


            //pipe the output to id
            DataPipe idPipe = new SimpleDataPipe();
            NCBIActivity.getOutputPort("id").addPipe(idPipe);
            idPipe.setSink(this);
            
        } catch (ActivityConfigurationException ex) {
            LOGGER.log(Level.SEVERE, "COnfiguration exception in NCBI EFectch activity", ex);
        }

    }

    abstract String getDialogLabel() ;
    abstract  String getDialogTitle() ;

    protected abstract Activity getActivity() throws ActivityConfigurationException;


    @Override
    public ActivityTask execute (){

        final ActivityTask at = new ActivityTask();

        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The empty container serves only to trigger the fire port. The task travels
                // inside the event so that results coming out of the pipes can find it.
                DataContainer dc = DataContainerFactory.create("");
                inputPipe.data(new ActivityEvent(at, "fire", dc));
            }
        };
        Counter.pour(run);

        return at;

    }


    @Override
    public void data(ActivityEvent event) {
            // Each result event carries the task created in execute, so events from both the
            // outputText and id pipes reach the run that started them.
            ActivityTask at = event.getTask();
            at.notifyActivity(event);
    }
}
