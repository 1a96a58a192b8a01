package org.mellavio.modules.biocore.sequences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.biojava.bio.BioException;
import org.biojava.bio.symbol.Location;
import org.biojavax.Note;
import org.biojavax.bio.seq.CompoundRichLocation;
import org.biojavax.bio.seq.EmptyRichLocation;
import org.biojavax.bio.seq.MultiSourceCompoundRichLocation;
import org.biojavax.bio.seq.Position;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;

/**
 *
 * Class for Feature Location Utilities.
 *
 * These methods are static, access them directly.
 */

public class LocationUtil {

    private static final Logger LOGGER = Logger.getLogger(LocationUtil.class.getName());

    /**
     * As this class contains only static methods there is no need to instantiate it.
     */
    private LocationUtil() {
    }
    
    /**
     * This comparator sorts locations with minimum and maxmimum coordinates.
     * Note: This comparator imposes orderings that are inconsistent
     * with equals. Locations it cannot tell apart are never reported as equal,
     * so all of them are kept when added to a sorted set.
     */
    public static class LocationComparator implements Comparator<RichLocation> {
        
        /**
         * This method is not symmetric. Mixed null and non-null cross references or terms fall
         * through to -1 in both directions. Sorting with it is only stable for locations that
         * share the same null pattern.
         */
        @Override
        public int compare(RichLocation o1, RichLocation o2){

            //Compare by cross reference
            if ((o1.getCrossRef() == null) && (o2.getCrossRef() == null)) {

                // Compare by strand
                if (! o1.getStrand().equals(o2.getStrand())) {
                    // Strands compare by their enum order, so locations on different strands never
                    // compare as equal.
                    return o1.getStrand().compareTo(o2.getStrand());
                }

                // Compare by term
                if ((o1.getTerm() == null) && (o2.getTerm() == null)) {

                    // Compare by location
                    if(o1.getMin() != o2.getMin()) {
                        // This is a plain int subtraction and can overflow for coordinates far
                        // apart. With ordinary sequence coordinates the sign gives ascending order
                        // of the minimum.
                        return o1.getMin()-o2.getMin();
                    }

                    // If the minima are equal, order by maximum. Two blocks with the same span and
                    // no term or cross reference return 0 here, so a TreeSet keeps only one of
                    // them.
                    return o1.getMax()-o2.getMax();
                } else if ((o1.getTerm() != null) && (o2.getTerm() != null) && (! o1.getTerm().equals(o2.getTerm()))) {
                    return o1.getTerm().compareTo(o2.getTerm());
                }
            } else if ((o1.getCrossRef() != null) && (o2.getCrossRef() != null)) {
                // Locations that both carry cross references are ordered by cross reference first.
                // Blocks on the same cross reference are then ordered by strand, minimum and
                // maximum, so distinct blocks are all kept in a TreeSet.
                int ref = o1.getCrossRef().compareTo(o2.getCrossRef());
                if (ref != 0) {
                    return ref;
                }
                if (! o1.getStrand().equals(o2.getStrand())) {
                    return o1.getStrand().compareTo(o2.getStrand());
                }
                if (o1.getMin() != o2.getMin()) {
                    return o1.getMin() - o2.getMin();
                }
                return o1.getMax() - o2.getMax();
            }

            // Chain the comparison one way
            return -1;
        }
    }

    /**
     * Returns the minimum or maximum position in a feature based on their strand.
     * @param rloc RichLocation to be analyzed.
     * @return Position of start on this location.
     */
    public static int getLocationStart(RichLocation rloc) {
        // This is the fallback when the location yields no blocks.
        int startpos = rloc.getMin();
        Iterator itloc = rloc.blockIterator();
        while(itloc.hasNext()) {
            RichLocation loc = (RichLocation) itloc.next();
            // Only the first block is examined. On the negative strand the reading start is its
            // maximum, for example a block 200..300 gives 300.
            if(rloc.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                startpos = loc.getMax();
            } else {
                startpos = loc.getMin();
            }
            break;
        }
        return startpos;
    }
    
    /**
     * Get the last known position of this location.
     * @param rloc RichLocation to be analyzed.
     * @return Position of stop on this location.
     */
    public static int getLocationEnd(RichLocation rloc) {
        // This is the fallback when there are no blocks. Otherwise the loop below skips to the
        // last block.
        int endpos = rloc.getMax();
        Iterator itloc = rloc.blockIterator();
        while(itloc.hasNext()) {
            RichLocation loc = (RichLocation) itloc.next();
            while(itloc.hasNext()) {
                loc = (RichLocation) itloc.next();
            }

            // The end of a negative strand location is the minimum of its last block
            if (rloc.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                // Example: the blocks 500..600 then 100..200 on the negative strand give an end of
                // 100.
                endpos = loc.getMin();
            } else {
                endpos = loc.getMax();
            }
            break;
        }
        return endpos;
    }

