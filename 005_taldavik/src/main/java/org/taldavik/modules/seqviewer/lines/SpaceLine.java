/*
 * Blank spacer row placed at SPACE_ZPOS whose text is width() spaces.
 */
package org.taldavik.modules.seqviewer.lines;

/**
 * This line does not need to know about its siblings
 * 
 */
public class SpaceLine extends BasicViewLine {
    /**
     * Static, so every spacer line returns the same String object, rebuilt only when the requested
     * width differs from its length.
     */
    private static String cachedText = "";

    public SpaceLine(ViewLine parent) {
        this(parent,0);
    }

    public SpaceLine(ViewLine parent, int start) {
        super("spaceline",parent,null,true);
        this.setPosition(ViewLine.SPACE_ZPOS);
        setStartOffset(start);
    }

    @Override
    public String getViewText()  {
        char c=' ';
        int currentWidth=width();
        synchronized (this) {
            if (currentWidth != cachedText.length()) {
                StringBuffer b = new StringBuffer(currentWidth);
                c = ' ';
                for (int i=0; i < currentWidth; i++) {
                  b.append(c);
                }
                cachedText = new String(b);
            }
        }
       return cachedText;
    }

}
