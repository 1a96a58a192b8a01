/*
 * Combines the open and view operations with the node cookie marker type.
 */
package org.taldavik.ibe.taldavik.cookies;

import org.taldavik.ibe.taldavik.actions.Seeable;
import org.openide.nodes.Node;

public interface SeeCookie extends Seeable, Node.Cookie {
}
