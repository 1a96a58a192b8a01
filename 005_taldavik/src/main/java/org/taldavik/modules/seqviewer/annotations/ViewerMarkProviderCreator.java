/*
 * Lets the error stripe fetch the shared per-document ViewerMarkProvider, so marks published
 * through it reach that editor pane.
 */
package org.taldavik.modules.seqviewer.annotations;

import javax.swing.text.JTextComponent;

import org.netbeans.modules.editor.errorstripe.privatespi.MarkProvider;
import org.netbeans.modules.editor.errorstripe.privatespi.MarkProviderCreator;

public class ViewerMarkProviderCreator implements MarkProviderCreator {

    public MarkProvider createMarkProvider(JTextComponent editorPane) {
        return ViewerMarkProvider.get(editorPane.getDocument());
    }

}