    /**
     * Verify that rloc is consistently ordered in crescent order for positive strands or decrescent order for
     * negative strands.
     * When analyzing for origin crossing positions of negative strands with maximum position vs origin must be less
     * than minimum position.
     * @param rloc RichLocation to be analysed.
     * @param cancross indicates use of origin crossing positions.
     * @return True if the ordering is acceptable.
     */
    public static boolean verifyLocationOrder(RichLocation rloc, boolean cancross) {
        boolean ok = true;
        int cirlen = rloc.getCircularLength();
        // When the location is not circular, getMax()+1 acts as the wrap length. This keeps the
        // arithmetic of an origin crossing defined even though a crossing should not occur.
        int clen = (cirlen != 0)?cirlen:rloc.getMax()+1;
        // This value is computed before the empty check. getLocationStart only reads the minimum
        // and the blocks.
        int curpos = getLocationStart(rloc);
        RichLocation.Strand strand = rloc.getStrand();
        RichLocation curloc = null;
        RichLocation prevloc = null;
        boolean cross = false;

        // Empty rloc is always accepted
        if(rloc instanceof EmptyRichLocation) {
            return true;
        }
        
        // MultiSourceCompoundRichLocation are not supported here
        if(rloc instanceof MultiSourceCompoundRichLocation) {
            return false;
        }

        Iterator<Location> itloc = rloc.blockIterator();
        
        // Rank will be verified to ensure that the list of blocks is in the correct order
        int rank = 1;
        // Negative strand blocks must run from high to low. curpos tracks the previous block's
        // minimum, mapped onto an unwrapped axis.
        if(strand.equals(RichLocation.Strand.NEGATIVE_STRAND)) {
            while(itloc.hasNext()) {
                curloc = RichLocation.Tools.enrich(itloc.next());
                // Verify that the blocks are serial
                if(curloc.getRank() != rank++) {
                    return false;
                }
                
                // Verify that the circular length of the blocks are equal
                if(cirlen != curloc.getCircularLength()) {
                    return false;
                }
                
                // Verify that no blocks are overlapping
                if(prevloc == null) {
                    // prevloc is set only once, so every later block is checked for overlap
                    // against the first block only.
                    prevloc = curloc;
                } else if(prevloc.overlaps(curloc)) {
                    return false;
                }
                
                // Verify that all blocks have the same strand
                if(strand != curloc.getStrand()) {
                    return false;
                }

                // Verify that minimum is not bigger than maximum
                int curmin = curloc.getMin();
                int curmax = curloc.getMax();
                if(curloc.getMin() > curloc.getMax()) {
                    return false;
                }

                // Block should not cross origin
                if(curmax > curpos) {
                    if(!cancross) {
                        return false;
                    }
                    if(cross) {
                        return false;
                    } else {
                        // Shift the block down by clen so it lies before position 1 on the
                        // unwrapped axis. Example: with clen 1000, a block 900..950 becomes
                        // -100..-50.
                        curmin -= clen; // Negative modulate reference
                        curmax -= clen;
                        cross = true;
                    }
                }
                // Block should continue ordered and should not go before start
                if(curmax > curpos) { // curpos is known previous maximum
                    ok = false;
                    break;
                }
                // After a crossing, curpos is shifted back up by clen so it can be compared with
                // the raw coordinates of the next block.
                curpos = curmin; //Will come back to next maximum
                if(cross) { //For negative strand next maximum is above circular length
                    curpos += clen;
                }
            }

        } else {
            while(itloc.hasNext()) {
                curloc = RichLocation.Tools.enrich(itloc.next());
                // Verify that the blocks are serial
                if(curloc.getRank() != rank++) {
                    return false;
                }
                
                // Verify that the circular length of the blocks are equal
                if(cirlen != curloc.getCircularLength()) {
                    return false;
                }
                
                // Verify that no blocks are overlapping
                if(prevloc == null) {
                    prevloc = curloc;
                } else if(prevloc.overlaps(curloc)) {
                    return false;
                }
                
                // Verify that all blocks have the same strand
                if(strand != curloc.getStrand()) {
                    return false;
                }

                // Verify that minimum is not bigger than maximum
                int curmin = curloc.getMin();
                int curmax = curloc.getMax();
                if(curloc.getMin() > curloc.getMax()) {
                    return false;
                }

                // Block should not cross origin
                if(curmin < curpos) {
                    if(!cancross) {
                        return false;
                    }
                    if(cross) {
                        return false;
                    } else {
                        // Shift the block up by clen so it continues past the end. Example: with
                        // clen 1000, a block 10..50 becomes 1010..1050.
                        curmin += clen; // Positive modulate reference
                        curmax += clen;
                        cross = true;
                    }
                }
                // Block should continue ordered and should not go before start
                if(curmin < curpos) { // curpos is known previous minimum
                    ok = false;
                    break;
                }
                curpos = curmax; // will come back to next minimum
                if(cross) { // for positive strand next minimum is below zero
                    curpos -= clen;
                }
            }
        }
        
        // Verify overlap of last loc
        if((curloc != null) && (curloc != prevloc)) {
            if(prevloc.overlaps(curloc)) {
                return false;
            }
        }
        
        return ok;
    }

