/*
 * Provides a static main that sounds the default AWT toolkit beep six times and then returns,
 * doing nothing else.
 */
package org.netbeans.upgrade;

import java.awt.Toolkit;
import java.util.logging.Logger;

public final class AutoUpgrade {
    
  private final static Logger logger =
      Logger.getLogger(AutoUpgrade.class.getName());

    public static void main( String[] args) throws Exception {
        // signal with a series of beeps
        for(int i = 0; i < 6; i++)
            Toolkit.getDefaultToolkit().beep();
    }
}
