/*
 * Sets up the NetBeans editor UI for the sequence viewer. On install it runs the default setup
 * first. It then writes to the "text/biology-seq-viewer" preferences to hide the text limit line
 * and make Alt the hyperlink modifier. It also gives a lazily created ViewerStatusBar and lets
 * same-package code set the glyph gutter.
 */
package org.taldavik.modules.seqviewer;

import java.awt.event.InputEvent;
import java.util.prefs.Preferences;

import javax.swing.text.JTextComponent;

import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.editor.GlyphGutter;
import org.netbeans.editor.StatusBar;
import org.netbeans.modules.editor.NbEditorUI;
import org.openide.util.Lookup;

public class ViewerEditorUI extends NbEditorUI{
    private StatusBar statusBar;
    public ViewerEditorUI(){
        super();
    }
    @Override
    protected void installUI(JTextComponent componentLocal){        
        final String mimeType = "text/biology-seq-viewer";
        super.installUI(componentLocal);
        // the viewer hides the text limit line
        final MimePath minePath = MimePath.parse(mimeType);
        final Lookup mimeLookup =
                MimeLookup.getLookup(minePath);
        final Preferences prefs =
                mimeLookup.lookup(Preferences.class);
        // These preferences belong to the MIME type rather than to componentLocal, so they apply
        // to every viewer of that type and are written again on each install.
        prefs.putBoolean("text-limit-line-visible",
                false);
        prefs.putInt("hyperlink-activation-modifiers",
                InputEvent.ALT_DOWN_MASK);
    }
    @Override
    public StatusBar getStatusBar(){
        // Created on the first request and reused afterwards.
        if (statusBar == null) {
            statusBar = new ViewerStatusBar(this);
        }
        return statusBar;
    }
    final void applyGlyphGutter(GlyphGutter gg) {
        super.setGlyphGutter(gg);
    }
}
