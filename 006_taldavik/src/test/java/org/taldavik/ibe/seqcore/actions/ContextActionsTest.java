package org.taldavik.ibe.seqcore.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;
import org.openide.awt.DynamicMenuContent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.util.actions.SystemAction;
import org.taldavik.modules.seqcore.actions.imports.ImportGenBankFolderAction;
import org.taldavik.modules.seqcore.actions.imports.ImportGenPeptFolderAcion;
import org.taldavik.modules.seqcore.actions.imports.ImportUniProtFolderAction;
import org.taldavik.modules.seqcore.actions.transformation.ComplementTransformerAction;
import org.taldavik.modules.seqcore.actions.transformation.RevCompTransformerAction;
import org.taldavik.modules.seqcore.actions.transformation.ReverseTransformerAction;

/**
 * The context submenus: each shows the actions of its layer folder ContextActions/&lt;class&gt;/,
 * named by the folder; an inline one puts them straight into the parent menu.
 * <p>
 * Without the platform's settings module, folder lookups order shadows by their originals and fail
 * on a folder that mixes them with its own separators, so the folders tested here hold shadows of
 * one folder only.
 */
public class ContextActionsTest {

    private static List<String> texts(Component... items) {
        List<String> out = new ArrayList<String>();
        for (Component item : items) {
            // Every component must be a JMenuItem. A separator in the menu would fail this cast.
            out.add(((JMenuItem) item).getText());
        }
        return out;
    }

    private static String name(Class<? extends SystemAction> type) {
        return SystemAction.get(type).getName();
    }

    @Test
    public void folderPopupHasTheImportSubmenu() throws Exception {
        // The root of a memory file system gives a real folder node without touching the disk.
        DataFolder folder = DataFolder.findFolder(FileUtil.createMemoryFileSystem().getRoot());
        assertTrue(Arrays.asList(folder.getNodeDelegate().getActions(true))
                .contains(SystemAction.get(ImportSequenceContextAction.class)));

        // A non-inline context action presents itself as a submenu titled by its folder.
        JMenu menu = (JMenu) SystemAction.get(ImportSequenceContextAction.class).getPopupPresenter();
        assertEquals("Import", menu.getText());
        // The item order is part of the check: it must follow the order of the layer folder.
        assertEquals(Arrays.asList(name(ImportGenBankFolderAction.class), name(ImportGenPeptFolderAcion.class),
                name(ImportUniProtFolderAction.class)), texts(menu.getPopupMenu().getComponents()));
    }

    @Test
    public void inlineOperationsStandInTheParentMenu() throws Exception {
        JMenuItem inline = SystemAction.get(SequenceOperationsContextActionInline.class).getPopupPresenter();
        // An inline action gives a DynamicMenuContent rather than a JMenu. Its presenters are
        // spliced into the parent menu.
        assertFalse(inline instanceof JMenu);
        List<String> items = texts(((DynamicMenuContent) inline).getMenuPresenters());
        // Seven items are expected, but only the three transformers are checked by name.
        assertEquals(7, items.size());
        assertTrue(items.toString(), items.containsAll(Arrays.asList(name(ComplementTransformerAction.class),
                name(ReverseTransformerAction.class), name(RevCompTransformerAction.class))));
    }
}
