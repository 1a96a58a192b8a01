/*
 * Port variant that accepts incoming activity events through inputData.
 */
package org.mellavio.modules.bistro.activity;

import org.mellavio.modules.bistro.task.ActivityEvent;

public interface InputPort extends Port
{

   void inputData(ActivityEvent de);

}
