package org.valnetra.modules.corelite.contextmenus;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.openide.awt.Actions;
import org.openide.awt.DynamicMenuContent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.ContextAwareAction;
import org.openide.util.Utilities;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;

/**
 * A context submenu whose items are the actions in the layer folder
 * <code>ContextActions/&lt;SimpleClassName&gt;/</code>, in position order (a <code>JSeparator</code>
 * there is a separator). Inline, the items stand directly in the parent menu.
 */
public abstract class Context2Action extends SystemAction implements Presenter.Popup, Presenter.Menu {

    /**
     * When true, the popup presenter is an InlineItem whose items are spliced into the parent
     * menu.
     */
    private boolean inline;
    /**
     * 0 means no limit; a negative value also means no limit, because only max > 0 is checked.
     */
    private int inlineCountMax;

    public Context2Action() {
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    /**
     * At most this many items are shown inline; 0 shows all.
     */
    public void setInlineCountMax(int max) {
        this.inlineCountMax = max;
    }

    /**
     * Whether the items keep the icons of their actions.
     */
    protected abstract boolean isIconDrawn();

    private String folderPath() {
        // Uses the simple name, so subclasses with the same simple name in different packages
        // share one folder.
        return "ContextActions/" + getClass().getSimpleName();
    }

    /**
     * The displayName attribute of the item folder, else the folder name.
     */
    @Override
    public String getName() {
        FileObject folder = FileUtil.getConfigFile(folderPath());
        Object name = folder == null ? null : folder.getAttribute("displayName");
        // Any attribute value is accepted and shown through toString.
        return name != null ? name.toString() : getClass().getSimpleName();
    }

    /**
     * Empty; the items carry the actions.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public JMenuItem getPopupPresenter() {
        // A disabled action gives one disabled item and never reads the folder.
        if (!isEnabled()) {
            JMenuItem item = new JMenuItem(getName());
            item.setEnabled(false);
            return item;
        }
        if (inline) {
            return new InlineItem();
        }
        JMenu menu = new JMenu(getName());
        for (JComponent c : createItems(0)) {
            menu.add(c);
        }
        return menu;
    }

    @Override
    public JMenuItem getMenuPresenter() {
        return getPopupPresenter();
    }

    /**
     * Item presenters of the folder's actions, at most max of them (0 = all).
     */
    private List<JComponent> createItems(int max) {
        List<JComponent> items = new ArrayList<JComponent>();
        for (Action a : Utilities.actionsForPath(folderPath())) {
            // Separators count toward the limit: with max 3, action, separator, action, action
            // yields the first three.
            if (max > 0 && items.size() >= max) {
                break;
            }
            // actionsForPath returns null where the folder has a separator.
            if (a == null) {
                items.add(new JPopupMenu.Separator());
                continue;
            }
            if (a instanceof ContextAwareAction) {
                // Binds the action to the global selection as it is when the menu is built.
                a = ((ContextAwareAction) a).createContextAwareInstance(Utilities.actionsGlobalContext());
            }
            JMenuItem item;
            if (a instanceof Presenter.Popup) {
                item = ((Presenter.Popup) a).getPopupPresenter();
            } else {
                item = new JMenuItem();
                Actions.connect(item, a, true);
            }
            if (!isIconDrawn()) {
                // Strips icons from Presenter.Popup items too.
                item.setIcon(null);
            }
            items.add(item);
        }
        return items;
    }

    private final class InlineItem extends JMenuItem implements DynamicMenuContent {

        @Override
        public JComponent[] getMenuPresenters() {
            // Rebuilt from the folder each time the menu is shown.
            return createItems(inlineCountMax).toArray(new JComponent[0]);
        }

        @Override
        public JComponent[] synchMenuPresenters(JComponent[] items) {
            // The old items are ignored and new ones are built.
            return getMenuPresenters();
        }
    }
}
