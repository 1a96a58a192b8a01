/*
 * Event whose source is the LineContainer whose lines have changed.
 */
package org.taldavik.ibe.seqviewer.lines;

import java.util.EventObject;

public class LineChangeEvent extends EventObject {

    public LineChangeEvent(final LineContainer cont) {
        super(cont);
    }
}
