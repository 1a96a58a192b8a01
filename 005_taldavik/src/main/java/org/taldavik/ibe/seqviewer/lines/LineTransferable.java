/*
 * Clipboard operations on lines, each action paired with a query saying whether it applies.
 */
package org.taldavik.ibe.seqviewer.lines;

public interface LineTransferable {
	public abstract void cut();
	public abstract boolean canCut();
	public abstract void copy();
	public abstract boolean canCopy();
	public abstract void paste();
	public abstract boolean canPaste();

}
