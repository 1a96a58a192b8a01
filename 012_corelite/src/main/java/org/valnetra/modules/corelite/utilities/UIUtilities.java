package org.valnetra.modules.corelite.utilities;

import org.netbeans.modules.favorites.api.Favorites;
import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Mutex;
import org.openide.util.MutexException;

/**
 * Shows data objects to the user through the Favorites window.
 */
public final class UIUtilities {

    private UIUtilities() {
    }

    /**
     * Adds the object's file or folder to the Favorites window.
     */
    public static void addObject(DataObject dob) throws DataObjectNotFoundException {
        // Works for folders as well as files, through the primary file.
        Favorites.getDefault().add(dob.getPrimaryFile());
    }

    /**
     * Opens the object (or edits it when it cannot be opened; a folder is only selected) and
     * selects it in the Favorites window, on the event thread.
     */
    public static void openAndSelectNewObject(final DataObject dob) throws DataObjectNotFoundException {
        try {
            // Runs on the event thread and returns only after the action has finished there.
            Mutex.EVENT.writeAccess(new Mutex.ExceptionAction<Void>() {
                @Override
                public Void run() throws DataObjectNotFoundException {
                    if (!(dob instanceof DataFolder)) {
                        OpenCookie oc = dob.getLookup().lookup(OpenCookie.class);
                        EditCookie ec = dob.getLookup().lookup(EditCookie.class);
                        // Open is preferred over edit; with neither, the object is only selected.
                        if (oc != null) {
                            oc.open();
                        } else if (ec != null) {
                            ec.edit();
                        }
                    }
                    Favorites.getDefault().selectWithAddition(dob.getPrimaryFile());
                    return null;
                }
            });
        } catch (MutexException e) {
            // The action declares only DataObjectNotFoundException, so the cast holds.
            throw (DataObjectNotFoundException) e.getException();
        }
    }
}
