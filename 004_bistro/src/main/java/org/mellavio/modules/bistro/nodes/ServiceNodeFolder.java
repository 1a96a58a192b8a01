/*
 * Shows a configuration folder as a service tree node with no service behind it. Its name is the
 * folder name and its icon is the fixed folder image. A display name is read from the folder's
 * localizing bundle attribute, using the folder path as the key.
 */
package org.mellavio.modules.bistro.nodes;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

class ServiceNodeFolder extends ServiceNode {
    private static final Logger LOGGER = Logger.getLogger(ServiceNodeFolder.class.getName());

    private DataFolder df;

    private static final String FOLDER_ICON_BASE = "org/mellavio/modules/bistro/resources/folder.gif";

    private static final String ATTR_BUNDLE = "SystemFileSystem.localizingBundle";

    public ServiceNodeFolder(DataFolder df, Children ch) {
        super(null, ch);

        this.df = df;
        FileObject fo = df.getPrimaryEntry().getFile();
        String bundleName = (String) fo.getAttribute(ATTR_BUNDLE);
        if (bundleName != null) {
            try {
                // The bundle name is passed through Utilities.translate before loading. If the
                // path key is missing, a warning is logged and no display name is set, so the node
                // shows its plain name.
                bundleName = Utilities.translate(bundleName);
                final ResourceBundle b = NbBundle.getBundle(bundleName);
                setDisplayName(b.getString(fo.getPath()));
            } catch (MissingResourceException ex) {
                LOGGER.log(Level.WARNING, "Missing display name for " + fo, ex);
            }
        }
        setName(df.getName());
        setIconBaseWithExtension(FOLDER_ICON_BASE);
    }

}
