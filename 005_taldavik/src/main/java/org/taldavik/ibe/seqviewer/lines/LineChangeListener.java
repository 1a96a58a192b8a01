/*
 * Callback handed a LineChangeEvent when a container's lines change.
 */
package org.taldavik.ibe.seqviewer.lines;

import java.util.EventListener;

public interface LineChangeListener extends EventListener {

    void LineChanged(final LineChangeEvent evt);
}
