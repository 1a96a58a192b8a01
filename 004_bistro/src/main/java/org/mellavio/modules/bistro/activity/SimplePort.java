/*
 * Holds a fixed port identity (id, type, depth and owning activity) plus a plain ArrayList of
 * attached pipes; subclasses add the pipe wiring. The list accepts duplicates, and removePipe
 * drops only the first equal entry, returning false when there is none.
 */
package org.mellavio.modules.bistro.activity;

import java.util.ArrayList;
import java.util.List;

import org.mellavio.modules.bistro.dataflow.DataPipe;

public class SimplePort implements Port
{

   private final String id;
   private final String type;
   private final int depth;
   private final Activity activity;

   private final List<DataPipe> pipes;

   public SimplePort(String id, String type, int depth, Activity activity)
   {
      this.id = id;
      this.type = type;
      this.depth = depth;
      this.activity = activity;

      this.pipes = new ArrayList<DataPipe>();
   }

   @Override
   public String getId()
   {
      return id;
   }

   @Override
   public String getType()
   {
      return type;
   }

   @Override
   public int getDepth()
   {
      return depth;
   }

   @Override
   public void addPipe(DataPipe pipe)
   {
      pipes.add(pipe);
   }

   @Override
   public boolean removePipe(DataPipe pipe)
   {
      return pipes.remove(pipe);
   }

   @Override
   public String toString()
   {
      // For example, a SimpleInputPort with id seq prints as "SimpleInputPort seq".
      return getClass().getSimpleName() + " " + getId();
   }

   protected Activity getActivity()
   {
      return activity;
   }

}
