/*
 * Lets a line decide whether the object selected in a SequenceViewerComponent can be edited, and
 * carry out the edit with an int result; the three strings name edit kinds.
 */
package org.taldavik.ibe.seqviewer.lines;

import org.taldavik.modules.seqviewer.SequenceViewerComponent;

public interface LineEditable {
    public static final String DELETE ="delete";
    public static final String INSERT_SENS ="edit-sens";
    public static final String INSERT_INVERSE ="edit-inverse";

    public boolean canEdit(SequenceViewerComponent seqviewer, Object selobject);
    
    public int editLine(SequenceViewerComponent seqviewer, Object selobject);
}
