package org.mellavio.modules.biocore.seqfiles.raw;

import org.openide.loaders.DataNode;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;

/**
 * Leaf node for a raw sequence file, with the raw icon and a short description.
 */
public class RawNode extends DataNode {

    private static final String RAW_ICON_BASE
            = "org/mellavio/modules/biocore/resources/raw.gif";

    public RawNode(RawDataObject obj) {
        // Children.LEAF: the file node has nothing to expand.
        super(obj, Children.LEAF);
        // Resolved on the classpath, with the file extension included.
        setIconBaseWithExtension(RAW_ICON_BASE);
        setShortDescription(NbBundle.getMessage(RawNode.class, "LBL_RawNodeShortDescription"));
    }
}
