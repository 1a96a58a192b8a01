/*
 * Renders an ABI trace at STEP pixels per trace point: cutoff and selection shading first, then
 * the four coloured curves, then the base letters along the top. The trace is fetched from the
 * data object on each use, while selection and cutoffs live in this panel's fields and every
 * setter repaints. Base boundaries are the midpoints between neighbouring call positions, which
 * shading and scrolling use, and mouse presses and drags select the base whose call lies nearest.
 */
package org.taldavik.modules.traceviewer.abi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.biojava.bio.program.abi.ABITrace;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.modules.traceviewer.SelectionProvider;

/**
 * Draws the four curves of an ABI trace with the base calls above them, the cutoff zones and the
 * selection. Pressing and dragging the mouse selects bases.
 *
 * <p>Selections are {first base, end} with 0-based bases and an exclusive end, {0,0} when nothing
 * is selected. Cutoffs are as in {@link ABIDataObject}: the low one is the 0-based first kept base,
 * the high one the 1-based last kept base, 0 meaning none.</p>
 */
class ABITracePanel extends JPanel implements SelectionProvider {

    /** Pixels per trace point. */
    private static final int STEP = 2;
    /** Height of the band with the base letters. */
    private static final int LETTERS = 20;

    /**
     * Slot k is the same base here, in COLORS and in the "ACGT" lookup of paintComponent.
     */
    private static final AtomicSymbol[] BASES = {DNATools.a(), DNATools.c(), DNATools.g(), DNATools.t()};
    private static final Color[] COLORS = {new Color(0, 160, 0), Color.BLUE, Color.BLACK, Color.RED};

    private final ABIDataObject abiDO;

    /**
     * Any selEnd not above selStart counts as no selection, both for painting and for getSymbols.
     */
    private int selStart;
    private int selEnd;
    /**
     * The cutoffs are copied from the data object once, in the constructor; after that only
     * setCutoffs changes them.
     */
    private int lowCutoff;
    private int highCutoff;

