/*
 * Node capability that hands out the RichFeature a node represents.
 */
package org.taldavik.modules.seqcore.sequences.features;

import org.biojavax.bio.seq.RichFeature;
import org.openide.nodes.Node;

public interface RichFeatureCookie extends Node.Cookie {
    public RichFeature getFeature();
}
