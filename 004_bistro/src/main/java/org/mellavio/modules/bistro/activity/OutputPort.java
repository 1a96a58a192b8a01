/*
 * Port variant that sends activity events out through outputData.
 */
package org.mellavio.modules.bistro.activity;

import org.mellavio.modules.bistro.task.ActivityEvent;

public interface OutputPort extends Port
{

   void outputData(ActivityEvent de);

}
