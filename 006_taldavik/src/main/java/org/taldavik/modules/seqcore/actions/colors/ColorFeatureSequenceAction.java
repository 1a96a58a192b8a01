/*
 * Builds the feature-colour submenu for nodes that carry a RichFeatureCookie and applies the
 * chosen colour. Both presenters build a new menu on each call. Each item's listener takes the
 * cookies from the global action context at click time and passes them, with the item's colour
 * index, to colorFeatures. That method edits each feature's parent sequence and then refreshes the
 * parent's feature colouring.
 */
package org.taldavik.modules.seqcore.actions.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.ColorNames;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.Presenter;

/**
 * Submenu that colours the selected features: "no colour" or one of the
 * sequence colours. The colour is written on each feature in one atomic edit
 * of its sequence.
 */
public class ColorFeatureSequenceAction extends CookieAction implements Presenter.Popup, Presenter.Menu {

    /**
     * Receives IO failures of the atomic colour edits at INFO level, tagged with the parent
     * sequence's name.
     */
    private static final Logger logger = Logger.getLogger(ColorFeatureSequenceAction.class.getName());

    /**
     * With MODE_ANY below, the action is enabled when one or more nodes are activated and at least
     * one of them supplies a RichFeatureCookie.
     */
    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{RichFeatureCookie.class};
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_ANY;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ColorFeatureSequenceAction.class, "LBL_colorfeature");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    /**
     * The colour is chosen in the submenu, so the action itself does nothing.
     */
    @Override
    protected void performAction(Node[] nodes) {
    }

    @Override
    public JMenuItem getMenuPresenter() {
        return createColorMenu();
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return createColorMenu();
    }

    /**
     * Index 0 is the no-colour entry and has no icon. Each later index is named from the bundle
     * key that ColorNames gives for it, and shows a swatch of its foreground colour, or no icon
     * where that colour is null.
     */
    private JMenu createColorMenu() {
        JMenu menu = new JMenu(getName());
        menu.add(createColorItem(0, NbBundle.getMessage(ColorFeatureSequenceAction.class, "LBL_nocolor"), null));
        menu.addSeparator();
        // Colour indexes run from 1 to 35.
        for (int i = 1; i < ColorUtilities.MAX_COLORS; i++) {
            Color color = ColorNames.getForegroundColorValue(i);
            menu.add(createColorItem(i,
                    NbBundle.getMessage(ColorFeatureSequenceAction.class, ColorNames.getColorName(i)),
                    (color != null) ? new ColorIcon(color) : null));
        }
        return menu;
    }

    /**
     * The index is captured as final, so each listener colours with its own entry. The cookies are
     * looked up when the item is clicked, so the features coloured are the ones selected at that
     * moment, not when the menu was built.
     */
    private JMenuItem createColorItem(final int colorIndex, String name, Icon icon) {
        JMenuItem item = new JMenuItem(name, icon);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                colorFeatures(colorIndex,
                        Utilities.actionsGlobalContext().lookupAll(RichFeatureCookie.class));
            }
        });
        return item;
    }

    /**
     * Gives each feature of the cookies the colour; 0 removes the colour.
     */
    static void colorFeatures(final int colorIndex, Collection<? extends RichFeatureCookie> cookies) {
        // Each cookie is handled on its own. An IOException on one parent does not stop the loop,
        // and the parent's feature colouring is refreshed afterwards whether or not its edit
        // succeeded.
        for (RichFeatureCookie cookie : cookies) {
            final RichFeature feature = cookie.getFeature();
            // Features whose parent is not both Colorable and a RichSequence are skipped without
            // notice; a feature with a null parent fails both instanceof tests and is skipped too.
            if (!(feature.getParent() instanceof Colorable) || !(feature.getParent() instanceof RichSequence)) {
                continue;
            }
            final RichSequence parent = (RichSequence) feature.getParent();
            try {
                SeqEditSupport.invokeAtomicOnSequence(parent, new SeqEditSupport.BioExceptionalRunnable() {
                    @Override
                    public void run() throws ChangeVetoException {
                        ((Colorable) parent).color(colorIndex, null, feature);
                    }
                });
            } catch (IOException ex) {
                logger.log(Level.INFO, parent.getName(), ex);
                Toolkit.getDefaultToolkit().beep();
            }
            ((Colorable) parent).refreshColor(Colorable.FEATURE);
        }
    }

    /**
     * Square swatch of a colour.
     */
    static final class ColorIcon implements Icon {

        /**
         * Width and height of the swatch in pixels.
         */
        private static final int SIZE = 12;
        private final Color color;

        ColorIcon(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, SIZE, SIZE);
            g.setColor(Color.GRAY);
            // The border uses SIZE - 1 because drawRect covers width + 1 pixels: drawRect(x, y,
            // 11, 11) spans x..x+11, the same 12 pixels that the fill covers.
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
