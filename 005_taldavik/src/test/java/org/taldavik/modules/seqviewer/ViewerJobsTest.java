package org.taldavik.modules.seqviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JComponent;

import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Before;
import org.junit.Test;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.netbeans.api.lexer.TokenHierarchy;
import org.netbeans.api.lexer.TokenSequence;
import org.netbeans.editor.EditorUI;
import org.netbeans.editor.StatusBar;
import org.netbeans.editor.Utilities;
import org.netbeans.lib.editor.hyperlink.spi.HyperlinkType;
import org.netbeans.spi.options.AdvancedOption;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.DialogDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqcore.sequences.features.ui.FeatureUI;
import org.taldavik.modules.seqviewer.ViewerFiles.Viewed;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.actions.ClearRestrictionAction;
import org.taldavik.modules.seqviewer.actions.ClearTranslationsAction;
import org.taldavik.modules.seqviewer.actions.CutRestrictionAction;
import org.taldavik.modules.seqviewer.actions.NewFeatureAction;
import org.taldavik.modules.seqviewer.actions.RestrictAction;
import org.taldavik.modules.seqviewer.actions.SwitchRepresentationAction;
import org.taldavik.modules.seqviewer.actions.TranslateFrameAction;
import org.taldavik.modules.seqviewer.actions.TranslateRCFrameAction;
import org.taldavik.modules.seqviewer.actions.UntranslateFrameAction;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.tips.ViewerTips;
import org.openide.modules.InstalledFileLocator;
import org.netbeans.junit.MockServices;
import org.valnetra.modules.startip.TipModel;
import org.valnetra.modules.startip.TipProvider;

/**
 * The viewer's jobs (seqviewer.md J1-J19), each through the tab, its document and its line layers.
 */
public class ViewerJobsTest {

    @Before
    public void narrowLines() {
        ViewerSettings.getDefault().setLineWidth(40);
        ViewerSettings.getDefault().setComp(false);
        ViewerSettings.getDefault().setLadder(false);
    }

    private static boolean hasLine(Viewed dobj, String text) throws Exception {
        for (String line : ViewerFiles.lines(dobj)) {
            if (line.trim().equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tabShowsTheSelectedRecordAsLines() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        assertSame(dobj.getLookup().lookup(ViewerCookie.class), tab.support);
        assertTrue(hasLine(dobj, "MetGluPheLys"));
        assertTrue(hasLine(dobj, "atggaattcaaacccgggtttaaacccgggtttaaacgcg"));
        assertTrue(hasLine(dobj, "tagagtcgacctgcaggcat"));
        // one token a line, coloured by the line it starts on
        final ViewerDocument doc = ViewerFiles.document(dobj);
        final java.util.List<ViewerTokenId> ids = new java.util.ArrayList<ViewerTokenId>();
        doc.render(new Runnable() {
            public void run() {
                TokenSequence<?> ts = TokenHierarchy.get(doc).tokenSequence();
                while (ts.moveNext()) {
                    ids.add((ViewerTokenId) ts.token().id());
                }
            }
        });
        assertEquals(Arrays.asList(ViewerTokenId.CDS, ViewerTokenId.LABEL, ViewerTokenId.SEQUENCE), ids.subList(0, 3));
        assertEquals(ViewerTokenId.SEQUENCE, ids.get(ids.size() - 1));
    }

    @Test
    public void tabFollowsTheSelectionOfTheTextView() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB + ViewerFiles.GB.replace("TEST1", "TEST2").replace("atggaattca", "ccccccccca"));
        ViewerFiles.show(dobj, 1);
        assertEquals("TEST2", ViewerFiles.document(dobj).getSequence().getName());
        assertTrue(hasLine(dobj, "cccccccccaaacccgggtttaaacccgggtttaaacgcg"));
    }

    @Test
    public void selectedDnaBecomesTheTabsSequence() throws Exception {
        SequenceViewerComponent tab = ViewerFiles.show(ViewerFiles.open(ViewerFiles.GB));
        ViewerFiles.select(tab, 4, 9);
        Sequence[] selected = tab.getSelectedSequences();
        assertEquals("gaattc", selected[0].seqString());
        assertEquals(4, ((SelectionSequence) selected[0]).getSelectionLocation().getMin());
        assertEquals("gaattc", tab.getLookup().lookup(SeqProvider.class).getSequences()[0].seqString());
    }

