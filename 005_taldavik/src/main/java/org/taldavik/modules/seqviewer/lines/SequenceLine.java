package org.taldavik.modules.seqviewer.lines;

import org.taldavik.modules.seqviewer.ViewerDocument;

/**
 * A line holding one section of the sequence; it counts its child lines
 * to decide whether a spacer line is needed.
 * 
 */
public class SequenceLine extends  BasicViewLine {
    /**
     * Child counts by kind, used to decide whether spacer lines are needed. insertLine and
     * removeLine must go through this class for them to stay correct.
     */
    private int spaceLines=0, upperLines=0, lowerLines=0, dnaLines=0;


    public SequenceLine(ViewLine root, int start, int width) {
        super("sequence", root, null, false);
        assert(width != 0) : "SequenceLine width not defined";
        setWidth(width);
        setStartOffset(start);
    }

    @Override
    public int getSequenceStart()
    {
       int width=((ViewerDocument)getDocument()).getDocWidth();
       // Position is used here as a line index stored as a non-positive number. Example: a doc
       // width of 61 and position -2 give 120, so the line starts at sequence position 121.
       int rootPos=-1 * getPosition() * (width-1);
       return 1+rootPos; //offset in sequence of view/width for line
    }

 
    @Override
    public void insertLine(ViewLine l, boolean calcSpaces) {
       //enable hasSpaceLine to function properly
       if (l instanceof SpaceLine) {
            spaceLines++;
            assert(spaceLines<2);
        }
        else if (l instanceof DNALine) {
           dnaLines++;
        }
        else {
            // Lines with a positive position count as above the sequence; zero or negative
            // positions count as below.
            int l1=l.getPosition();
            if (l1>0)
                upperLines++;
            else
               lowerLines++;
        }
        super.insertLine(l,calcSpaces);
    }

    @Override
    public void removeLine(ViewLine l) {
        if (l instanceof SpaceLine) {
            spaceLines--;
            assert(spaceLines>=0);
        }
        else if (l instanceof DNALine) {
           dnaLines--;
        }
        else {
            int l1=l.getPosition();
            if (l1>0)
                upperLines--;
            else
               lowerLines--;
        }
        super.removeLine(l);
    }

    /**
     * Returns true when this line contains a spacer line 
     * @return whether a spacer line is present
     */
    public boolean hasSpaceLine() {
        if (spaceLines>0)
            return true;
        else
            return false;
    }

    /**
     * Returns true when this line requires an overline (a line instided this family with a positive position)
     * @return whether space above is needed
     */
    public boolean needUpperSpace() {
        if (upperLines>0)
            return true;
        else
            return false;
    }

    /**
     * Returns true when this line requires an underline (a line instided this family with a zero or negative position)
     * @return whether space below is needed
     */
    public boolean needLowerSpace() {
        // More than one DNA line, such as a ladder or complement beside the sense line, needs
        // space below.
        if ((lowerLines>0) || (dnaLines>1))
            return true;
        else
            return false;
    }

    /**
     * Removes the space line belonging to this line if it exists
     */
    public void removeSpaceLine() {
        if (hasSpaceLine()) {
            // Assumes the spacer is the last child, which holds when SPACE_ZPOS sorts it below
            // every other line.
            ViewLine child=(ViewLine)getElement(getElementCount()-1);
            assert(child instanceof SpaceLine);
            removeLine(child);
        }
    }

}
