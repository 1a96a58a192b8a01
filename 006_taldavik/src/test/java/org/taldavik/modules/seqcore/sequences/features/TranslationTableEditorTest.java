package org.taldavik.modules.seqcore.sequences.features;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The rule a feature's transl_table property rests on: a code picked from the editor's list reads
 * back as its table number, and text that is no genetic code reads as table 0 (refused).
 */
public class TranslationTableEditorTest {

    @Test
    public void pickedCodeReadsAsItsTableAndOtherTextAsZero() {
        // The tags and getCodeKeys are in the same order, so the index moves through both in step.
        String[] tags = new TranslationTableEditor().getTags();
        int index = 0;
        for (int number : TranslationTableEditor.getCodeKeys()) {
            assertEquals(number, TranslationTableEditor.getTableNumber(tags[index++]));
        }
        assertEquals(11, TranslationTableEditor.getTableNumber("11 - Bacterial and Plant Plastid Code"));
        // A name with no table number in front reads as 0.
        assertEquals(0, TranslationTableEditor.getTableNumber("Bacterial"));
        assertEquals(0, TranslationTableEditor.getTableNumber(TranslationTableEditor.getTable(7)));
    }
}