    @Test
    public void altDoubleClickOnALabelEditsItsFeature() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        int label = ViewerFiles.offsetOf(dobj, "\ue162");
        ViewerFiles.click(tab, label, 1, 0);
        ViewerFiles.click(tab, label, 2, InputEvent.ALT_DOWN_MASK);
        DialogDescriptor shown = (DialogDescriptor) ViewerFiles.Dialogs.shown.get(0);
        assertTrue(shown.getMessage() instanceof FeatureUI);
    }

    @Test
    public void restrictionMapIsMadeCutAndCleared() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 1, 100);
        assertTrue(ViewerFiles.perform(tab, RestrictAction.class));
        assertTrue(ViewerFiles.offsetOf(dobj, "EcoRI") >= 0);
        assertTrue(ViewerFiles.offsetOf(dobj, "BamHI") >= 0);
        ViewerFiles.click(tab, ViewerFiles.offsetOf(dobj, "EcoRI"), 1, 0);
        assertTrue(ViewerFiles.perform(tab, CutRestrictionAction.class));
        assertEquals(5, LineUtilities.getSeqPosition(ViewerFiles.document(dobj), tab.getPane().getCaretPosition()));
        ViewerFiles.select(tab, 1, 100);
        assertTrue(ViewerFiles.perform(tab, ClearRestrictionAction.class));
        assertEquals(-1, ViewerFiles.offsetOf(dobj, "EcoRI"));
    }

    @Test
    public void siteTipDescribesItsFeature() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 1, 100);
        ViewerFiles.perform(tab, RestrictAction.class);
        String tip = new ViewerHyperLinkProvider().getTooltipText(ViewerFiles.document(dobj),
                ViewerFiles.offsetOf(dobj, "BamHI"), HyperlinkType.GO_TO_DECLARATION);
        assertTrue(tip, tip.contains("BamHI"));
    }

    @Test
    public void altClickOnAnEnzymeShowsItsWebPage() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 1, 100);
        ViewerFiles.perform(tab, RestrictAction.class);
        ViewerHyperLinkProvider links = new ViewerHyperLinkProvider();
        int site = ViewerFiles.offsetOf(dobj, "HindIII");
        assertTrue(links.isHyperlinkPoint(ViewerFiles.document(dobj), site, HyperlinkType.GO_TO_DECLARATION));
        links.performClickAction(ViewerFiles.document(dobj), site, HyperlinkType.GO_TO_DECLARATION);
        ViewerFiles.settle(tab);
        assertEquals("https://www.google.com/?#q=restriction+enzyme+HindIII", ViewerFiles.Browser.shown.get(0).toString());
    }

    @Test
    public void deleteRemovesTheSelectedDnaAndUndoBringsItBack() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 4, 9);
        ViewerFiles.perform(tab, "delete-next");
        assertTrue(hasLine(dobj, "atgaaacccgggtttaaacccgggtttaaacgcgtgttta"));
        assertTrue(dobj.text(), dobj.text().contains("1 atgaaacccg"));
        tab.getUndoRedo().undo();
        dobj.env().getParser().parse(1, true, true).waitFinished();
        ViewerFiles.settle(tab);
        assertTrue(dobj.text(), dobj.text().contains("1 atggaattca"));
        assertEquals("atggaattca", ViewerFiles.document(dobj).getSequence().subStr(1, 10));
    }

    @Test
    public void translateAFrameThenUntranslateAndClear() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 21, 32);
        assertTrue(ViewerFiles.perform(tab, TranslateFrameAction.class));
        ViewerFiles.select(tab, 41, 52);
        assertTrue(ViewerFiles.perform(tab, TranslateRCFrameAction.class));
        assertEquals(2, count(ViewerFiles.document(dobj).getSequence()));
        ViewerFiles.select(tab, 21, 32);
        assertTrue(ViewerFiles.perform(tab, UntranslateFrameAction.class));
        assertEquals(1, count(ViewerFiles.document(dobj).getSequence()));
        assertTrue(ViewerFiles.perform(tab, ClearTranslationsAction.class));
        assertEquals(0, count(ViewerFiles.document(dobj).getSequence()));
        assertTrue(ViewerFiles.offsetOf(dobj, "T  *  V  R") < 0);
    }

    private static int count(RichSequence seq) {
        int n = 0;
        for (Iterator<RichFeature> it = ((ExtraFeatureHolder) seq).extraFeatures(); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    @Test
    public void newFeatureAsksForTheFeatureOfTheSelection() throws Exception {
        SequenceViewerComponent tab = ViewerFiles.show(ViewerFiles.open(ViewerFiles.GB));
        ViewerFiles.select(tab, 41, 50);
        try {
            ViewerFiles.perform(tab, NewFeatureAction.class);
        } catch (java.lang.reflect.InvocationTargetException headless) {
            // the dialog is created, and a headless run cannot show it
        }
        DialogDescriptor shown = (DialogDescriptor) ViewerFiles.Dialogs.shown.get(0);
        assertTrue(shown.getMessage() instanceof FeatureUI);
    }

    @Test
    public void selectAllAndExtendTheSelection() throws Exception {
        SequenceViewerComponent tab = ViewerFiles.show(ViewerFiles.open(ViewerFiles.GB));
        ViewerFiles.perform(tab, "select-all");
        assertEquals(100, tab.getSelectedSequences()[0].length());
        ViewerFiles.select(tab, 4, 9);
        ViewerFiles.perform(tab, "selection-forward");
        assertEquals("gaattca", tab.getSelectedSequences()[0].seqString());
    }

    @Test
    public void switchRepresentationShowsComplementAndLadder() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        assertFalse(hasLine(dobj, "tacccgggtttaaacccaaattgggcccaaatttgggccca".substring(0, 40)));
        tab.requestActive();
        ((SwitchRepresentationAction) SwitchRepresentationAction.get(SwitchRepresentationAction.class)).actionPerformed(null);
        ViewerFiles.settle(tab);
        assertTrue(ViewerFiles.document(dobj).isFullRepresentation());
        assertTrue(hasLine(dobj, "taccttaagtttgggcccaaatttgggcccaaatttgcgc"));
    }

    @Test
    public void optionsPanelSetsTheLineWidth() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        ViewerFiles.show(dobj);
        OptionsPanelController controller = FileUtil.getConfigObject(
                "OptionsDialog/BioOptions/Viewer.instance", AdvancedOption.class).create();
        JComponent panel = controller.getComponent(Lookup.EMPTY);
        controller.update();
        ((javax.swing.JTextField) find(panel, javax.swing.JTextField.class)).setText("50");
        controller.applyChanges();
        ViewerFiles.settle(dobj);
        assertEquals(50, ViewerSettings.getDefault().getLineWidth());
        assertTrue(hasLine(dobj, "atggaattcaaacccgggtttaaacccgggtttaaacgcgtgtttaaacc"));
    }

    private static java.awt.Component find(java.awt.Container c, Class<?> type) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof java.awt.Container) {
                java.awt.Component found = find((java.awt.Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void gutterAndStatusBarShowTheSelection() throws Exception {
        final SequenceViewerComponent tab = ViewerFiles.show(ViewerFiles.open(ViewerFiles.GB));
        final EditorUI[] ui = new EditorUI[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                ui[0] = Utilities.getEditorUI(tab.getPane());
                ui[0].getExtComponent();
            }
        });
        assertTrue(ui[0].getGlyphGutter() instanceof ViewerGlyphGutter);
        ViewerFiles.select(tab, 4, 9);
        Thread.sleep(500);
        ViewerFiles.settle(tab);
        StatusBar status = ui[0].getStatusBar();
        assertTrue(status.getText("lengthsel"), status.getText("lengthsel").contains("6"));
    }

    @Test
    public void findMotifHighlightsAndSelectsTheMatch() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.Dialogs.answer = org.openide.NotifyDescriptor.OK_OPTION;
        ViewerFiles.Dialogs.input = "ggwtcc";
        ViewerFiles.perform(tab, "find");
        assertEquals("ggatcc", tab.getSelectedSequences()[0].seqString());
    }

    @Test
    public void installerRegistersTheBundledFonts() throws Exception {
        MockServices.setServices(Fonts.class);
        new Installer().restored();
        assertEquals(Arrays.asList("fonts/Biofont.ttf", "fonts/Biofontbd.ttf"), Fonts.asked);
    }

    /** Finds the release files of this module folder, as the installed module's cluster holds them. */
    public static final class Fonts extends InstalledFileLocator {

        static final java.util.List<String> asked = new java.util.ArrayList<String>();

        public File locate(String relativePath, String codeNameBase, boolean localized) {
            asked.add(relativePath);
            File f = new File("src/main/release", relativePath);
            return f.isFile() ? f : null;
        }
    }

    @Test
    public void viewerTipsAreRegistered() throws Exception {
        TipProvider tips = (TipProvider) FileUtil.getConfigObject(
                "Tips/org-taldavik-modules-seqviewer-tips-ViewerTips.instance", Object.class);
        assertTrue(tips instanceof ViewerTips);
        TipModel model = tips.getTip();
        assertEquals(4, model.getTipCount());
        assertEquals("Translate in the viewer", model.getTipAt(0).getTipName());
    }
}
