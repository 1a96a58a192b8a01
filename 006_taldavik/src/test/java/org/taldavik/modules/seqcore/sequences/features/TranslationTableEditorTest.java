package org.taldavik.modules.seqcore.sequences.features;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Table number and display text of the genetic codes convert both ways, and
 * text that is no genetic code reads as table 0.
 */
public class TranslationTableEditorTest {

    @Test
    public void numberAndDisplayRoundTripForEveryCode() {
        assertEquals(TranslationTableEditor.getCodeSize(), new TranslationTableEditor().getTags().length);
        int index = 0;
        for (int number : TranslationTableEditor.getCodeKeys()) {
            assertEquals(number, TranslationTableEditor.getTableNumber(TranslationTableEditor.getTable(number)));
            assertEquals(index, TranslationTableEditor.getIndexFromTableNumber(number));
            assertEquals(number, TranslationTableEditor.getTableNumberAtIndex(index));
            index++;
        }
        assertEquals("11 - Bacterial and Plant Plastid Code", TranslationTableEditor.getTable(11));
    }

    @Test
    public void unknownTextIsTableZeroAndUnknownNumberHasNoIndex() {
        assertEquals(0, TranslationTableEditor.getTableNumber("Bacterial"));
        assertEquals(0, TranslationTableEditor.getTableNumber(TranslationTableEditor.getTable(7)));
        try {
            TranslationTableEditor.getIndexFromTableNumber(7);
            fail("table 7 has no genetic code");
        } catch (IllegalArgumentException expected) {
        }
    }
}