    ABITracePanel(ABIDataObject abiDO) {
        this.abiDO = abiDO;
        int[] cuts = abiDO.getCutoffs();
        lowCutoff = cuts[0];
        highCutoff = cuts[1];
        setBackground(Color.WHITE);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        MouseAdapter mouse = new MouseAdapter() {
            // Base under the last press, or -1 when the press found no bases, in which case drags
            // select nothing.
            private int anchor = -1;

            @Override
            public void mousePressed(MouseEvent e) {
                anchor = baseAt(e.getX());
                if (anchor >= 0) {
                    setSelection(anchor, anchor + 1);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int b = baseAt(e.getX());
                if (anchor >= 0 && b >= 0) {
                    // The anchor base stays in the range whichever way the drag goes: anchor 3
                    // dragged to base 1 gives {1, 4}.
                    setSelection(Math.min(anchor, b), Math.max(anchor, b) + 1);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private ABITrace trace() {
        return abiDO.getTrace();
    }

    @Override
    public Dimension getPreferredSize() {
        ABITrace trace = trace();
        // Width follows the trace: 5000 points give 10000 pixels.
        return new Dimension(trace == null ? 0 : trace.getTraceLength() * STEP, 200);
    }

    /** The base whose call is nearest to x, or -1 without bases. */
    private int baseAt(int x) {
        ABITrace trace = trace();
        if (trace == null || trace.getSequenceLength() == 0) {
            return -1;
        }
        int[] calls = trace.getBasecalls();
        // Calls are scaled by STEP before comparing: for calls {5, 15, 25} and x = 22 the
        // distances are 12, 8 and 28, giving base 1; the strict comparison keeps the earlier base
        // on ties.
        int best = 0;
        for (int i = 1; i < calls.length; i++) {
            if (Math.abs(calls[i] * STEP - x) < Math.abs(calls[best] * STEP - x)) {
                best = i;
            }
        }
        return best;
    }

    /** The x where base i begins: midway between its call and the previous one. */
    private int baseLeft(int[] calls, int i, int traceLength) {
        if (i <= 0) {
            return 0;
        }
        if (i >= calls.length) {
            return traceLength * STEP;
        }
        // For calls {5, 15, 25} and i = 1 this gives (5 + 15) * 2 / 2 = 20 pixels.
        return (calls[i - 1] + calls[i]) * STEP / 2;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ABITrace trace = trace();
        if (trace == null) {
            return;
        }
        int[] calls = trace.getBasecalls();
        int length = trace.getTraceLength();
        int h = getHeight();
        // The low cutoff shades up to the start of its first kept base; the high cutoff, read as a
        // 0-based index, is the first dropped base, so its shading starts at that base's left
        // edge. The curves are drawn after all shading so they stay on top.
        if (lowCutoff > 0) {
            shade(g, getCutoffColor(), 0, baseLeft(calls, lowCutoff, length), h);
        }
        if (highCutoff > 0) {
            shade(g, getCutoffColor(), baseLeft(calls, highCutoff, length), length * STEP, h);
        }
        if (selEnd > selStart) {
            shade(g, getSelectionColor(), baseLeft(calls, selStart, length), baseLeft(calls, selEnd, length), h);
        }
        Rectangle clip = g.getClipBounds();
        // The clip is widened by one point on the left and two on the right so segments crossing
        // its edges are drawn; clip x = 100 and width 50 give points 49 to 77.
        int from = clip == null ? 0 : Math.max(0, clip.x / STEP - 1);
        int to = clip == null ? length : Math.min(length, (clip.x + clip.width) / STEP + 2);
        try {
            int[][] curves = new int[4][];
            // Max covers all points, not only the clipped ones, so every partial repaint uses the
            // same scale; starting at 1 avoids dividing by zero for flat curves.
            int max = 1;
            for (int k = 0; k < 4; k++) {
                curves[k] = trace.getTrace(BASES[k]);
                for (int v : curves[k]) {
                    max = Math.max(max, v);
                }
            }
            // With height 200 and max 1000 the scale is 0.178, so the highest peak reaches 178
            // pixels above the bottom, just below the letter band.
            double scale = (h - LETTERS - 2) / (double) max;
            for (int k = 0; k < 4; k++) {
                g.setColor(COLORS[k]);
                // Each segment joins point x - 1 to point x, hence the start one past from.
                for (int x = from + 1; x < to && x < curves[k].length; x++) {
                    g.drawLine((x - 1) * STEP, h - 1 - (int) (curves[k][x - 1] * scale),
                            x * STEP, h - 1 - (int) (curves[k][x] * scale));
                }
            }
        } catch (IllegalSymbolException e) {
            // the four bases are always in the trace
        }
        // Upper-cased to match "ACGT"; other letters, such as N, are drawn grey.
        String bases = trace.getSequence().seqString().toUpperCase();
        for (int i = 0; i < calls.length && i < bases.length(); i++) {
            int x = calls[i] * STEP;
            // Letters up to 10 pixels outside the clip are still drawn, so characters straddling
            // its edge are not cut.
            if (x >= from * STEP - 10 && x <= to * STEP + 10) {
                char c = bases.charAt(i);
                int k = "ACGT".indexOf(c);
                g.setColor(k < 0 ? Color.GRAY : COLORS[k]);
                g.drawString(String.valueOf(c), x - 3, LETTERS - 6);
            }
        }
    }

    private static void shade(Graphics g, Color c, int x0, int x1, int h) {
        g.setColor(c);
        g.fillRect(x0, 0, Math.max(0, x1 - x0), h);
    }

    @Override
    public SymbolList getSymbols() {
        ABITrace trace = trace();
        if (trace == null || selEnd <= selStart) {
            return SymbolList.EMPTY_LIST;
        }
        // BioJava lists are 1-based and inclusive, so selection {2, 8} maps to subList(3, 8),
        // which is bases 3 to 8.
        return trace.getSequence().subList(selStart + 1, selEnd);
    }

    @Override
    public int[] getSelection() {
        return new int[]{selStart, selEnd};
    }

    @Override
    public void setSelection(int from, int to) {
        selStart = from;
        selEnd = to;
        repaint();
    }

    /** Selects the base and scrolls it into view. */
    @Override
    public void selectSymbolInview(int seqIndex) {
        setSelection(seqIndex, seqIndex + 1);
        ABITrace trace = trace();
        if (trace != null) {
            int[] calls = trace.getBasecalls();
            int x0 = baseLeft(calls, seqIndex, trace.getTraceLength());
            int x1 = baseLeft(calls, seqIndex + 1, trace.getTraceLength());
            scrollRectToVisible(new Rectangle(x0, 0, Math.max(1, x1 - x0), 1));
        }
    }

    @Override
    public void clearSelection() {
        setSelection(0, 0);
    }

    @Override
    public Color getSelectionColor() {
        return new Color(180, 200, 255);
    }

    @Override
    public int[] getCutoffs() {
        return new int[]{lowCutoff, highCutoff};
    }

    @Override
    public void setCutoffs(int from, int to) {
        lowCutoff = from;
        highCutoff = to;
        repaint();
    }

    @Override
    public Color getCutoffColor() {
        return new Color(220, 220, 220);
    }

    /** Selects the next N base after the selection start; beeps if there is none. */
    void findNextN() {
        ABITrace trace = trace();
        if (trace != null) {
            SymbolList seq = trace.getSequence();
            // The search starts after the selection start, or at base 0 when nothing is selected;
            // "ACGTNACGTA" with no selection finds the N at index 4 and selects {4, 5}. symbolAt(i
            // + 1) converts to BioJava's 1-based index.
            int from = selEnd > selStart ? selStart + 1 : 0;
            for (int i = from; i < seq.length(); i++) {
                if (seq.symbolAt(i + 1) == DNATools.n()) {
                    selectSymbolInview(i);
                    return;
                }
            }
        }
        Toolkit.getDefaultToolkit().beep();
    }

    /** Selects the previous N base before the selection start; beeps if there is none. */
    void findPreviousN() {
        ABITrace trace = trace();
        if (trace != null) {
            SymbolList seq = trace.getSequence();
            // Runs backwards from the base before the selection start, or from the last base when
            // nothing is selected.
            int from = selEnd > selStart ? selStart - 1 : seq.length() - 1;
            for (int i = from; i >= 0; i--) {
                if (seq.symbolAt(i + 1) == DNATools.n()) {
                    selectSymbolInview(i);
                    return;
                }
            }
        }
        Toolkit.getDefaultToolkit().beep();
    }
}
