/*
 * Draws a ruler row under a sequence line, with one marker character per column and heavier marks
 * at columns whose sequence position is a multiple of ten. Depending on the ladder type, it also
 * writes position digits or half marks between them. getViewText builds a plain background row of
 * the current width once, caches it, copies it, and then overlays the marks using the parent
 * SequenceLine's start position.
 */
package org.taldavik.modules.seqviewer.lines;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.BioFont;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;

public class LadderLine extends BasicViewLine implements DNALine {

   /**
    * Static, so all ladder lines share one background string, which is rebuilt whenever its length
    * differs from the requested width.
    */
   private static String cachedText = "";

   private int ladderType = DNALine.LADDER_FISHBONE;

   /**
    * Creates a new instance of LadderLine
    */
   public LadderLine(ViewLine line, LineContainer container) {
      super("LadderView",line,container,true);
      //a negative position places the line below the sequence line
      this.setPosition(-10);
   }

   /**
    * Accepts 0 through 4, the indexes of ladderTypeArray; any other value throws
    * IllegalArgumentException.
    */
   public void setLadderType(int type) {
      if ((type < 0) || (type >= DNALine.ladderTypeArray.length))
        throw new IllegalArgumentException();
      if (ladderType == type)
         return;
      ladderType = type;
      // Emptying the cache makes its length differ from any positive width, so the next
      // getViewText rebuilds the background with this type's fill character.
      if (cachedText.length()!=0)
          cachedText="";
   }
       
  
    @Override
    public String getViewText() {
       char c;
       char plusCharLarge=BioFont.LARGECROSS;
       char plusChar=BioFont.PLUS;
       char minusChar=BioFont.MINUS;
       char basepair=BioFont.BASEPAIR;
       char middle=BioFont.HALFCROSS;
       int i, j;

       int currentWidth=width();

       synchronized (this) {
          if (currentWidth != cachedText.length()) {
             StringBuffer b = new StringBuffer(currentWidth);
             c = ' ';
             if (ladderType==DNALine.LADDER_BASEPAIR) c=basepair;
             else if (ladderType==DNALine.LADDER_DASH) c=minusChar;
             else if (ladderType==DNALine.LADDER_SEQNUM) c=BioFont.SMALLDOT;
             else if (ladderType==DNALine.LADDER_FISHBONE) c=BioFont.SMALLCROSS;
           
             for (i=0; i < currentWidth; i++) 
                b.append(c);
             cachedText = new String(b);
          }
       }
       // The marks go onto a copy, so the shared background string stays unmarked.
       StringBuilder code = new StringBuilder(cachedText);
       int seqStart=((SequenceLine)getParentElement()).getSequenceStart();
       // Column i shows sequence position seqStart+i. For seqStart 23, seqpos is 3, so marks fall
       // at columns 7, 17, 27 (positions 30, 40, 50).
       int seqpos=seqStart%10;
       c = ' ';
       i=10-seqpos; //first column whose sequence position is a multiple of ten
       if (ladderType==DNALine.LADDER_BULLET) c=BioFont.LARGEDOT;
       else if (ladderType==DNALine.LADDER_BASEPAIR) c=basepair;
       else if (ladderType==DNALine.LADDER_DASH) c=plusChar;
       else if (ladderType==DNALine.LADDER_SEQNUM) c='0'; //ones digit of a multiple of ten
       else if (ladderType==DNALine.LADDER_FISHBONE) c=plusCharLarge;

       for (; i < currentWidth; i += 10) {
          code.setCharAt(i,c);
       }
       if (ladderType==DNALine.LADDER_SEQNUM) {
           i=10-seqpos; 
           // For seqStart 23, j starts at 30. With s=1, div is 10 and digit 3 is written at column
           // 6. With s=2, div is 100, which exceeds 30, so the loop stops and "30" reads across
           // columns 6 and 7.
           j=seqStart+i; //start at first clean spot
           while (i < currentWidth) { //write the higher digits of the position before each mark
               for (int s=1; s<10; s++) {
                   int div=1;
                   for (int t=s; t>0; t--)
                       div=div*10;
                   if (j < div) break;
                   int digit=(j/div)%10;
                   int k;
                   // A digit that would land at column 0 or to its left is dropped.
                   if ((k=i-s)>0)
                      code.setCharAt(k, Character.forDigit(digit, 10));
               }
               i+=10;
               j+=10;
           }
       }
       else if (ladderType==DNALine.LADDER_FISHBONE) {
           // Half-crosses sit five columns after each large cross, for example at columns 12 and
           // 22 when seqStart is 23.
           i=10-seqpos+5;
           while (i < currentWidth) {
               code.setCharAt(i, middle);
               i += 10;
           }
       }
       return new String(code);
   }

   @Override
   public ViewerTokenId getColorId() {
       return ViewerTokenId.LADDER;
   }

}
