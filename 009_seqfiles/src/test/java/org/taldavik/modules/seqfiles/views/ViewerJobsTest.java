/*
 * Drives the sequence viewer tab on a 100-base GenBank record from end to end. Each test opens and
 * shows its own file, selects ranges, and runs actions by class or by editor action name. Dialogs
 * are answered by callbacks given to Viewers.answer, which fill in the dialog's components and
 * return the chosen option. The tests then check the viewer's rendered rows, the document's
 * sequence and features, and the file text written back. Work on Swing components goes through
 * Viewers.onEventThread, and Viewers.settle is called before results are read. Fonts records which
 * font files the viewer's installer asks for.
 */
package org.taldavik.modules.seqfiles.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Before;
import org.junit.Test;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.lexer.TokenHierarchy;
import org.netbeans.api.lexer.TokenSequence;
import org.netbeans.editor.EditorUI;
import org.netbeans.editor.StatusBar;
import org.netbeans.editor.Utilities;
import org.netbeans.lib.editor.hyperlink.spi.HyperlinkProviderExt;
import org.netbeans.lib.editor.hyperlink.spi.HyperlinkType;
import org.netbeans.spi.options.AdvancedOption;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.awt.DropDownButtonFactory;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.modules.InstalledFileLocator;
import org.openide.util.Lookup;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.ibe.seqcore.seqpad.SeqEditorPanel;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;
import org.taldavik.modules.seqcore.sequences.features.ui.FeatureUI;
import org.taldavik.modules.seqfiles.Records;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqviewer.Installer;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.ViewerGlyphGutter;
import org.taldavik.modules.seqviewer.actions.ClearRestrictionAction;
import org.taldavik.modules.seqviewer.actions.ClearTranslationsAction;
import org.taldavik.modules.seqviewer.actions.CutRestrictionAction;
import org.taldavik.modules.seqviewer.actions.EditInverseSequenceAction;
import org.taldavik.modules.seqviewer.actions.EditSenseSequenceAction;
import org.taldavik.modules.seqviewer.actions.NewFeatureAction;
import org.taldavik.modules.seqviewer.actions.RestrictAction;
import org.taldavik.modules.seqviewer.actions.SwitchRepresentationAction;
import org.taldavik.modules.seqviewer.actions.TranslateFrameAction;
import org.taldavik.modules.seqviewer.actions.TranslateRCFrameAction;
import org.taldavik.modules.seqviewer.actions.TranslationDropdownAction;
import org.taldavik.modules.seqviewer.actions.UntranslateFrameAction;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.tips.ViewerTips;
import org.valnetra.modules.startip.TipModel;
import org.valnetra.modules.startip.TipProvider;

/**
 * The viewer tab's jobs on a GenBank file opened through 009's loader: the
 * tab as the GenBank multiview makes it, its document and line layers, the actions as its popup,
 * toolbar and editor run them, and the edits written back into the file's text.
 */
public class ViewerJobsTest {

    /**
     * The settings are shared through getDefault and some tests change them (the options test sets
     * 50), so each test starts again at 40 columns with the complement and ladder rows off; every
     * expected row below is cut at 40 bases.
     */
    @Before
    public void narrowLines() {
        ViewerSettings.getDefault().setLineWidth(40);
        ViewerSettings.getDefault().setComp(false);
        ViewerSettings.getDefault().setLadder(false);
    }

