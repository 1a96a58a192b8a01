package org.taldavik.modules.seqviewer.lines;

import org.taldavik.ibe.seqviewer.lines.LineSelectable;

/**
 * Interface for Line that contrains a DNA sequence
 * 
 */
public interface DNALine extends LineSelectable {
   //List of legal ladder array values
   static final int ladderTypeArray[] = {0,1,2,3,4};
   //large dots on every 10th char in Ladder array
   static final int LADDER_BULLET = 0; 
   //base-pair (i.e. |) marking every 10th char
   static final int LADDER_BASEPAIR = 1; 
   /**
    * Only ladder values 0 to 4 pass setLadderType, which checks the type against the length of
    * ladderTypeArray; a new ladder style needs a new constant and a longer array.
    */
   static final int LADDER_DASH = 2; //dashes with a plus on every 10th char
   //displays the sequence position every 10 chars
   static final int LADDER_SEQNUM = 3; 
   //half-crosses on every 5th char, large crosses every 10th char, small crosses elsewhere
   static final int LADDER_FISHBONE = 4; 
}
