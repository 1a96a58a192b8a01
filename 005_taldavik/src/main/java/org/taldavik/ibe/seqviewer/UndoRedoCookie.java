/*
 * Node cookie that hands out an UndoRedo manager through UndoRedo().
 */
package org.taldavik.ibe.seqviewer;

import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;

public interface UndoRedoCookie extends Node.Cookie {

    public UndoRedo UndoRedo();
}