    /**
     * Create an ordered but similar RichLocation.
     * Blocks are sorted, overlapping or adjacent blocks are merged and negative strand blocks are put in
     * reverse order.
     * @param rloc A RichLocation to order.
     * @return RichLocation ordered with proper sequence.
     */
    public static RichLocation orderLocation(RichLocation rloc) {
        // If this is not a compound location then nothing needs to happen.
        if (!(rloc instanceof CompoundRichLocation)) {
            return rloc;
        }
        //circular location
        int circularlen = rloc.getCircularLength();
        //strand
        RichLocation.Strand strand = rloc.getStrand();
        // Only NEGATIVE_STRAND reverses the block order. UNKNOWN and POSITIVE keep ascending
        // order.
        boolean isRCStrand = strand == RichLocation.Strand.NEGATIVE_STRAND;

        //flatten and sort atomic blocks
        List<Location> blockList = new ArrayList<>(RichLocation.Tools.flatten(rloc));


        // Sorting by LocationComparator puts same-strand, unreferenced blocks in ascending order.
        // Blocks it treats as equal collapse into one entry here.
        Collection<RichLocation> rlocs = new TreeSet<>(new LocationComparator());
        for (Location block : blockList){
            rlocs.add(RichLocation.Tools.enrich(block));
        }

        List<RichLocation> newblocks = new ArrayList<>();
        //for gluing
        RichLocation last = null;
        //glue overlapping or adjacent blocks
        for (RichLocation curr : rlocs) {
            if (last == null) {
                last = curr;
            } else {
                // The +1 also joins blocks that are adjacent without overlapping. Example: 1..10
                // and 11..20 become 1..20.
                if (last.getMax() + 1 >= curr.getMin()) {
                    // The merged block gets rank 0 and the location's strand. It does not keep the
                    // cross reference.
                    last = new SimpleRichLocation(
                        last.getMinPosition(),
                        (last.getMax() > curr.getMax()) ?
                            last.getMaxPosition() :
                            curr.getMaxPosition(),
                            0,
                            strand);
                    last.setCircularLength(circularlen);
                } else {
                    //the stored block takes the strand of the whole location
                    if (strand != last.getStrand()){
                        last = new SimpleRichLocation(
                            last.getMinPosition(),
                            last.getMaxPosition(),
                            0, strand);
                    }
                    //RC locations go in reverse order, needs to be added in front
                    if (isRCStrand){
                        // Inserting at the front reverses the ascending order, so negative strand
                        // blocks end up from highest to lowest.
                        newblocks.add(0, last);
                    } else {
                        newblocks.add( last);
                    }
                    // Blocks that were never merged are stored as they are, except for the strand
                    // correction above. Their circular length is not set here.
                    last = curr; //fresh begin: above are non overlapping
                }
            }
        }//end for

        //add last block to list
        if (last != null){
            if (isRCStrand){
                newblocks.add(0, last);
            } else {
                newblocks.add( last);
            }
        }
        //rank the blocks
        int rank = 1;
        // Ranks start at 1 in the final output order. verifyLocationOrder expects exactly this
        // sequence.
        for (RichLocation loc : newblocks){
            loc.setRank(rank++);
        }

        //empty location
        if (newblocks.isEmpty()) {
            return RichLocation.EMPTY_LOCATION;
        }
        //resulting rloc has one block
        if (newblocks.size() == 1) {
            // A single merged block is returned directly rather than wrapped in a compound
            // location.
            return newblocks.get(0);
        }
        //create final RichLocation
        rloc = new CompoundRichLocation(newblocks);
        rloc.setRank(1);
        return rloc;
    }

