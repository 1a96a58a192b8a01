/*
 * Describes the sequence-viewer tab of a multi-view editor window for one DataObject.
 * createElement finds the ViewerCookie in the data object's lookup and builds a
 * SequenceViewerComponent on it. The other methods give the tab's caption from the resource
 * bundle, its icon, default help and a fixed ID. Externalization writes and reads back only the
 * data object.
 */
package org.taldavik.modules.seqviewer;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.logging.Logger;

import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.netbeans.core.spi.multiview.MultiViewDescription;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.openide.loaders.DataObject;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class ViewerDescription implements Serializable,MultiViewDescription{

    private static final long serialVersionUID=200812261844000L;
    private static final Logger logger = Logger.getLogger(ViewerDescription.class.getName());
    private DataObject                  dataObject;
    public static final String seqviewicon = "org/taldavik/modules/seqviewer/resources/seqview.gif";

    /**
     * Leaves dataObject null, so createElement can only work after readExternal has set it.
     */
    private ViewerDescription(){
    }
    @SuppressWarnings("static-access")
    public ViewerDescription (DataObject obj) {
        dataObject = obj;
    }    
    public MultiViewElement createElement() {
        // The cookie found must also be a CloneableEditorSupport, or the cast throws
        // ClassCastException; if no cookie is found, null is passed on to the component.
        CloneableEditorSupport ces = (CloneableEditorSupport)dataObject.getLookup().lookup(ViewerCookie.class);
        SequenceViewerComponent comp = new SequenceViewerComponent(ces);        
        return comp;
    }

    public java.lang.String getDisplayName() {
        return NbBundle.getMessage ( ViewerDescription.class, "CTL_ViewerTabCaption");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public Image getIcon() {
        return ImageUtilities.loadImage(seqviewicon);
    }

    /**
     * With PERSISTENCE_NEVER, the window system does not save this tab between sessions.
     */
    public int getPersistenceType() {
        return org.openide.windows.TopComponent.PERSISTENCE_NEVER;
    }

    public java.lang.String preferredID() {
        return "VIEWER_TAB";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject (dataObject);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Object obj = in.readObject ();
        // An object of any other type is ignored, and the current dataObject stays as it was.
        if (obj instanceof DataObject) {
            dataObject = (DataObject)obj;
        }
    }
}
