/*
 * Gathers each running task's inputs for this activity and runs execute once every input port has
 * data. Subclasses declare ports through addInputPort and addOutputPort, and each input port id
 * becomes a null slot in inputModel. notifyActivity copies that template into a new per-task map
 * in taskMap and fills it as events arrive. A completed map is removed and passed to execute
 * through Counter.percolate, and the results go to the output ports with matching ids.
 */
package org.mellavio.modules.bistro.activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.bistro.activity.rest.HTTPException;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.ActivityTask;
import org.mellavio.modules.bistro.task.CancelledByUserException;
import org.mellavio.modules.bistro.task.Counter;
import org.mellavio.modules.bistro.task.TaskExecutionException;
import org.openide.awt.StatusDisplayer;

/**
 * Abstract implementation of {@link Activity<ConfigType>}.
 */
public abstract class AbstractActivity<ConfigType> implements Activity<ConfigType>
{

   private static final Logger LOGGER = Logger.getLogger(
         AbstractActivity.class.getName());

   private Set<Port> inputPorts;
   private Set<Port> outputPorts;
   private Map<String, DataContainer> inputModel;
   /**
    * Holds the partly filled input maps by task; every access goes through synchronized methods.
    */
   private Map<ActivityTask, Map<String, DataContainer>> taskMap;

   public AbstractActivity()
   {
      initialize();
   }

   private void initialize()
   {
      inputPorts = new HashSet<Port>();
      outputPorts = new HashSet<Port>();
      taskMap = new HashMap<ActivityTask, Map<String, DataContainer>>();
      inputModel = new HashMap<String, DataContainer>();
   }

   @Override
   public Set<Port> getInputPorts()
   {
      return inputPorts;
   }

   @Override
   public Port getInputPort(String name)
   {
      // Linear search by id. Returns null when no port matches and throws NullPointerException if
      // name is null.
      for (Port p : inputPorts)
      {
         if (name.equals(p.getId()))
         {
            return p;
         }
      }
      return null;
   }

   protected void addInputPort(InputPort port)
   {
      inputPorts.add(port);
      // The null value marks the port as still waiting for data in every per-task copy.
      inputModel.put(port.getId(), null); // Used as template!
   }

   protected void removeInputPorts()
   {
      inputPorts.clear();
   }

   @Override
   public Set<Port> getOutputPorts()
   {
      return outputPorts;
   }

   @Override
   public Port getOutputPort(String name)
   {
      for (Port p : outputPorts)
      {
         if (name.equals(p.getId()))
         {
            return p;
         }
      }
      return null;
   }

   protected void addOutputPort(OutputPort port)
   {
      outputPorts.add(port);
   }

   protected void removeOutputPorts()
   {
      outputPorts.clear();
   }

   private synchronized void cancelTask(ActivityTask task)
   {
      taskMap.remove(task);
   }

   @Override
   public synchronized void notifyActivity(ActivityEvent ae)
   {
      final ActivityTask task = ae.getTask();
      Map<String, DataContainer> inputMap = taskMap.get(task);
      // An event for a finished task discards the inputs gathered for it instead of starting
      // execution.
      if (task.isFinished())
      {
         taskMap.remove(task);
         return;
      }
      if (inputMap == null)
      {
         inputMap = new HashMap<String, DataContainer>();
         inputMap.putAll(inputModel);
         taskMap.put(task, inputMap);
      }
      // A repeated event for the same port overwrites the earlier data, and a null payload leaves
      // the slot waiting. Example with ports a and b: the event for a is stored and the loop
      // returns on b, and the later event for b completes the map.
      inputMap.put(ae.getId(), ae.getData());
      // data are all present?
      for (String pname : inputMap.keySet())
      {
         if (inputMap.get(pname) == null)
         {
            return;
         }
      }
      final Map<String, DataContainer> map = inputMap;
      // Removed before execution, so a further event for this task starts a new map rather than
      // running execute twice on this one.
      taskMap.remove(task);
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               // The actual execution of this Activity
               Map<String, DataContainer> outputMap = execute(map);
               // Output keys with no matching output port are dropped without notice.
               for (String portid : outputMap.keySet())
               {
                  final Port p = getOutputPort(portid);
                  if (p != null)
                  {
                     ActivityEvent de = new ActivityEvent(task, p.getId(), outputMap.get(portid));
                     ((OutputPort) p).outputData(de);
                  }
               }
            }
            catch (TaskExecutionException ex)
            {
               // HTTP failures show their status code in the status bar, user cancellation stays
               // quiet, and all other failures are logged; in every case the task is cancelled.
               if (ex instanceof HTTPException)
               {
                  String message = "Could not process requet: HTTP Exception with error code " +
                        ((HTTPException)ex).getStatusCode();
                  StatusDisplayer.getDefault().setStatusText(message);
               }
               else
               if (!(ex instanceof CancelledByUserException))
               {
                  LOGGER.log(Level.INFO, "Exception during activity execution", ex);
               }
               task.cancel();
               cancelTask(task);
            }
         }
      };
      Counter.percolate(r);
   }

   /**
    * Executes this activity on the collected inputs.
    *
    * @param inputs Input data keyed by input port id
    * @return Output data keyed by output port id
    * @throws TaskExecutionException If the execution fails
    */
   abstract protected Map<String, DataContainer> execute(Map<String, DataContainer> inputs)
         throws TaskExecutionException;

}