    /**
     * Modifies a RichLocation so as to exclude the intersecting parts of another RichLocation.
     * Non-contiguous or multisource exclusions are logged and the location is returned unchanged.
     * @param location RichLocation to be analysed.
     * @param exclude RichLocation to be cut out.
     * @return RichLocation excluding the exclude location.
     */
    public static RichLocation excludeLocation(RichLocation location, RichLocation exclude) {
        String mes = null;

        if(location instanceof EmptyRichLocation) {
            return location; // excluding from an empty location is always an empty location
        }
        if(exclude instanceof EmptyRichLocation) {
            return location; // excluding nothing is the identity location
        }
        
        if(!exclude.isContiguous()) {
            mes = "Attempt to exclude non-contiguous location: " + location.toString() +
                    " Excluding: " + exclude.toString();
            LOGGER.info(mes);
            // The assertion stops execution only when assertions are enabled. Otherwise the
            // unchanged location is returned after logging.
            assert(false) : mes;
            return location;
        }

        // Verify for multisource
        Collection<Location> members = new ArrayList<>();
        // Every flattened member is checked together with exclude, so a cut across different
        // sources is refused.
        members.addAll(RichLocation.Tools.flatten(location));
        members.add(exclude);
        if(RichLocation.Tools.isMultiSource(members)) {
            mes = "Attempt to exclude multisource locations: " + location.toString() +
                    " Excluding: " + exclude.toString();
            LOGGER.info(mes);
            assert(false) : mes;
            return location;
        }
        
        RichLocation intersect = (RichLocation) location.intersection(exclude);
        if(intersect instanceof EmptyRichLocation) {
            return location; // intersects nothing is the identity location
        }
        
        // Analyze circular case
        int cirlen = location.getCircularLength();
        
        // Each contiguous member is handled on its own. Members untouched by the intersection are
        // kept as they are.
        members = RichLocation.Tools.flatten(location);
        Collection<RichLocation> bucket = new ArrayList<RichLocation>();
        for(Iterator i = members.iterator(); i.hasNext(); ){
            RichLocation member = (RichLocation) i.next();
            RichLocation minex = (RichLocation) member.intersection(intersect);
            if(minex instanceof EmptyRichLocation) {
                bucket.add(member);
            }else {
                int ourModStart = 0;
                int ourModEnd = 0;
                int theirModStart = 0;
                int theirModEnd = 0;
                if(cirlen > 0) {
                    // Using circular coordinates lets a member and its cut be compared on one axis
                    // even when either one crosses the origin.
                    int[] parts = RichLocation.Tools.modulateCircularLocationPair( member, minex, cirlen);
                    ourModStart = parts[0];
                    ourModEnd = parts[1];
                    theirModStart  = parts[2];
                    theirModEnd = parts[3];
                } else {
                    ourModStart = member.getMin();
                    ourModEnd = member.getMax();
                    theirModStart = minex.getMin();
                    theirModEnd = minex.getMax();
                }
                if(ourModStart == theirModStart && ourModEnd == theirModEnd) {
                    // The whole location was removed
                    // We skip it, so just continue
                } else if(ourModStart != theirModStart && ourModEnd != theirModEnd) {
                    // The exclusion cut the location in half
                    // We keep both parts
                    RichLocation templ = new SimpleRichLocation(new SimplePosition(ourModStart),
                            new SimplePosition(theirModStart - 1),
                            0, location.getStrand(), location.getCrossRef());
                    if(cirlen != 0) {
                        templ.setCircularLength(cirlen);
                    }
                    bucket.add(templ);
                    templ = new SimpleRichLocation(new SimplePosition(theirModEnd + 1),
                            new SimplePosition(ourModEnd),
                            0, location.getStrand(), location.getCrossRef());
                    if(cirlen != 0) {
                        templ.setCircularLength(cirlen);
                    }
                    bucket.add(templ);
                } else {
                    // The exclusion cut only one end of the location
                    Position startPos = null;
                    // If the cut shares the member's start, the remainder begins just after the
                    // cut. Example: removing 1..30 from 1..100 leaves 31..100.
                    if(theirModStart == ourModStart) {
                        startPos = new SimplePosition(theirModEnd + 1);
                    } else {
                        startPos = new SimplePosition(ourModStart);
                    }
                    Position endPos = null;
                    if(theirModEnd == ourModEnd) {
                        endPos = new SimplePosition(theirModStart - 1);
                    } else {
                        endPos = new SimplePosition(ourModEnd);
                    }
                    RichLocation templ = new SimpleRichLocation(startPos, endPos, 0, location.getStrand(), location.getCrossRef());
                    if(cirlen != 0) {
                        templ.setCircularLength(cirlen);
                    }
                    bucket.add(templ);
                }
            }
        }

        // If no parts remain return empty location
        if(bucket.isEmpty()) {
            return RichLocation.EMPTY_LOCATION;
        }
        
        // If only one part remains, return this part
        if(bucket.size() == 1) {
            // The remaining part is one of the new or original block objects. Its rank is
            // overwritten in place.
            RichLocation loc = (RichLocation) bucket.toArray(new Location[0])[0];
            loc.setRank(1);
            return loc;
        }
        
        // If there are more extracted parts return a compound rich location
        int rank = 1;
        // Ranks follow the order of flattening. The parts are not sorted or merged again.
        for(RichLocation rl : bucket) {
            rl.setRank(rank++);
        }
        RichLocation result = new CompoundRichLocation(bucket);
        result.setRank(1);
        return result;
    }

