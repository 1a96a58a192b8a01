/*
 * Input port that becomes the sink of each pipe attached to it and forwards every received event
 * to its owning activity's notifyActivity. The hand-off goes through Counter.pour instead of
 * calling inputData in the caller of data.
 */
package org.mellavio.modules.bistro.activity;

import org.mellavio.modules.bistro.dataflow.DataListener;
import org.mellavio.modules.bistro.dataflow.DataPipe;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.Counter;

public class SimpleInputPort extends SimplePort implements InputPort, DataListener
{

   public SimpleInputPort(String id, String type, int depth, Activity activity)
   {
      super(id, type, depth, activity);
   }

   @Override
   public void addPipe(DataPipe pipe)
   {
      super.addPipe(pipe);
      pipe.setSink(this);
   }

   @Override
   public void data(final ActivityEvent de)
   {
      Counter.pour(new Runnable()
      {
         public void run()
         {
            inputData(de);
         }
      });
   }

   public void inputData(ActivityEvent de)
   {
      getActivity().notifyActivity(de);
   }

}
