/*
 * Provides a text pane whose document filters and colors DNA letters as they are inserted. The
 * pane installs a DNADocument at construction. Every insertion into that document goes through its
 * insertString, which turns each accepted letter into one case and colors it by base. Letters
 * other than a, c, g and t are kept only if BioJava's DNA token parser accepts them.
 */
package org.taldavik.ibe.seqcore.seqpad;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;

class DNAPane extends JTextPane {
    DNAPane() {
        super();
        
        DNADocument doc = new DNADocument();
        
        setDocument(doc);
    }

    static class DNADocument extends DefaultStyledDocument {
        private int maxColorInsert = 100;

        SimpleAttributeSet red;
        SimpleAttributeSet blue;
        SimpleAttributeSet green;
        SimpleAttributeSet others;
        SymbolTokenization tok;

	/**
	 * Read once in the constructor, so a later change to the capital-letters setting affects only
	 * documents built after that change.
	 */
	boolean usecap = false;
        
        DNADocument() {
            try {
                tok = DNATools.getDNA().getTokenization("token");
            } catch (BioException e) {
		// nothing to do here.
            }
            
            red = new SimpleAttributeSet();StyleConstants.setForeground(red, Color.red);
            blue = new SimpleAttributeSet();StyleConstants.setForeground(blue, Color.blue);
            green = new SimpleAttributeSet();StyleConstants.setForeground(green, Color.green);
            others = new SimpleAttributeSet();StyleConstants.setForeground(others, Color.GRAY);
	    // tester si on utilise les capitales
	    usecap = SequenceSettings.getDefault().isCapitalLetters();
        }

        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            // The caller's attribute set is ignored. Non-letters fall through every branch and are
            // dropped, so inserting "a c" yields "ac".
            int len = str.length();
            
            for (int i = 0; i < len; i++) {
                // Characters are walked from last to first and each one is inserted at the same
                // offset, which keeps the original order. Inserting "ac" at 0 puts c at 0, then a
                // at 0 ahead of it, giving "ac".
                char c = str.charAt(len - i - 1);
                
                if (c == 'c' || c == 'C') {
                    super.insertString(offset,String.valueOf(usecap?Character.toUpperCase(c):Character.toLowerCase(c)),blue);
                } else if (c == 't' || c == 'T') {
                    super.insertString(offset,String.valueOf(usecap?Character.toUpperCase(c):Character.toLowerCase(c)),red);
                } else if (c == 'a' || c == 'A') {
                    super.insertString(offset,String.valueOf(usecap?Character.toUpperCase(c):Character.toLowerCase(c)),green);
                } else if (c == 'g' || c == 'G') {
                    // g is inserted with null attributes, so it gets none of the three colors
                    // given to the other bases.
                    super.insertString(offset,String.valueOf(usecap?Character.toUpperCase(c):Character.toLowerCase(c)),null);
                } else if (Character.isLetter(c)) {
                    String t= String.valueOf(c);
                    try {
                        // Only the exception matters here: a letter the DNA tokenization rejects
                        // is skipped by the continue and never inserted.
                        tok.parseToken(t);
                    } catch (IllegalSymbolException ex) {
                        // bad symbol
                        continue;
                    } 
                    super.insertString(offset,String.valueOf(usecap?Character.toUpperCase(c):Character.toLowerCase(c)),others);
                }
            }
        }
    }
}