    /**
     * Join two locations and return them as a RichLocation ordered by position.
     * Both locations must have the same strand and circular length.
     * @param loc1 RichLocation one.
     * @param loc2 RichLocation two.
     * @return joined RichLocation.
     * @throws BioException RichLocations are incompatible.
     */
    public static RichLocation joinLocation(RichLocation loc1, RichLocation loc2) throws BioException {
        RichLocation jloc = null;
        if(loc1 instanceof EmptyRichLocation && loc2 instanceof EmptyRichLocation) {
            return RichLocation.EMPTY_LOCATION;
        } else if(loc1 instanceof EmptyRichLocation) {
            // The non-empty side is cloned so that the caller never shares block objects with its
            // inputs.
            return LocationUtil.cloneLocation(loc2);
        } else if(loc2 instanceof EmptyRichLocation) {
            return LocationUtil.cloneLocation(loc1);
        }

        if(loc1 instanceof MultiSourceCompoundRichLocation || loc2 instanceof MultiSourceCompoundRichLocation) {
            throw new BioException("Error joining multisource locations");
        }

        RichLocation.Strand strand = loc1.getStrand();
        if(strand != loc2.getStrand()) {
            throw new BioException("Error joining locations on different strands");
        }

        if(loc1.getCircularLength() != loc2.getCircularLength()) {
            throw new BioException("Error joining locations of different circularity");
        }

        // The union can have unsorted or overlapping blocks. orderLocation sorts and merges them,
        // and cloneLocation separates the result from loc1 and loc2.
        jloc = RichLocation.Tools.enrich(loc1.union(loc2));
        jloc = LocationUtil.orderLocation(jloc);
        jloc = LocationUtil.cloneLocation(jloc);
        jloc.setRank(1);
        return jloc;
    }
    
    /**
     * Obtains the reverse complement of a RichLocation.
     * @param rloc RichLocation to be represented as reverse complement.
     * @param length Length of sequence this location refers to.
     * @return Reverse Complement RichLocation.
     */
    public static RichLocation getReverseComplementLocation(RichLocation rloc, int length) {
        Collection<Location> members = RichLocation.Tools.flatten(rloc);
        Collection<RichLocation> newblocks = new ArrayList<>();
        for(Location member : members){
            RichLocation oldBlock = RichLocation.Tools.enrich(member);
            Position oldend = oldBlock.getMaxPosition();
            // Reflect coordinates with p -> length - p + 1, and swap the ends so the old maximum
            // becomes the new minimum. Example: with length 1000, a block 100..200 becomes
            // 801..901.
            Position newstart = new SimplePosition(oldend.getFuzzyStart(),
                oldend.getFuzzyEnd(), length - oldend.getEnd()  + 1,
                length - oldend.getStart() + 1,
                oldend.getType());
            Position oldstart = oldBlock.getMinPosition();
            Position newend = new SimplePosition(oldstart.getFuzzyStart(),
                oldstart.getFuzzyEnd(), length - oldstart.getEnd()  + 1,
                length - oldstart.getStart() + 1,
                oldstart.getType());
            RichLocation.Strand strand = oldBlock.getStrand();
                if(strand.equals(RichLocation.Strand.POSITIVE_STRAND)) {
                    strand = RichLocation.Strand.NEGATIVE_STRAND;
                } else if(strand.equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                    strand = RichLocation.Strand.POSITIVE_STRAND;
                } else {
                    // Any strand other than positive or negative becomes UNKNOWN.
                    strand = RichLocation.Strand.UNKNOWN_STRAND;
                }
            RichLocation newBlock = new SimpleRichLocation(newstart,
                newend, 0, strand, oldBlock.getCrossRef());
            newBlock.setCircularLength(oldBlock.getCircularLength());
            newblocks.add(newBlock);
        }
        //empty location
        if(newblocks.isEmpty() ){
            return RichLocation.EMPTY_LOCATION;
        }
        //resulting rloc has one block
        if (newblocks.size()==1) {
            RichLocation loc = (RichLocation) newblocks.toArray(new Location[0])[0];
            loc.setRank(1);
            return loc;
        }
        //create final RichLocation
        int rank = 0;
        // Block order follows the flattened input. For a reverse complement this means the blocks
        // keep their old reading order, which is still correct after the strand flip.
        for(RichLocation rl: newblocks){
            rl.setRank(++rank);
        }		
        if(RichLocation.Tools.isMultiSource(members)) {
            return new MultiSourceCompoundRichLocation(newblocks);
        }
        return new CompoundRichLocation(newblocks);
    }
    