    /**
     * Rows are trimmed before comparing, so a row matches whatever indent or padding the layout
     * gives it.
     */
    private static boolean hasLine(SequenceDataObject dobj, String text) throws Exception {
        for (String line : Viewers.lines(dobj)) {
            if (line.trim().equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tabShowsTheSelectedRecordAsLines() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        // The tab and the data object expose the same viewer cookie, so an action that looks it up
        // from either reaches one viewer.
        assertSame(dobj.getLookup().lookup(ViewerCookie.class), tab.getLookup().lookup(ViewerCookie.class));
        // The CDS's first codons atg gaa ttc aaa are shown as three-letter amino acids.
        assertTrue(hasLine(dobj, "MetGluPheLys"));
        assertTrue(hasLine(dobj, "atggaattcaaacccgggtttaaacccgggtttaaacgcg"));
        // The 100 bases lie in rows of 40, 40 and 20, so the last sense row holds bases 81 to 100.
        assertTrue(hasLine(dobj, "tagagtcgacctgcaggcat"));
        // one token a line, coloured by the line it starts on
        final ViewerDocument doc = Viewers.document(dobj);
        final List<ViewerTokenId> ids = new ArrayList<ViewerTokenId>();
        // render holds the document's read lock while the token hierarchy is walked, so the text
        // cannot change during the walk.
        doc.render(new Runnable() {
            public void run() {
                TokenSequence<?> ts = TokenHierarchy.get(doc).tokenSequence();
                while (ts.moveNext()) {
                    ids.add((ViewerTokenId) ts.token().id());
                }
            }
        });
        // The first three tokens are the CDS row, a label row and the first sequence row; the last
        // token is a sequence row.
        assertEquals(Arrays.asList(ViewerTokenId.CDS, ViewerTokenId.LABEL, ViewerTokenId.SEQUENCE), ids.subList(0, 3));
        assertEquals(ViewerTokenId.SEQUENCE, ids.get(ids.size() - 1));
    }

    @Test
    public void tabFollowsTheSelectionOfTheTextView() throws Exception {
        // The second record is the first with its name changed to TEST2 and its first ten bases
        // changed to ccccccccca, so the rows show which record is on screen.
        SequenceDataObject dobj = Viewers.open(Viewers.GB + Viewers.GB.replace("TEST1", "TEST2").replace("atggaattca", "ccccccccca"));
        Viewers.show(dobj);
        // Selecting the second record (index 1) must switch the tab to TEST2.
        Viewers.select(dobj, 1);
        assertEquals("TEST2", Viewers.document(dobj).getSequence().getName());
        assertTrue(hasLine(dobj, "cccccccccaaacccgggtttaaacccgggtttaaacgcg"));
    }

    @Test
    public void selectedDnaBecomesTheTabsSequence() throws Exception {
        SequenceViewerComponent tab = Viewers.show(Viewers.open(Viewers.GB));
        // Positions are 1-based and inclusive: 4 to 9 of atggaattca is gaattc, six bases.
        Viewers.select(tab, 4, 9);
        Sequence[] selected = tab.getSelectedSequences();
        assertEquals("gaattc", selected[0].seqString());
        // The selected sequence keeps its place in the record and starts at 4.
        assertEquals(4, ((SelectionSequence) selected[0]).getSelectionLocation().getMin());
        // The tab's SeqProvider hands the same selection to other tools.
        assertEquals("gaattc", tab.getLookup().lookup(SeqProvider.class).getSequences()[0].seqString());
    }

    @Test
    public void altDoubleClickOnASymbolEditsItsFeature() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        // The callback types "edited" into the feature form's text area and accepts the form;
        // shown collects every dialog raised.
        List<NotifyDescriptor> shown = Viewers.answer(descriptor -> {
            Viewers.find((FeatureUI) descriptor.getMessage(), JTextArea.class).setText("edited");
            return NotifyDescriptor.OK_OPTION;
        });
        int symbol = Viewers.offsetOf(dobj, "\ue162");
        // A plain single click comes first, then the alt double-click on the same offset opens the
        // feature's editor.
        Viewers.click(tab, symbol, 1, 0);
        // the clicks run on the event thread with a time limit: a deadlock fails here
        Viewers.click(tab, symbol, 2, InputEvent.ALT_DOWN_MASK);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).getMessage() instanceof FeatureUI);
        // text is given a condition on the file's text, and the assertion checks it again with the
        // whole text as its failure message.
        String text = Viewers.text(dobj, t -> t.contains("/note=\"edited\""));
        // misc_feature must occur once, so the edit changed the existing feature's note rather
        // than adding a second feature.
        assertTrue(text, text.contains("/note=\"edited\"") && text.indexOf("misc_feature") == text.lastIndexOf("misc_feature"));
    }

    /**
     * Counts the features that pass the restriction-site filter in the document's current
     * sequence.
     */
    private static int sites(SequenceDataObject dobj) throws Exception {
        return Viewers.document(dobj).getSequence().filter(new RestrictionSiteFeatureFilter()).countFeatures();
    }

    @Test
    public void restrictionMapIsMadeCutAndCleared() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        final SequenceViewerComponent tab = Viewers.show(dobj);
        // Selects the whole record, 1 to 100, so the map covers all of it.
        Viewers.select(tab, 1, 100);
        assertTrue(Viewers.perform(tab, RestrictAction.class));
        // The count is the failure message, so a short map shows how many sites were found.
        assertTrue(String.valueOf(sites(dobj)), sites(dobj) > 10);
        // the names stack in rows over the first base of their site: EcoRI at 4, SmaI at 13 and 25
        assertEquals("   EcoRI    SmaI        SmaI            ", Viewers.lines(dobj)[1]);
        String text = Viewers.text(dobj, t -> t.contains("REBASE"));
        // BamHI, ggatcc at 61 to 66, is written to the file as a misc_binding feature with a
        // REBASE cross-reference.
        assertTrue(text, text.contains("     misc_binding    61..66\n                     /db_xref=\"REBASE:BamHI\"\n"));
        // Clicking the EcoRI label picks that site for the cut.
        Viewers.click(tab, Viewers.offsetOf(dobj, "EcoRI"), 1, 0);
        assertTrue(Viewers.perform(tab, CutRestrictionAction.class));
        final int[] caret = new int[1];
        // The caret is read on the event thread, where Swing components are meant to be used.
        Viewers.onEventThread(new Runnable() {
            public void run() {
                caret[0] = tab.getEditorPane().getCaretPosition();
            }
        });
        // EcoRI's site starts at 4 and the enzyme cuts after its first g, so the caret lands on
        // sequence position 5.
        assertEquals(5, LineUtilities.getSeqPosition(Viewers.document(dobj), caret[0]));
        assertTrue(Viewers.perform(tab, ClearRestrictionAction.class));
        // Waits on file text with no REBASE entry left.
        text = Viewers.text(dobj, t -> !t.contains("REBASE"));
        assertEquals(0, sites(dobj));
        assertFalse(text, text.contains("REBASE"));
        // offsetOf gives -1 because no EcoRI label remains in the rows.
        assertEquals(-1, Viewers.offsetOf(dobj, "EcoRI"));
    }

    /** The viewer's link provider as the editor finds it: registered for the viewer's MIME type. */
    private static HyperlinkProviderExt links() {
        // When nothing is registered, the assertion fails with the MIME type in its message
        // instead of a NullPointerException later.
        HyperlinkProviderExt links = MimeLookup.getLookup(SequenceViewerSupport.SeqViewerMimetype).lookup(HyperlinkProviderExt.class);
        assertNotNull("no HyperlinkProviderExt in MimeLookup for " + SequenceViewerSupport.SeqViewerMimetype, links);
        return links;
    }

    @Test
    public void siteTipDescribesItsFeature() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        Viewers.select(tab, 1, 100);
        Viewers.perform(tab, RestrictAction.class);
        // The tip is requested at the BamHI label's offset with the same link type that a click
        // uses.
        String tip = links().getTooltipText(Viewers.document(dobj), Viewers.offsetOf(dobj, "BamHI"), HyperlinkType.GO_TO_DECLARATION);
        assertTrue(tip, tip.contains("BamHI"));
    }

    @Test
    public void altClickOnAnEnzymeShowsItsWebPage() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        Viewers.select(tab, 1, 100);
        Viewers.perform(tab, RestrictAction.class);
        HyperlinkProviderExt links = links();
        // The HindIII label must be a link point before it is clicked.
        int site = Viewers.offsetOf(dobj, "HindIII");
        assertTrue(links.isHyperlinkPoint(Viewers.document(dobj), site, HyperlinkType.GO_TO_DECLARATION));
        links.performClickAction(Viewers.document(dobj), site, HyperlinkType.GO_TO_DECLARATION);
        // After settling, the first address handed to the recording browser must be a search for
        // HindIII.
        Viewers.settle(tab);
        assertEquals("https://www.google.com/?#q=restriction+enzyme+HindIII", Viewers.Browser.shown.get(0).toString());
    }

    @Test
    public void deleteRemovesTheSelectedDnaAndUndoBringsItBack() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        Viewers.select(tab, 4, 9);
        // delete-next is the editor's delete action; on a selection it removes the six bases 4 to
        // 9.
        Viewers.perform(tab, "delete-next");
        // atg is now followed by the bases that were at 10 onward, and the row is still 40 wide.
        assertTrue(hasLine(dobj, "atgaaacccgggtttaaacccgggtttaaacgcgtgttta"));
        String text = Viewers.text(dobj, t -> t.contains("1 atgaaacccg"));
        assertTrue(text, text.contains("1 atgaaacccg"));
        // Undo runs on the event thread through the tab's undo manager.
        Viewers.onEventThread(() -> tab.getUndoRedo().undo());
        text = Viewers.text(dobj, t -> t.contains("1 atggaattca"));
        assertTrue(text, text.contains("1 atggaattca"));
        // The file is parsed again and the tab settled before the document's sequence is checked
        // for the restored first ten bases.
        Records.parse(dobj);
        Viewers.settle(tab);
        assertEquals("atggaattca", Viewers.document(dobj).getSequence().subStr(1, 10));
    }

    @Test
    public void sequencePadEditsTheSelectionOnEitherStrand() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        final List<String> padded = new ArrayList<String>();
        // The callback records the text the pad opens with, replaces it with aaaccc and picks the
        // dialog's first option.
        Viewers.answer(descriptor -> {
            SeqEditorPanel pad = Viewers.find((Container) descriptor.getMessage(), SeqEditorPanel.class);
            padded.add(pad.getText());
            pad.setText("aaaccc");
            return ((DialogDescriptor) descriptor).getOptions()[0];
        });
        Viewers.select(tab, 4, 9);
        // Sense edit: gaattc at 4 to 9 becomes aaaccc, so 1 to 12 reads atg aaaccc aaa.
        assertTrue(Viewers.perform(tab, EditSenseSequenceAction.class));
        assertEquals("atgaaacccaaa", Viewers.document(dobj).getSequence().subStr(1, 12));
        // the reverse complement is shown and typed, the sense strand is written
        Viewers.select(tab, 4, 9);
        // The second edit sees aaaccc at 4 to 9 and shows it as its reverse complement GGGTTT;
        // typing aaaccc there writes gggttt, giving atg gggttt aaa.
        assertTrue(Viewers.perform(tab, EditInverseSequenceAction.class));
        // The pad shows its text in upper case: the first entry comes from the sense edit, the
        // second from the inverse edit.
        assertEquals(Arrays.asList("GAATTC", "GGGTTT"), padded);
        assertEquals("atggggtttaaa", Viewers.document(dobj).getSequence().subStr(1, 12));
        String text = Viewers.text(dobj, t -> t.contains("1 atggggttta"));
        // The file's ORIGIN line groups bases in tens, so the new start reads atggggttta
        // aacccgggtt.
        assertTrue(text, text.contains("1 atggggttta aacccgggtt"));
    }

    /**
     * Lists each extra feature as its frame number and location, such as "3 21..32", the form the
     * toolbar test compares against.
     */
    private static List<String> frames(SequenceDataObject dobj) throws Exception {
        List<String> frames = new ArrayList<String>();
        RichSequence seq = Viewers.document(dobj).getSequence();
        for (Iterator<RichFeature> it = ((ExtraFeatureHolder) seq).extraFeatures(); it.hasNext();) {
            RichFeature frame = it.next();
            frames.add(Translatable.Tools.getFrame(frame) + " " + frame.getLocation());
        }
        return frames;
    }

    @Test
    public void translateAFrameThenUntranslateAndClear() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        Viewers.select(tab, 21, 32);
        assertTrue(Viewers.perform(tab, TranslateFrameAction.class));
        Viewers.select(tab, 41, 52);
        assertTrue(Viewers.perform(tab, TranslateRCFrameAction.class));
        // One forward frame and one reverse frame, each held as an extra feature.
        assertEquals(2, frames(dobj).size());
        List<String> lines = Arrays.asList(Viewers.lines(dobj));
        // frame 3 over 21..32: codons start at 21, 24, 27, 30, the amino acid over the first base
        int row1 = lines.indexOf("atggaattcaaacccgggtttaaacccgggtttaaacgcg");
        assertEquals("                    *  T  R  V          ", lines.get(row1 - 1));
        // frame 5 over 41..52: reverse codons, the amino acid under the 3' base of the forward strand
        int row2 = lines.indexOf("tgtttaaacccgggtttaaaggatccaagcttgcatgctc");
        assertEquals("  T  *  V  R                            ", lines.get(row2 + 1));
        Viewers.select(tab, 21, 32);
        // Untranslating the same span removes only that frame and leaves the reverse one.
        assertTrue(Viewers.perform(tab, UntranslateFrameAction.class));
        assertEquals(1, frames(dobj).size());
        assertTrue(Viewers.perform(tab, ClearTranslationsAction.class));
        assertEquals(0, frames(dobj).size());
        // Once all frames are cleared, the reverse frame's row text is gone.
        assertTrue(Viewers.offsetOf(dobj, "T  *  V  R") < 0);
    }

    @Test
    public void translateIn3And6FramesFromTheToolbarMenu() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        // The dropdown is made the way the toolbar makes it, from its shadow entry in the layer
        // under the viewer's MIME type.
        TranslationDropdownAction dropdown = (TranslationDropdownAction) DataObject.find(FileUtil.getConfigFile(
                "Editors/text/biology-seq-viewer/Toolbars/Default/org-taldavik-modules-seqviewer-actions-TranslationDropdownAction.shadow"))
                .getLookup().lookup(InstanceCookie.class).instanceCreate();
        // The dropdown's menu is kept as a client property of the toolbar button.
        final JPopupMenu menu = (JPopupMenu) ((JComponent) dropdown.getToolbarPresenter())
                .getClientProperty(DropDownButtonFactory.PROP_DROP_DOWN_MENU);
        Viewers.select(tab, 21, 32);
        // The second menu item (index 1) makes the three forward frames over the selection.
        Viewers.onEventThread(() -> ((JMenuItem) menu.getComponent(1)).doClick());
        Viewers.settle(tab);
        assertEquals("[1 21..32, 2 21..32, 3 21..32]", frames(dobj).toString());
        Viewers.select(tab, 61, 72);
        // The third item (index 2) makes all six frames: frames 1 to 3 already exist and are
        // extended, while 4 to 6 are new on 61 to 72.
        Viewers.onEventThread(() -> ((JMenuItem) menu.getComponent(2)).doClick());
        Viewers.settle(tab);
        // a frame translated again takes the new span into its location
        assertEquals("[1 biojavax:join:[21..32,61..72], 2 biojavax:join:[21..32,61..72], 3 biojavax:join:[21..32,61..72], "
                + "4 61..72, 5 61..72, 6 61..72]", frames(dobj).toString());
    }

    @Test
    public void newFeatureIsMadeOnTheSelection() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        // Accepts the feature dialog with its first option and records the dialog.
        List<NotifyDescriptor> shown = Viewers.answer(descriptor -> ((DialogDescriptor) descriptor).getOptions()[0]);
        Viewers.select(tab, 41, 50);
        assertTrue(Viewers.perform(tab, NewFeatureAction.class));
        assertTrue(shown.get(0).getMessage() instanceof FeatureUI);
        String text = Viewers.text(dobj, t -> t.contains("41..50"));
        // The feature written with the defaults is a CDS over exactly the selection, 41..50.
        assertTrue(text, text.contains("     CDS             41..50\n"));
    }

    @Test
    public void selectAllAndExtendTheSelection() throws Exception {
        SequenceViewerComponent tab = Viewers.show(Viewers.open(Viewers.GB));
        // select-all takes the whole 100-base record.
        Viewers.perform(tab, "select-all");
        assertEquals(100, tab.getSelectedSequences()[0].length());
        Viewers.select(tab, 4, 9);
        // selection-forward extends 4 to 9 by one base to 10, adding the a there.
        Viewers.perform(tab, "selection-forward");
        assertEquals("gaattca", tab.getSelectedSequences()[0].seqString());
    }

    @Test
    public void switchRepresentationShowsComplementAndLadder() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        // The complement of the first row is absent at first because complement rows were turned
        // off before the test.
        assertFalse(hasLine(dobj, "taccttaagtttgggcccaaatttgggcccaaatttgcgc"));
        // The action is found by its class and run on the event thread with no event.
        Viewers.onEventThread(() -> SwitchRepresentationAction.get(SwitchRepresentationAction.class).actionPerformed(null));
        Viewers.settle(tab);
        // Switching turns on the full representation, which shows the complement row.
        assertTrue(Viewers.document(dobj).isFullRepresentation());
        assertTrue(hasLine(dobj, "taccttaagtttgggcccaaatttgggcccaaatttgcgc"));
    }

    @Test
    public void optionsPanelSetsTheLineWidth() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        Viewers.show(dobj);
        OptionsPanelController controller = FileUtil.getConfigObject(
                "OptionsDialog/BioOptions/Viewer.instance", AdvancedOption.class).create();
        JComponent panel = controller.getComponent(Lookup.EMPTY);
        // update loads the current settings into the panel before the field is changed, so the
        // typed 50 is what applyChanges stores.
        controller.update();
        Viewers.find(panel, JTextField.class).setText("50");
        controller.applyChanges();
        // After the file settles, its viewer is laid out at the new width and the first row holds
        // 50 bases.
        Viewers.settle(dobj);
        assertEquals(50, ViewerSettings.getDefault().getLineWidth());
        assertTrue(hasLine(dobj, "atggaattcaaacccgggtttaaacccgggtttaaacgcgtgtttaaacc"));
    }

    @Test
    public void gutterAndStatusBarShowTheSelection() throws Exception {
        final SequenceViewerComponent tab = Viewers.show(Viewers.open(Viewers.GB));
        final EditorUI[] ui = new EditorUI[1];
        Viewers.onEventThread(new Runnable() {
            public void run() {
                ui[0] = Utilities.getEditorUI(tab.getEditorPane());
                // getExtComponent is called on the event thread before the gutter and the status
                // bar are read from the editor UI.
                ui[0].getExtComponent();
            }
        });
        assertTrue(ui[0].getGlyphGutter() instanceof ViewerGlyphGutter);
        Viewers.select(tab, 4, 9);
        // A fixed half-second wait before settling gives the status bar time to follow the new
        // selection.
        Thread.sleep(500);
        Viewers.settle(tab);
        StatusBar status = ui[0].getStatusBar();
        // lengthsel is expected to mention 6, the length of 4 to 9.
        assertTrue(status.getText("lengthsel"), status.getText("lengthsel").contains("6"));
    }

    @Test
    public void findMotifHighlightsAndSelectsTheMatch() throws Exception {
        SequenceViewerComponent tab = Viewers.show(Viewers.open(Viewers.GB));
        // The callback enters ggwtcc, where w matches a or t, so the match selected is ggatcc at
        // 61.
        Viewers.answer(descriptor -> {
            ((NotifyDescriptor.InputLine) descriptor).setInputText("ggwtcc");
            return NotifyDescriptor.OK_OPTION;
        });
        Viewers.perform(tab, "find");
        assertEquals("ggatcc", tab.getSelectedSequences()[0].seqString());
    }

    @Test
    public void installerRegistersTheBundledFonts() throws Exception {
        // asked is static and shared, so it is emptied before the installer runs.
        Fonts.asked.clear();
        new Installer().restored();
        // Two fonts, regular then bold, are asked for in this order.
        assertEquals(Arrays.asList("fonts/Biofont.ttf", "fonts/Biofontbd.ttf"), Fonts.asked);
    }

    /**
     * Finds the release files of the viewer's module folder, as the installed module's cluster
     * holds them (registered in META-INF/services).
     */
    public static final class Fonts extends InstalledFileLocator {

        /**
         * Every relative path asked for, in order, across all calls.
         */
        static final List<String> asked = new ArrayList<String>();

        /**
         * Records the request and returns the file under the viewer module's release folder,
         * relative to the working directory, or null when it is not there.
         */
        public File locate(String relativePath, String codeNameBase, boolean localized) {
            asked.add(relativePath);
            File f = new File("../005_taldavik/src/main/release", relativePath);
            return f.isFile() ? f : null;
        }
    }

    @Test
    public void viewerTipsAreRegistered() throws Exception {
        TipProvider tips = (TipProvider) FileUtil.getConfigObject(
                "Tips/org-taldavik-modules-seqviewer-tips-ViewerTips.instance", Object.class);
        assertTrue(tips instanceof ViewerTips);
        TipModel model = tips.getTip();
        // Four tips are expected, the first with the name checked below.
        assertEquals(4, model.getTipCount());
        assertEquals("Translate in the viewer", model.getTipAt(0).getTipName());
    }
}
