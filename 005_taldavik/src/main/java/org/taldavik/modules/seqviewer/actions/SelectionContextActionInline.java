package org.taldavik.modules.seqviewer.actions;

import java.util.Collection;

import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.valnetra.modules.corelite.contextmenus.Context2Action;

/**
 * Inline context action, enabled only while a viewer is open for the ViewerCookie in the global
 * selection.
 */
public class SelectionContextActionInline
        extends Context2Action {
    private Lookup context;
    public SelectionContextActionInline() {
        super();
        ((Context2Action)this).setInline(true);
        // The global context is kept, so isEnabled reflects the selection at the time it is
        // called.
        context = Utilities.actionsGlobalContext();
    }
    /**
     * Return true if the global context contains a ViewerCookie
     * with open viewers.
     */
    public boolean isEnabled() {
        Collection coll = context.lookupAll(ViewerCookie.class);
        if(!coll.isEmpty()) {
          // but see if there are viewers open
          SequenceViewerSupport sup = (SequenceViewerSupport) coll.iterator().next();
          SequenceViewerComponent[] viewers = SequenceViewerComponent.viewers(sup, true);
          if(viewers != null && viewers.length > 0) { return true; }
        }
        return false;
    }
    /**
     * Always return false!
     */
    protected boolean isIconDrawn() {
        return false;
    }
    /**
     * No help.
     *
     * @return the HelpCtx value
     */
    public HelpCtx getHelpCtx() {
        return null;
    }
}