    /**
     * Obtains the complement of a RichLocation.
     * @param rloc RichLocation to be represented as complement.
     * @return Complement RichLocation.
     */
    public static RichLocation getComplementLocation(RichLocation rloc) {
        Collection<Location> members = RichLocation.Tools.flatten(rloc);
        // The blocks are sorted through LocationComparator. Coordinates are kept and only the
        // strand is flipped.
        Set<RichLocation> newblocks = new TreeSet<>(new LocationComparator());
        for (Location member : members) {
            RichLocation oldBlock = RichLocation.Tools.enrich(member);
            Position oldstart = oldBlock.getMinPosition();
            Position oldend = oldBlock.getMaxPosition();
            RichLocation.Strand strand = oldBlock.getStrand();
            if (strand.equals(RichLocation.Strand.POSITIVE_STRAND)) {
                strand = RichLocation.Strand.NEGATIVE_STRAND;
            } else if (strand.equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                strand = RichLocation.Strand.POSITIVE_STRAND;
            } else {
                strand = RichLocation.Strand.UNKNOWN_STRAND;
            }
            RichLocation newBlock = new SimpleRichLocation(oldstart,
                    oldend, 0, strand, oldBlock.getCrossRef());
            newBlock.setCircularLength(oldBlock.getCircularLength());
            newblocks.add(newBlock);
        }
        //empty location
        if (newblocks.isEmpty()) {
            return RichLocation.EMPTY_LOCATION;
        }
        //resulting rloc has one block
        if (newblocks.size() == 1) {
            RichLocation loc = (RichLocation) newblocks.toArray(new Location[0])[0];
            loc.setRank(1);
            return loc;
        }
        //create final RichLocation
        int rank = 0;
        for (RichLocation rl : newblocks) {
            rl.setRank(++rank);
        }
        if (RichLocation.Tools.isMultiSource(members)) {
            return new MultiSourceCompoundRichLocation(newblocks);
        }
        return new CompoundRichLocation(newblocks);
    }
    
    /**
     * Translate a location without handling the origin.
     * @param rloc RichLocation to be moved.
     * @param move number of positions to move.
     * @return Moved RichLocation.
     */
    private static RichLocation _translateLocation(RichLocation rloc, int move) {
        Collection<Location> members = RichLocation.Tools.flatten(rloc);
        Set<RichLocation> newblocks = new TreeSet<>(new LocationComparator());
        for (Location member : members) {
            RichLocation oldBlock = RichLocation.Tools.enrich(member);
            Position oldstart = oldBlock.getMinPosition();
            // getEnd()+move is passed as the start argument and getStart()+move as the end
            // argument. For a point position both are the same value.
            Position newstart = new SimplePosition(oldstart.getFuzzyStart(),
                    oldstart.getFuzzyEnd(), oldstart.getEnd() + move,
                    oldstart.getStart() + move,
                    oldstart.getType());
            Position oldend = oldBlock.getMaxPosition();
            Position newend = new SimplePosition(oldend.getFuzzyStart(),
                    oldend.getFuzzyEnd(), oldend.getEnd() + move,
                    oldend.getStart() + move,
                    oldend.getType());
            RichLocation.Strand strand = oldBlock.getStrand();
            RichLocation newBlock = new SimpleRichLocation(newstart,
                    newend, 0, strand, oldBlock.getCrossRef());
            newBlock.setCircularLength(oldBlock.getCircularLength());
            newblocks.add(newBlock);
        }
        //empty location
        if (newblocks.isEmpty()) {
            return RichLocation.EMPTY_LOCATION;
        }
        //resulting rloc has one block
        if (newblocks.size() == 1) {
            RichLocation loc = (RichLocation) newblocks.toArray(new Location[0])[0];
            loc.setRank(1);
            return loc;
        }
        //create final RichLocation
        int rank = 0;
        for (RichLocation rl : newblocks) {
            rl.setRank(++rank);
        }
        if (RichLocation.Tools.isMultiSource(members)) {
            return new MultiSourceCompoundRichLocation(newblocks);
        }
        return new CompoundRichLocation(newblocks);
    }
    
