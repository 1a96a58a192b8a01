/*
 * Supplies a list of ViewLine rows and reports changes to registered LineChangeListeners;
 * invalidate and update are left to implementers.
 */
package org.taldavik.ibe.seqviewer.lines;

import java.util.List;

import org.taldavik.modules.seqviewer.lines.ViewLine;

public interface LineContainer {

    void addLineChangeListener(LineChangeListener list);

    void removeLineChangeListener(LineChangeListener list);

    void invalidate();

    void update();

    List<ViewLine> getLines();

}
