/*
 * Marker node cookie; ViewerCenter finds the viewer support under this type.
 */
package org.taldavik.ibe.seqviewer;

import org.openide.nodes.Node;

public interface ViewerCookie extends Node.Cookie {
}