    /**
     * Obtains a moved position of a RichLocation.
     * @param rloc RichLocation to be represented as moved by move positions.
     * @param move number of positions to move. Negative moves are accepted.
     * @return Moved RichLocation.
     */
    public static RichLocation translateLocation(RichLocation rloc, int move) {
        if(rloc instanceof EmptyRichLocation) {
            return rloc;
        }
        int circularlength = rloc.getCircularLength();
        RichLocation.Strand strand = rloc.getStrand();
        boolean simple = false;
        if(circularlength == 0) {
            simple = true;
        }
        // A negative move stays on the simple path only if every coordinate remains at least 1.
        // Example: a minimum of 10 with a move of -9 gives 1.
        if(move < 0) {
            if(-move < rloc.getMin()) {
                simple = true;
            } else if(circularlength == 0) {
                // On a linear sequence, a move below position 1 has no valid result.
                throw new RuntimeException("Impossible to translate this location to negative indices");
            }
        } else {
            // With circularlength 0, a positive move always passes the earlier check and takes the
            // simple path. This test only matters for circular locations.
            if(rloc.getMax() + move<= circularlength) {
                simple = true;
            }
        }

        // Simplest path if location remains within origin
        if(simple) {
            return _translateLocation(rloc, move);
        }

        // Otherwise we will deal with origin cross
        // First modulate negative values
        while(move < 0) {
            // Turn a negative move into its positive equivalent modulo the circular length.
            // Example: with length 1000, a move of -50 becomes 950.
            move += circularlength;
        }

        Collection<Location> members = RichLocation.Tools.flatten(rloc);
        List<Location> newblocks = new ArrayList<>();
        for (Location member : members) {
            RichLocation oldBlock = RichLocation.Tools.enrich(member);
            Position oldstart = oldBlock.getMinPosition();
            Position newstart = new SimplePosition(oldstart.getFuzzyStart(),
                    oldstart.getFuzzyEnd(),
                    RichLocation.Tools.modulateCircularIndex(oldstart.getEnd() + move, circularlength),
                    RichLocation.Tools.modulateCircularIndex(oldstart.getStart() + move, circularlength),
                    oldstart.getType());
            Position oldend = oldBlock.getMaxPosition();
            Position newend = new SimplePosition(oldend.getFuzzyStart(),
                    oldend.getFuzzyEnd(),
                    RichLocation.Tools.modulateCircularIndex(oldend.getEnd() + move, circularlength),
                    RichLocation.Tools.modulateCircularIndex(oldend.getStart() + move, circularlength),
                    oldend.getType());
            // Verify if newstart > newend. If so split location and add as two blocks
            if(newstart.getStart() > newend.getStart()) {
                Position midA = new SimplePosition(circularlength);
                Position midB = new SimplePosition(1);
                RichLocation newBlockA = new SimpleRichLocation(newstart, midA, 0, strand, oldBlock.getCrossRef());
                newBlockA.setCircularLength(circularlength);
                RichLocation newBlockB = new SimpleRichLocation(midB, newend, 0, strand, oldBlock.getCrossRef());
                newBlockB.setCircularLength(circularlength);
                // Negative strand pieces are added with the lower piece first, so that they follow
                // the reverse reading order.
                if(strand == RichLocation.Strand.NEGATIVE_STRAND) {
                    newblocks.add(newBlockB);
                    newblocks.add(newBlockA);
                } else {
                    newblocks.add(newBlockA);
                    newblocks.add(newBlockB);
                }
            } else {
                RichLocation newBlock = new SimpleRichLocation(newstart, newend, 0, strand, oldBlock.getCrossRef());
                newBlock.setCircularLength(circularlength);
                newblocks.add(newBlock);
            }
        }

        // Merge the first pair of adjacent blocks
        if(strand == RichLocation.Strand.NEGATIVE_STRAND) {
            int prevmin = 0;
            for(int p = 0; p < newblocks.size(); p++) {
                Location loc = newblocks.get(p);
                int max = loc.getMax();
                // prevmin 0 marks the first block, since real coordinates start at 1. Only the
                // first adjacent pair found is merged.
                if((prevmin != 0) && (max == prevmin - 1)) {
                    Location prevBlock = newblocks.get(p - 1);
                    RichLocation newBlock = new SimpleRichLocation(new SimplePosition(loc.getMin()),
                            new SimplePosition(prevBlock.getMax()), 0, strand,
                            ((RichLocation) prevBlock).getCrossRef());
                    newBlock.setCircularLength(circularlength);
                    newblocks.set(p - 1, newBlock);
                    newblocks.remove(p);
                    break;
                }
                prevmin = loc.getMin();
            }
        } else {
            int prevmax = 0;
            for(int p = 0; p < newblocks.size(); p++) {
                Location loc = newblocks.get(p);
                int min = loc.getMin();
                // This rejoins pieces that touch again after the wrap, such as ..1000 followed by
                // 1... Only the first adjacent pair is merged.
                if((prevmax != 0) && (min == prevmax + 1)) {
                    Location prevBlock = newblocks.get(p - 1);
                    RichLocation newBlock = new SimpleRichLocation(new SimplePosition(prevBlock.getMin()),
                            new SimplePosition(loc.getMax()), 0, strand,
                            ((RichLocation) prevBlock).getCrossRef());
                    newBlock.setCircularLength(circularlength);
                    newblocks.set(p - 1, newBlock);
                    newblocks.remove(p);
                    break;
                }
                prevmax = loc.getMax();
            }
        }
        members = newblocks;

        //Check empty location
        if(members.isEmpty()) {
            return RichLocation.EMPTY_LOCATION;
        }

        // Rank all blocks
        int rank = 0;
        for(Location rl : members) {
            ((RichLocation) rl).setRank(++rank);
        }
        
        // Create CompoundRichLocation
        if(members.size() == 1) {
            // The single block returned here has been given rank 1 by the loop above.
            return (RichLocation) newblocks.toArray(new Location[0])[0];
        }
        if(RichLocation.Tools.isMultiSource(members)) {
            return new MultiSourceCompoundRichLocation(members);
        }
		return new CompoundRichLocation(members);
    }
    
