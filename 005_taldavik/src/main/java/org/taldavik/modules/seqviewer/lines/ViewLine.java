package org.taldavik.modules.seqviewer.lines;

import javax.swing.text.Element;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;

/**
 * The base line type that can be rendered to the user
 * 
 */
public interface ViewLine extends Element {
    /**
     * Z positions sort lines top to bottom: positive is above the sequence at 0, negative is
     * below. MAX_CDS sets the spacing, for example labels at 2000 and symbols at -2000.
     */
    static final int MAX_CDS=10000; 
    static final int RESTRICTION_ZPOS = MAX_CDS*2; //highest z position should be above labels
    static final int CDSSEN_ZPOS = MAX_CDS*1;
    static final int LABEL_ZPOS = MAX_CDS/5;
    static final int TRANSLATION_FR1_ZPOS = MAX_CDS/10;
    static final int TRANSLATION_FR2_ZPOS = TRANSLATION_FR1_ZPOS+100;
    static final int TRANSLATION_FR3_ZPOS = TRANSLATION_FR2_ZPOS+100;
    static final int SENS_ZPOS=0; //sensView class
    static final int LADDER_ZPOS=-10; //layer containing ladder
    static final int COMP_ZPOS=-20; //layer containing complement
    /**
     * One above NO_ZPOS, so the spacer sorts below every real layer but stays distinct from the
     * no-position default.
     */
    static final int SPACE_ZPOS=Integer.MIN_VALUE+1; //used to position space
    static final int NO_ZPOS=Integer.MIN_VALUE; //layer, default none
    static final int TRANSLATION_FR4_ZPOS = -800;
    static final int TRANSLATION_FR5_ZPOS = TRANSLATION_FR4_ZPOS-100;
    static final int TRANSLATION_FR6_ZPOS = TRANSLATION_FR5_ZPOS-100;
    static final int SYMBOL_ZPOS=-MAX_CDS/5;
    static final int CDSINV_ZPOS=-MAX_CDS;       
    
    /**
     * The z position of this line
     * @return the z position
     */
    int getPosition(); //the z position of the line

    /**
     * Sets the zposition of this line
     * @param newpos 
     */
    void setPosition(int newpos); //the z position of the line


    /**
     * calcSpaces is passed on to the base implementation when a line is inserted.
     */
    void insertLine(ViewLine l, boolean calcSpaces);

    void removeLine(ViewLine line);

    public String getViewText();

    /**
     * Sets the view text of this line
     * @param text 
     */       
    public void setViewText(String text);

    /**
     * minimum required width for a line
     * @return the width
     */      
    int width();

    /**
     * Gets the sequence position represented by the leftmost char in the view
     * @return the sequence position
     */      
    int getSequenceStart();

    public void setStartOffset(int i);

    /**
     * Marks this line as invalid
     */
    public void invalidate();

    /**
     * Returns false when this line has data that needs updating
     * @return whether the line is valid
     */
    public boolean isValid();

    /**
     * Returns true if this line has initialized any view information (caching, themes, description, etc)
     * @return whether the line is initialized
     * @see #initialize()
     */
    boolean isInitialized();

    /**
     * Initializes the view information associated with this line.  If already intialized, nothing should happen
     */
    public void initialize();

    /**
     * Returns a token id if this line has a fixed color, null if no color is appropriate
     * @return the color token id or null
     */
    public ViewerTokenId getColorId();

    public ViewLine getParent();

    public LineContainer getContainer();
}
