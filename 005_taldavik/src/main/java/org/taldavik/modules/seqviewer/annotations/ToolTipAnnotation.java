/*
 * Supplies hover tooltips for the sequence viewer by finding the feature under the cursor.
 * getShortDescription stores the attached line part and the document's editor cookie in fields,
 * returns null at once, and posts this annotation to the default request processor. run then opens
 * the document, turns line and column into a character offset, asks describeAt for the feature
 * text and publishes it as a short-description property change. The two fields are the only state
 * shared between the caller's thread and the background run, and run returns without effect unless
 * both are set.
 */
package org.taldavik.modules.seqviewer.annotations;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.biojavax.bio.seq.RichFeature;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqviewer.BioFont;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.CDSUniline;
import org.taldavik.modules.seqviewer.features.CDSUniliner;
import org.taldavik.modules.seqviewer.features.SiteLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.openide.cookies.EditorCookie;
import org.openide.loaders.DataObject;
import org.openide.text.Annotation;
import org.openide.text.DataEditorSupport;
import org.openide.text.Line;
import org.openide.text.NbDocument;
import org.openide.util.RequestProcessor;

@SuppressWarnings("ALL")
public class ToolTipAnnotation extends Annotation implements Runnable {

    private static final Logger logger = Logger.getLogger(ToolTipAnnotation.class.getName());

    /**
     * Line part whose tooltip was last requested; written by getShortDescription and read by run
     * on the request-processor thread.
     */
    private Line.Part linePart;
    private EditorCookie editorCookie;

    /**
     * Always returns null, because the real text arrives later through the property change fired
     * from run. Each early return skips posting the task: no attached part, no data object for the
     * line, or a ViewerCookie that is missing or is not also an EditorCookie.
     */
    public String getShortDescription() {
        Line.Part part = (Line.Part) getAttachedAnnotatable();
        if (part == null) {
            return null;
        }

        Line line = part.getLine();
        DataObject dob = DataEditorSupport.findDataObject(line);
        if (dob == null) {
            return null;
        }
        ViewerCookie viewerCookie = (ViewerCookie) dob.getLookup().lookup(ViewerCookie.class);
        if (viewerCookie == null) {
            return null;
        }
        if (!(viewerCookie instanceof EditorCookie)) {
            return null;
        }

        linePart = part;
        editorCookie = (EditorCookie) viewerCookie;

        // Posting to the default request processor keeps opening the document and searching its
        // lines off the caller's thread.
        RequestProcessor rp = RequestProcessor.getDefault();
        rp.post(this);

        return null;
    }

    public void run() {
        if (linePart == null || editorCookie == null) {
            return;
        }

        StyledDocument sd;
        try {
            sd = editorCookie.openDocument();
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            return;
        }

        // The offset of the line start plus the part's column gives the character offset; for
        // example, a line starting at 240 with column 7 gives offset 247.
        int lineOffset = NbDocument.findLineOffset(sd,
                 linePart.getLine().getLineNumber());
        lineOffset += linePart.getColumn();

        String descOnLine = describeAt((ViewerDocument) sd, lineOffset);
        if (descOnLine == null) {
            return;
        }

        // Descriptions longer than 100000 characters are cut to that length and end with an
        // ellipsis.
        if (descOnLine.length() > 100000) {
            descOnLine = descOnLine.substring(0, 100000) + "...";
        }
        // Firing the short-description change with the computed text is how the tooltip reaches
        // the editor.
        firePropertyChange(Annotation.PROP_SHORT_DESCRIPTION, null, descOnLine);
    }

    public String getAnnotationType() {
        return null;
    }
    
    /**
     * Returns null for an unreadable offset, a blank character, or a line that is neither a
     * SiteLine nor a CDSUniline. A SiteLine yields the feature site at that exact offset, if there
     * is one. A CDSUniline yields its container's whole feature, whichever character is hovered.
     */
    private static String describeAt(ViewerDocument doc, int offset) {
        ViewLine leaf = doc.getCachedLeafLine(0, offset);
        char[] chars = null;
        try {
            chars = doc.getChars(offset, 1);
        } catch (BadLocationException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }

        if (chars == null) {
            return null;
        }

        char c = chars[0];
        // Line breaks, other whitespace, and the characters BioFont treats as blank never get a
        // tooltip.
        if (Character.isWhitespace(c) || c == '\n' || c == '\r') {
            return null;
        }
        if (BioFont.isWhitespace(c)) {
            return null;
        }

        if (leaf instanceof SiteLine) {
            SiteLine sl = (SiteLine) leaf;
            FeatureSite fs = sl.getFeatureSiteAtOffset(offset);
            if (fs != null) {
                return FeatureUtilities.getShortDescription(fs.getFeature());
            }
        } else if (leaf instanceof CDSUniline) {
            CDSUniline cdsl = (CDSUniline) leaf;
            CDSUniliner cdsLiner = (CDSUniliner) cdsl.getContainer();
            return FeatureUtilities.getShortDescription(cdsLiner.getRichFeature());
        }
        
        return null;
    }
}
