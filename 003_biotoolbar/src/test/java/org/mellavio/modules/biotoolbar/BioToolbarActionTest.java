/*
 * Builds the toolbar presenter with a recording URL displayer registered as a service. It picks
 * the second database center from the menu, enters an accession, presses the last button, and then
 * checks the center label and the URL that was shown.
 */
package org.mellavio.modules.biotoolbar;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.awt.HtmlBrowser;
import org.openide.util.Lookup;

public class BioToolbarActionTest {

    @Test
    public void chosenCenterAndSearchGiveTheQueryUrl() throws Exception {
        // MockServices puts RecordingDisplayer in the default lookup, so the search URL is
        // recorded instead of opened in a browser.
        MockServices.setServices(RecordingDisplayer.class);
        Container pan = (Container) new BioToolbarAction().getToolbarPresenter();
        // The empty invokeAndWait waits until tasks already queued on the event thread have run,
        // so the presenter's setup is finished before its components are read.
        SwingUtilities.invokeAndWait(() -> { });
        ComboBoxMenu centers = find(pan, ComboBoxMenu.class).get(0);
        List<JComboBox> boxes = find(pan, JComboBox.class);
        assertEquals("NCBI", centers.getText());
        // The first combo box starts with three entries for the default NCBI center.
        assertEquals(3, boxes.get(0).getItemCount());

        SwingUtilities.invokeAndWait(() -> {
            ((JMenuItem) centers.getTopMenu().getMenuComponent(1)).doClick();
            boxes.get(1).setSelectedItem("P04637");
            List<JButton> buttons = find(pan, JButton.class);
            // The last button found in component order is pressed as the search button.
            buttons.get(buttons.size() - 1).doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("UniProt", centers.getText());
        assertEquals("https://www.uniprot.org/uniprotkb?query=P04637",
                Lookup.getDefault().lookup(RecordingDisplayer.class).shown.toString());
    }

    /**
     * Collects matches depth-first. A container that matches is added but its children are not
     * searched.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    public static final class RecordingDisplayer extends HtmlBrowser.URLDisplayer {
        URL shown;

        @Override
        public void showURL(URL u) {
            shown = u;
        }
    }
}
