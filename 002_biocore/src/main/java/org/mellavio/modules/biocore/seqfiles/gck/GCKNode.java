/*
 * Node shown for a GCK data object. It is a leaf unless children are passed in, and it uses the
 * gck.gif icon with a short description read once from the bundle when the class loads.
 */
package org.mellavio.modules.biocore.seqfiles.gck;

import java.util.logging.Logger;

import org.openide.loaders.DataNode;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;

public class GCKNode extends DataNode {
    private static String shortdesc = NbBundle.getMessage(
            GCKNode.class, "LBL_GCKNodeShortDescription");
    
    private static final String GCK_ICON_BASE
            = "org/mellavio/modules/biocore/resources/gck.gif";
    
    private static final Logger LOGGER
            = Logger.getLogger(GCKNode.class.getName());
            
    public GCKNode(GCKDataObject obj) {
        this(obj, Children.LEAF);
    }
    
    public GCKNode(GCKDataObject obj, Children ch) {
        super(obj, ch);
        setIconBaseWithExtension(GCK_ICON_BASE);
        setShortDescription(shortdesc);
    }
}
