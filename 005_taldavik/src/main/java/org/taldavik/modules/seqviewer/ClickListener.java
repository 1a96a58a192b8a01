/*
 * Receives ClickEvents through two callbacks, viewClicked and viewUnclicked.
 */
package org.taldavik.modules.seqviewer;

import java.util.EventListener;

public interface ClickListener extends EventListener {

    void viewClicked(ClickEvent e);
    void viewUnclicked(ClickEvent e);

}
