/*
 * Output port that becomes the source of each attached pipe and also registers that pipe as a data
 * listener. outputData calls every listener in turn while holding the listener list's monitor. As
 * a result, add and remove calls from other threads wait until a delivery completes.
 */
package org.mellavio.modules.bistro.activity;

import java.util.ArrayList;
import java.util.List;

import org.mellavio.modules.bistro.dataflow.DataListener;
import org.mellavio.modules.bistro.dataflow.DataPipe;
import org.mellavio.modules.bistro.task.ActivityEvent;

public class SimpleOutputPort extends SimplePort implements OutputPort
{

   /**
    * Guarded by its own monitor in all three methods that touch it.
    */
   private final List<DataListener> dataListeners;

   public SimpleOutputPort(String name, String type, int depth, Activity activity)
   {
      super(name, type, depth, activity);
      this.dataListeners = new ArrayList<DataListener>();
   }

   protected void addDataListener(DataListener l)
   {
      synchronized (dataListeners)
      {
         dataListeners.add(l);
      }
   }

   protected void removeDataListener(DataListener l)
   {
      synchronized (dataListeners)
      {
         dataListeners.remove(l);
      }
   }

   @Override
   public void addPipe(DataPipe pipe)
   {
      super.addPipe(pipe);
      pipe.setSource(this);
      addDataListener(pipe);
   }

   @Override
   public boolean removePipe(DataPipe pipe)
   {
      // The pipe stops listening too, so nothing more flows into it.
      removeDataListener(pipe);
      return super.removePipe(pipe);
   }

   @Override
   public void outputData(ActivityEvent de)
   {
      synchronized (dataListeners)
      {
         for (DataListener l : dataListeners)
         {
            // Listener maker must introduce another thread!
            l.data(de);
         }
      }
   }

}
