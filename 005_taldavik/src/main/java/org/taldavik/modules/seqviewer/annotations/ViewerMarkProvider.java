/*
 * Feeds coloured marks to the editor's error stripe for viewer documents. get keeps one provider
 * per document in a weak map that holds weak references, and creates a new provider whenever the
 * previous one has been collected. Callers build marks with createMarks, which reads the document
 * under render, and publish them with setMarks under a string key. Each key's list replaces the
 * previous list for that key. The combined list returned by getMarks is rebuilt from every key and
 * announced through a PROP_MARKS property change.
 */
package org.taldavik.modules.seqviewer.annotations;

import java.awt.Color;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.netbeans.modules.editor.errorstripe.privatespi.Mark;
import org.netbeans.modules.editor.errorstripe.privatespi.MarkProvider;
import org.netbeans.modules.editor.errorstripe.privatespi.Status;
import org.openide.text.NbDocument;

public class ViewerMarkProvider extends MarkProvider {

    private static final Logger logger =
        Logger.getLogger(ViewerMarkProvider.class.getName());

    /**
     * Keys and values are both weak, so the map keeps neither documents nor providers alive; get
     * may therefore hand out a fresh, empty provider for a document whose earlier provider was
     * dropped.
     */
    private static Map<Document, Reference<ViewerMarkProvider>> providersByDocument =
        new WeakHashMap<Document, Reference<ViewerMarkProvider>>();
    
    /**
     * Marks for each caller key; marks holds all of these lists joined in the map's iteration
     * order.
     */
    private Map<String, List<Mark>> marksByKey;
    private List<Mark> marks;

    /**
     * Synchronized on the class so that two callers asking for the same document share one
     * provider instead of each creating one.
     */
    public synchronized static ViewerMarkProvider get(Document doc) {
        Reference<ViewerMarkProvider> ref = providersByDocument.get(doc);
        ViewerMarkProvider vmp = (ref != null ? ref.get() : null);
        if (vmp == null) {
            vmp = new ViewerMarkProvider();
            providersByDocument.put(doc, new WeakReference(vmp));
        }
        return vmp;
    }

    private ViewerMarkProvider() {
        this.marksByKey = new HashMap<String, List<Mark>>();
        // Starts as an immutable empty list; setMarks replaces the field with a new list rather
        // than changing the current one.
        this.marks = Collections.<Mark>emptyList();
    }

    public synchronized List getMarks() {
        return marks;
    }

    /**
     * Null or empty newMarks removes the key, and nothing is fired if the key was absent.
     * Otherwise the marks are copied and stored under the key. Either way a new combined list is
     * built, so listeners receive distinct old and new lists; for example, key A with 2 marks and
     * key B with 3 marks give 5 combined marks.
     */
    public void setMarks(Collection<Mark> newMarks, String key) {
        if (newMarks == null || newMarks.isEmpty()) {
            if (marksByKey.containsKey(key)) {
                marksByKey.remove(key);

                List<Mark> oldMarks = marks;
                marks = new ArrayList<Mark>();
                Set<String> keys = marksByKey.keySet();
                for (String k : keys) {
                    marks.addAll(marksByKey.get(k));
                }
                firePropertyChange(PROP_MARKS, oldMarks, marks);
            }
        } else {
            List<Mark> newMarkList = new ArrayList<Mark>(newMarks);
            marksByKey.put(key, newMarkList);

            List<Mark> oldMarks = marks;
            marks = new ArrayList<Mark>();
            Set<String> keys = marksByKey.keySet();
            for (String k : keys) {
                marks.addAll(marksByKey.get(k));
            }

            firePropertyChange(PROP_MARKS, oldMarks, marks);
        }
    }

    /**
     * Builds one mark per [start, end] pair, all with the same colour and tooltip. The work runs
     * under document.render so the length check and the position creation see one consistent
     * document. A pair whose start is at or past the length is dropped, and a pair rejected with
     * BadLocationException is logged and skipped. With length 100, for example, [100, 120] is
     * dropped while [90, 95] becomes a mark. Positions from createPosition move with later edits,
     * so marks keep tracking their text.
     */
    public static Collection<Mark> createMarks(final Document document,
             final List<int[]> positions,
             final Color color, final String tooltip) {
        final List<Mark> marks = new LinkedList<Mark>();

        document.render(new Runnable() {
            public final void run() {
                for (int[] pos : positions) {
                    try {
                        if (pos[0] < document.getLength()) {
                            marks.add(new ViewerMark(
                                 document,
                                 document.createPosition(pos[0]),
                                 document.createPosition(pos[1]),
                                 color,
                                 tooltip
                                ));
                        }
                    } catch (BadLocationException ex) {
                        logger.log(Level.FINE, "", ex);
                    }
                }
            }
        });

        return marks;
    }

    /**
     * Works like the single-tooltip variant but pairs tooltips with positions in order; once the
     * tooltips run out, the remaining marks get an empty description. A dropped position still
     * uses up its tooltip, so each tooltip stays paired with the position at the same index.
     */
    public static Collection<Mark> createMarks(final Document document,
             final List<int[]> positions,
             final Color color, final List<String> tooltips) {
        final List<Mark> marks = new LinkedList<Mark>();
        final List<String> desc = tooltips;

        document.render(new Runnable() {
            public final void run() {
                Iterator<String> tType = desc.iterator();
                for (int[] pos : positions) {
                    String desc = "";
                    if (tType.hasNext()) {
                        desc = tType.next();
                    }
                    try {
                        if (pos[0] < document.getLength()) {
                            marks.add(new ViewerMark(
                                 document,
                                 document.createPosition(pos[0]),
                                 document.createPosition(pos[1]),
                                 color,
                                 desc
                                ));
                        }
                    } catch (BadLocationException ex) {
                        logger.log(Level.FINE, "", ex);
                    }
                }
            }
        });

        return marks;
    }

    /**
     * Error-stripe mark spanning two tracked positions, with a fixed type, OK status and priority
     * 1000.
     */
    static final class ViewerMark implements Mark {

        private Document document;
        private javax.swing.text.Position start;
        private javax.swing.text.Position end;
        private Color color;
        private String description;

        public ViewerMark(Document document, javax.swing.text.Position start,
                 javax.swing.text.Position end, Color color, String description) {
            this.document = document;
            this.start = start;
            this.end = end;
            this.color = color;
            this.description = description;
        }
        
	public final int getType() {
            return 1;
	}

	public final Status getStatus() {
            return Status.STATUS_OK;
	}

	public final int getPriority() {
            return 1000;
	}

	public final Color getEnhancedColor() {
            return color;
	}
	
	public final int[] getAssignedLines() {
            int[] lines = new int[2];

            int lineStart = NbDocument.findLineNumber((StyledDocument) document, start.getOffset());
            if (start.getOffset() != end.getOffset()) {
                int lineEnd = NbDocument.findLineNumber((StyledDocument) document, end.getOffset());
                lines = new int[] { lineStart, lineEnd };
            } else {
                lines = new int[] { lineStart, lineStart };
            }

            return lines;
	}
	
	public final String getShortDescription() {
            return description;
	}
	
    }
}
