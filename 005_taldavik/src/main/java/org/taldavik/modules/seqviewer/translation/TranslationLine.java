/*
 * A sequence-viewer line that shows the translation for one reading frame. It keeps the frame
 * number, the feature locations it covers, and 5' and 3' extensions capped at 2. Its container is
 * a TranslationLiner: invalidate() asks that liner to redo the feature's location, and
 * getTipLocation() maps a pixel to the three-base codon under it for tooltips.
 */
package org.taldavik.modules.seqviewer.translation;

import java.util.Iterator;
import java.util.List;

import org.biojava.bio.symbol.Location;
import org.biojava.utils.ChangeEvent;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.ibe.seqviewer.lines.SequenceTipLocationProvider;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;

public class TranslationLine extends BasicViewLine implements LineSelectable, SequenceTipLocationProvider {
    
    /** Creates a new instance of TranslationLine */
    public TranslationLine(ViewLine ref, LineContainer container, int frame, int position) {
        super("TranslationView", ref, container, true);
        this.frame = frame;
        setPosition(position);
    }
    
    private int frame;
    private int threePrimeExtension;
    private int fivePrimeExtension;
    private List<Location> locations;
    
    public ViewerTokenId getColorId() {
        return ViewerTokenId.TRANSLATION;
    }
    
    public List<Location> getLocations() {
        return locations;
    }
    
    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }
    
    public int get3pExtension() {
        return threePrimeExtension;
    }
    
    /**
     * Values above 2 are stored as 2, and smaller values, negatives included, are kept as given;
     * set5pExtension uses the same rule.
     */
    public void set3pExtension(int extension3p) {
        if (extension3p > 2)
            threePrimeExtension = 2;
        else
            threePrimeExtension = extension3p;
    }
    
    public int get5pExtension() {
        return fivePrimeExtension;
    }
    
    public void set5pExtension(int extension5p) {
        if (extension5p > 2)
            fivePrimeExtension = 2;
        else
            fivePrimeExtension = extension5p;
    }
    
    public int getFrame() {
        return frame;
    }
    
    /**
     * After the base invalidation, sends the container's feature back through changeFeature as a
     * LOCATION change event, with the last argument false; this is skipped when the liner has no
     * feature.
     */
    public void invalidate() {
        super.invalidate();
        TranslationLiner liner = (TranslationLiner)getContainer();
        RichFeature feature = liner.getRichFeature();
        if (feature != null) {
            org.biojava.utils.ChangeEvent ce = new org.biojava.utils.ChangeEvent(feature, RichFeature.LOCATION);
            liner.changeFeature(feature, ce, false);
        }
    }

    /**
     * Turns the pixel into a sequence position and returns the codon that holds it within the
     * first containing location. Returns null when no location contains the position or when the
     * codon would fall outside 1 to the sequence length.
     */
    public RichLocation getTipLocation(int pixel) {
        int position = LineUtilities.getSeqPosition((ViewerDocument)getDocument(), pixel);
        
        List<Location> locations = getLocations();
        for (Location location : locations) {
            if (!location.contains(position)) {
                continue;
            }
            int seqLength = ((ViewerDocument)getDocument()).getSequence().length();
            int start;
            int end;
            // Frames below 4 align codons on the frame number, and frames from 4 up use frame
            // minus 3. For example, frame 2 at position 5 gives offset 4, mod 1, start 5 and end
            // 7.
            if (frame < 4) {
                int offset = position - frame + 1;
                int mod = offset % 3;
                // A remainder of 0 marks the codon's third base, so it becomes 3 and the start
                // steps back two bases.
                if (mod == 0)
                    mod = mod + 3;
                start = position - mod + 1;
                end = start + 2;
            } else {
                // For example, frame 4 at position 5 gives offset 5, mod 2, end 6 and start 4.
                int offset = position - (frame - 3) + 1;
                int mod = offset % 3;
                if (mod == 0)
                    mod = mod + 3;
                end = position + 3 - mod;
                start = end - 2;
            }
            if (start != end && start > 0 && end <= seqLength) {
                return new SimpleRichLocation(new SimplePosition(start), new SimplePosition(end), 0);
            }
        }
        return null;
    }
    
}
