/*
 * Describes a port by id, type and depth, and lets data pipes be attached or detached.
 */
package org.mellavio.modules.bistro.activity;

import org.mellavio.modules.bistro.dataflow.DataPipe;

public interface Port
{

   String getId();

   String getType();


   int getDepth();


   void addPipe(DataPipe channel);

   boolean removePipe(DataPipe channel);

}
