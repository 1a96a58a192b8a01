/*
 * Decides how a feature's location changes when a span of its sequence is cut or shifted, and
 * supplies filters that pick features by where they lie within a location. getMethodForFeature
 * picks one of the BY_ method strings from the feature's type term and an optional properties map.
 * editLocationFeature takes that string with the cut bounds, the gap and the sequence lengths, and
 * rebuilds the location block by block. The two FeatureFilter classes first apply BioJava's
 * overlap test and then a tighter bound check, and they compare equal when their locations are
 * equal.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.symbol.Location;
import org.biojavax.bio.seq.Position;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;

public class FeatureLocationFilter {
    
    private FeatureLocationFilter(){}
    
    /**
     * Accepts a feature only if its whole extent, min through max, lies inside the filter
     * location; with a location 10..50, a feature 20..60 passes the overlap test but is rejected
     * because 60 exceeds 50.
     */
    public static class Included implements FeatureFilter{
        
        private final FeatureFilter delegate;
        private final Location loc;
        
        
        public Included(Location loc){
            assert(loc != null);
            this.loc = loc;
            this.delegate = new FeatureFilter.OverlapsLocation(loc);
        }
        
        public Location getLocation(){
            return loc;
        }
        
        @Override
        public boolean accept(Feature f) {
            if(delegate.accept(f)){
                Location featLoc = f.getLocation();
                if(featLoc.getMin() >= loc.getMin() && featLoc.getMax() <= loc.getMax()){
                    return true;
                }
            }
            return false;
        }
        
        
        @Override
        public boolean equals(Object o){
            // Equality and hashCode both rest only on the location, so two filters built on equal
            // locations behave as the same key.
            if(o instanceof Included && ((Included)o).getLocation().equals(getLocation())){
                return true;
            }
            return false;
        }
        
        @Override
        public int hashCode(){
            return getLocation().hashCode();
        }
    }
    
    /**
     * Accepts a feature whose lowest coordinate falls within the filter location, whatever its
     * end; with a location 10..50, a feature 40..90 passes and a feature 5..20 fails.
     */
    public static class byMin implements FeatureFilter{
        
        private final FeatureFilter delegate;
        private final Location loc;
        
        
        public byMin(Location loc){
            assert(loc != null);
            this.loc = loc;
            this.delegate = new FeatureFilter.OverlapsLocation(loc);
        }
        
        public Location getLocation(){
            return loc;
        }
        
        @Override
        public boolean accept(Feature f) {
            if(delegate.accept(f)){
                Location featLoc = f.getLocation();
                int min = featLoc.getMin();
                if(min >= loc.getMin() && min <= loc.getMax()){
                    return true;
                }
            }
            return false;
        }
        
        
        @Override
        public boolean equals(Object o){
            if(o instanceof byMin && ((byMin)o).getLocation().equals(getLocation())){
                return true;
            }
            return false;
        }
        
        @Override
        public int hashCode(){
            return getLocation().hashCode();
        }
    }
    
    /**
     * Names of the edit methods understood by editLocationFeature, which compares them with
     * equals; BY_DILATATION is also the key looked up in the properties map of
     * getMethodForFeature.
     */
    public static String BY_EXCLUSION = "exclusion";
    public static String BY_INCLUSION = "inclusion";
    public static String BY_INCISION = "incision";
    public static String BY_EXCISION = "excision";
    public static String BY_DILATATION = "dilatation";
    
    public static class Tools{
        
        private Tools(){}
        
        /**
         * Chooses by type term name: translated gives inclusion, color gives excision, and
         * restriction enzymes and primers give exclusion. Any other feature gets dilatation when
         * the properties map holds a non-null value under BY_DILATATION; otherwise CDS gets
         * incision and the rest exclusion. A null map counts as no dilatation.
         */
        public static String getMethodForFeature(RichFeature feat, Map<String, Object> properties){
            
            String method = BY_EXCLUSION;
            
            String featName = feat.getTypeTerm().getName();
            
            if ("translated".equals(featName)){
                method = BY_INCLUSION;
            }else if ("color".equals(featName)){
                method = BY_EXCISION;
            }else if(FeatureUtilities.isRestrictionEnzyme(feat)){
                method =  BY_EXCLUSION;
            }else if ( FeatureUtilities.isPrimer(feat)){
                method =  BY_EXCLUSION;
            }else{
                
                // Only the presence of a non-null value matters, not its content.
                boolean byDilatation = (properties != null && (properties.get(BY_DILATATION) != null));
                
                
                if("CDS".equals(featName)){
                    if(byDilatation){
                        method = BY_DILATATION;
                    }else{
                        method = BY_INCISION;
                    }
                }else{
                    if(byDilatation){
                        method = BY_DILATATION;
                    }else{
                        method = BY_EXCLUSION;
                    }
                }
            }
            return method;
        }
        
        /**
         * Rebuilds a location after the span cutStart to cutEnd-1 is edited (cutEnd is exclusive),
         * moving what lies downstream by gap. Blocks wholly outside the span are kept, and shifted
         * when they lie after it; blocks touching it are handled by the chosen method. The kept
         * blocks are merged into one location, or EMPTY_LOCATION is returned if none survive.
         */
        public static RichLocation editLocationFeature(RichLocation loc, int seqLength, int circularLength, int cutStart,
            int cutEnd, int gap, String method){
            
            // True when a circular location has one block starting at 1 and one ending at
            // seqLength, so it runs across the origin; excision never sets it.
            boolean wanderingLoc = false;
            // set when a block wrapping around the origin is touched; triggers the clean-up pass below
            boolean dropWrappingBlocks = false;
            if(loc.getCircularLength() != 0 && !method.equals(BY_EXCISION)){
                boolean hasStart = false;
                boolean hasEnd = false;
                
                Iterator<RichLocation> iloc = (Iterator) loc.blockIterator();
                while(iloc.hasNext()){
                    RichLocation block = iloc.next();
                    if(block.getMin() == 1){
                        hasStart = true;
                    }
                    if(block.getMax() == seqLength){
                        hasEnd = true;
                    }
                }
                
                wanderingLoc = (hasStart && hasEnd);
            }
            
            // A second iterator is taken because the detection pass above used up the first one.
            Iterator<RichLocation> iloc = (Iterator) loc.blockIterator();
            
            // Kept blocks in iteration order; the incision branch depends on this order when it
            // makes the last kept block fuzzy.
            List<RichLocation> blocks = new ArrayList<RichLocation>();
            
            while(iloc.hasNext()){
                
                RichLocation block = iloc.next();
                int bmin = block.getMin();
                int bmax = block.getMax();
                
                // Because cutEnd is exclusive, with a cut 20..30 a block 10..19 counts as upstream
                // and a block 30..40 counts as downstream, since cutEnd <= bmin.
                if(cutStart > bmax || cutEnd <= bmin){
                    // this block is outside of deletion surface.
                    if(gap != 0){
                        if(bmax < cutStart){
                           //it's upstream
                            if(wanderingLoc && bmax == seqLength){
                                dropWrappingBlocks = true;
                            }
                        }else{
                            // It's downstream
                            if(wanderingLoc && bmin == 1){
                                dropWrappingBlocks = true;
                            }
                            // The shifted block gets the original's term, rank, feature and notes
                            // copied onto it, as every rebuilt block below does.
                            RichLocation blockShifted = (RichLocation)block.translate(gap);
                            blockShifted.setTerm(block.getTerm());
                            blockShifted.setRank(block.getRank());
                            blockShifted.setFeature(block.getFeature());
                            blockShifted.setNoteSet(block.getNoteSet());
                            block = blockShifted;
                        }
                    }
                }else if(method.equals(BY_DILATATION) && (bmin <= cutStart && bmax >= (cutEnd-1))){
                    int newMin = bmin;
                    int newMax = bmax + gap;
                    if(newMin > newMax){
                        continue;
                    }
                    SimplePosition p1 = new SimplePosition(block.getMinPosition().getFuzzyStart(),
                            false, newMin);
                    SimplePosition p2 = new SimplePosition(false, block.getMaxPosition().getFuzzyEnd(),
                            newMax);
                    RichLocation enlargedBlock = new SimpleRichLocation(p1, p2, 0, block.getStrand());
                    enlargedBlock.setTerm(block.getTerm());
                    enlargedBlock.setRank(block.getRank());
                    enlargedBlock.setFeature(block.getFeature());
                    enlargedBlock.setNoteSet(block.getNoteSet());
                    block = enlargedBlock;
                }else if(method.equals(BY_INCLUSION)){
                    int newMin = Math.min(cutStart, bmin);
                    int newMax = Math.max(cutEnd, bmax) + gap;
                    if(newMin > newMax){
                        continue;
                    }
                    Position p1 = (newMin == bmin)?block.getMinPosition():
                        new SimplePosition(newMin);
                    Position p2 = (newMax == bmax)?block.getMaxPosition():
                        new SimplePosition(newMax);
                    RichLocation includedBlock = new SimpleRichLocation(p1, p2, 0, block.getStrand());
                    includedBlock.setTerm(block.getTerm());
                    includedBlock.setRank(block.getRank());
                    includedBlock.setFeature(block.getFeature());
                    includedBlock.setNoteSet(block.getNoteSet());
                    block = includedBlock;
                }else if(method.equals(BY_EXCISION)){
                    if(cutStart > bmin){
                        SimplePosition p1 = new SimplePosition(bmin);
                        SimplePosition p2 = new SimplePosition(cutStart-1);
                        RichLocation block1 = new SimpleRichLocation(p1, p2, 0, block.getStrand());
                        block1.setTerm(block.getTerm());
                        block1.setRank(block.getRank());
                        block1.setFeature(block.getFeature());
                        block1.setNoteSet(block.getNoteSet());
                        blocks.add(block1);
                    }
                    if(cutEnd <= bmax){
                        SimplePosition p1 = new SimplePosition(cutEnd + gap);
                        SimplePosition p2 = new SimplePosition(bmax + gap);
                        RichLocation block2 = new SimpleRichLocation(p1, p2, 0, block.getStrand());
                        block2.setTerm(block.getTerm());
                        block2.setRank(block.getRank());
                        block2.setFeature(block.getFeature());
                        block2.setNoteSet(block.getNoteSet());
                        blocks.add(block2);
                    }
                    block = null;
                }else if(method.equals(BY_INCISION)){
                    if(loc.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)){
                        // The cut runs past this block's end, so nothing of it is kept; the
                        // previous kept block gets a fuzzy start instead.
                        if(cutEnd > bmax){
                            if(!blocks.isEmpty()){
                                RichLocation lb = blocks.get(blocks.size() - 1);
                                RichLocation nlb = new SimpleRichLocation(new SimplePosition(true, false, lb.getMin()),
                                        lb.getMaxPosition(), 0, lb.getStrand());
                                nlb.setTerm(lb.getTerm());
                                nlb.setRank(lb.getRank());
                                nlb.setFeature(lb.getFeature());
                                nlb.setNoteSet(lb.getNoteSet());
                                blocks.set(blocks.size() - 1, nlb);
                            }
                            break;
                        }
                        // The kept tail starts at cutEnd with a fuzzy start and is shifted by
                        // gap.
                        RichLocation loc2 = new SimpleRichLocation(new SimplePosition(true, false, cutEnd),
                            block.getMaxPosition(), 0, block.getStrand());
                        loc2 = (RichLocation)loc2.translate(gap);
                        loc2.setTerm(block.getTerm());
                        loc2.setRank(block.getRank());
                        loc2.setFeature(block.getFeature());
                        loc2.setNoteSet(block.getNoteSet());
                        blocks.add(loc2);
                        break;
                    }else{
                        // On the positive strand the part before cutStart survives, e.g. block
                        // 10..50 with cutStart 20 keeps 10..19 with a fuzzy end. If the cut begins
                        // at or before the block start, the previous kept block gets a fuzzy end
                        // instead.
                        if(cutStart <= bmin){
                            if(!blocks.isEmpty()){
                                RichLocation lb = blocks.get(blocks.size() - 1);
                                RichLocation nlb = new SimpleRichLocation(lb.getMinPosition(),
                                    new SimplePosition(false, true, lb.getMax()), 0, lb.getStrand());
                                nlb.setTerm(lb.getTerm());
                                nlb.setRank(lb.getRank());
                                nlb.setFeature(lb.getFeature());
                                nlb.setNoteSet(lb.getNoteSet());
                                blocks.set(blocks.size() - 1, nlb);

                            }
                            break;
                        }
                        RichLocation loc2 = new SimpleRichLocation(block.getMinPosition(),
                            new SimplePosition(false, true, cutStart-1), 0, block.getStrand());
                        loc2.setTerm(block.getTerm());
                        loc2.setRank(block.getRank());
                        loc2.setFeature(block.getFeature());
                        loc2.setNoteSet(block.getNoteSet());
                        blocks.add(loc2);
                        break;
                    }
                }else if(method.equals(BY_EXCLUSION) || method.equals(BY_DILATATION)){
                    if(wanderingLoc){
                        if(bmin == 1 || bmax == seqLength){
                            dropWrappingBlocks = true;
                        }
                    }
                    continue;
                }
                if(block != null){
                    blocks.add(block);
                }
            }
            
            //removing the blocks that wrapped around the origin
            if(dropWrappingBlocks){
                
                // Removes a block starting at 1 when the cut began later, a block starting at
                // gap+1 when the cut began at 1, any block ending at circularLength, and a block
                // ending at seqLength when the cut begins just past the sequence end.
                ListIterator<RichLocation> ilocs = blocks.listIterator();
                while(ilocs.hasNext()){
                    RichLocation loc1 = ilocs.next();
                    int blMin = loc1.getMin();    
                    int blMax = loc1.getMax();
                    if((cutStart > blMin) &&
                            blMin == 1){
                        ilocs.remove();
                        continue;
                    }
                    if((cutStart == 1) &&
                            blMin == (gap + 1)){
                        ilocs.remove();
                        continue;
                    }
                    
                    if(blMax == circularLength){
                        ilocs.remove();
                        continue;
                    }
                    
                    if((blMax == seqLength) && (cutStart == seqLength+1)){
                        ilocs.remove();
                        continue;
                    }
                }

            }
            // The circular length is set on the blocks before merging, and only when it is
            // nonzero; merge combines the blocks and construct builds a single location from the
            // result.
            RichLocation result = RichLocation.EMPTY_LOCATION;
            if(!blocks.isEmpty()){
                if(circularLength != 0){
                    for(RichLocation b : blocks){
                        b.setCircularLength(circularLength);
                    }
                }
                Collection<RichLocation> mergedBlocks = RichLocation.Tools.merge((Collection) blocks);
                result = RichLocation.Tools.construct((Collection) mergedBlocks);
            }
            return result;
        }
    }
}
