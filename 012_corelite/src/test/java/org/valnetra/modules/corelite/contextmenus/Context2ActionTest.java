package org.valnetra.modules.corelite.contextmenus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.junit.Test;
import org.openide.awt.DynamicMenuContent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.HelpCtx;
import org.openide.util.actions.SystemAction;

public class Context2ActionTest {

    @Test
    public void itemsFollowTheFolderPositionsAndInlineKeepsTheFirstOnes() throws Exception {
        FileObject folder = FileUtil.createFolder(FileUtil.getConfigRoot(), "ContextActions/Operations");
        folder.setAttribute("displayName", "Operations");
        item(folder, "second.instance", 200).setAttribute("instanceCreate", new Named("Second"));
        item(folder, "javax-swing-JSeparator.instance", 150);
        item(folder, "first.instance", 100).setAttribute("instanceCreate", new Named("First"));

        JMenu menu = (JMenu) SystemAction.get(Operations.class).getPopupPresenter();
        assertEquals("Operations", menu.getText());
        assertEquals(3, menu.getMenuComponentCount());
        assertEquals("First", ((JMenuItem) menu.getMenuComponent(0)).getText());
        assertTrue(menu.getMenuComponent(1) instanceof JPopupMenu.Separator);
        assertEquals("Second", ((JMenuItem) menu.getMenuComponent(2)).getText());
        assertNull(((JMenuItem) menu.getMenuComponent(2)).getIcon());

        Operations inline = SystemAction.get(Operations.class);
        inline.setInline(true);
        inline.setInlineCountMax(1);
        JComponent[] items = ((DynamicMenuContent) inline.getPopupPresenter()).getMenuPresenters();
        assertEquals(1, items.length);
        assertEquals("First", ((JMenuItem) items[0]).getText());
    }

    private static FileObject item(FileObject folder, String name, int position) throws Exception {
        FileObject fo = folder.createData(name);
        fo.setAttribute("position", position);
        return fo;
    }

    public static final class Operations extends Context2Action {
        @Override
        protected boolean isIconDrawn() {
            return false;
        }

        @Override
        public HelpCtx getHelpCtx() {
            return null;
        }
    }

    private static final class Named extends AbstractAction {
        Named(String name) {
            super(name, new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
}
