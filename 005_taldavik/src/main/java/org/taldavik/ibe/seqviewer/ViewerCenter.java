/*
 * Static entry points that tie a DataObject to a sequence viewer. createSequenceViewer builds a
 * SequenceViewerSupport over a ViewerEnv for the object. closeSequenceViewer and
 * createViewerElement find that support again by looking up ViewerCookie in the object's lookup
 * and casting the result to SequenceViewerSupport, so whatever answers that lookup must be one.
 */
package org.taldavik.ibe.seqviewer;

import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.openide.loaders.DataObject;
import org.openide.text.CloneableEditorSupport;

public final class ViewerCenter {

    private ViewerCenter() {
    }

    public static CloneableEditorSupport createSequenceViewer(DataObject dobj) {
        SequenceViewerSupport.ViewerEnv ees = new SequenceViewerSupport.ViewerEnv(dobj);
        return new SequenceViewerSupport(ees);
    }
    
    public static void closeSequenceViewer(DataObject dobj) {
        SequenceViewerSupport ses =
            (SequenceViewerSupport)
                (dobj.getLookup().lookup(ViewerCookie.class));
        // No viewer cookie in the lookup means no viewer, so closing does nothing.
        if (ses != null)
        {
            ses.closeViewer();
        }
    }
    
    public static MultiViewElement createViewerElement(DataObject dobj) {
        SequenceViewerSupport ses = 
            (SequenceViewerSupport)(dobj.getLookup().lookup(ViewerCookie.class));
        return new SequenceViewerComponent(ses);
    }
  public static final String MV_SEQVIEW_ID =
      "VIEWER_TAB";
}