    /**
     * Obtains a Position clone with the same values of the original.
     * @param pos Position to be cloned.
     * @return cloned Position.
     */
    public static Position clonePosition(Position pos) {
        // The shared empty position is returned itself, because a clone would not be recognised as
        // empty by identity checks.
        if(pos == Position.EMPTY_POSITION) {
            return Position.EMPTY_POSITION;
        }
        Position clone = new SimplePosition(pos.getFuzzyStart(), pos.getFuzzyEnd(),
                pos.getStart(), pos.getEnd(), pos.getType());
        return clone;
    }
    
    /**
     * Obtains a RichLocation clone with the same values of the original.
     * Positions and notes are cloned; cross-references, terms and the feature are shared.
     * @param loc Location to be cloned (RichLocation)
     * @return cloned RichLocation.
     */
    public static RichLocation cloneLocation(Location loc) {
        RichLocation rloc = RichLocation.Tools.enrich(loc);
        RichLocation clone = null;
        // This check must come before the CompoundRichLocation check, because it is the more
        // specific case. Otherwise a multisource location would be rebuilt as a plain compound
        // location.
        if(rloc instanceof MultiSourceCompoundRichLocation) {
            List<RichLocation> members = new ArrayList<>();
            for(Iterator c = rloc.blockIterator(); c.hasNext(); ){
                members.add(cloneLocation((RichLocation) c.next()));
            }
            clone = new MultiSourceCompoundRichLocation(rloc.getTerm(), members);
            // rank
            clone.setRank(rloc.getRank());
        } else if(rloc instanceof CompoundRichLocation) {
            List<RichLocation> members = new ArrayList<>();
            for(Iterator c = rloc.blockIterator(); c.hasNext(); ){
                members.add(cloneLocation((RichLocation) c.next()));
            }
            clone = new CompoundRichLocation(rloc.getTerm(), members);
            // rank
            clone.setRank(rloc.getRank());
        } else if(rloc instanceof SimpleRichLocation) {
            clone = new SimpleRichLocation(clonePosition(rloc.getMinPosition()),
                    clonePosition(rloc.getMaxPosition()),
                    rloc.getRank(), rloc.getStrand(), rloc.getCrossRef());
            clone.setTerm(rloc.getTerm());
            clone.setCircularLength(rloc.getCircularLength());
            Set<Note> notes = rloc.getNoteSet();
            Iterator<Note> it = notes.iterator();
            // A TreeSet orders the cloned notes by their natural ordering.
            Set<Note> n = new TreeSet<Note>();
            while(it.hasNext()){
                Note note = it.next();
                n.add(NoteUtil.cloneNote(note));
            }
            clone.setNoteSet(n);
        } else if(rloc instanceof EmptyRichLocation) {
            // An empty location maps to the shared constant. Any other location type leaves clone
            // null, and setFeature would then fail.
            clone = RichLocation.EMPTY_LOCATION;
        }
        RichFeature rf = rloc.getFeature();
        if(rf != null) {
            // The feature is shared and not cloned.
            clone.setFeature(rf);
        }
        return clone;
    }
    
    /**
     * Verify if a location is across origin.
     * If circular length is zero then a false is immediately returned.
     * @param loc A rich location.
     * @return true if location crosses the origin.
     */
    public static boolean crossOrigin(RichLocation loc) {
        // Recursively call this function for all non-contiguous locations.
        if (!loc.isContiguous()) {
            Iterator blocs = loc.blockIterator();
            boolean result = false;
            while (blocs.hasNext()) {
                RichLocation rl = (RichLocation) blocs.next();
                // A non-contiguous location crosses the origin if any of its blocks does.
                result |= crossOrigin(rl);
            }
            return result;
        }
        // Verify if crosses the origin.
        int len = loc.getCircularLength();
        if (len == 0) {
            return false;
        }
        int[] i = RichLocation.Tools.modulateCircularLocation(loc.getMin(), loc.getMax(), len);
        // After modulation, an end beyond the circular length means the block wraps. Example: with
        // length 1000, a block 900..1100 gives an end above 1000.
        return (i[1] > len);
    }
    
    /**
     * Verify if a location is made of exactly two blocks, the first ending at the circular length and
     * the second starting at 1, so that it is continuous across the origin.
     * @param rloc A Rich Location.
     * @return true if location is continuous crossing origin.
     */
    public static boolean isLocationContiguousAcrossOrigin(RichLocation rloc) {
        if(rloc.isContiguous()) {
            return false;
        }
        int cirlen = rloc.getCircularLength();
        if(cirlen == 0) {
            return false;
        }
        Iterator itloc = rloc.blockIterator();
        while(itloc.hasNext()) {
            RichLocation loc = (RichLocation) itloc.next();
            // Only the first two blocks are examined. The location must consist of exactly
            // ..cirlen followed by 1...
            if(loc.getMax() == cirlen && itloc.hasNext()) {
                loc = (RichLocation) itloc.next();
                if(loc.getMin() == 1 && !itloc.hasNext()) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

}
