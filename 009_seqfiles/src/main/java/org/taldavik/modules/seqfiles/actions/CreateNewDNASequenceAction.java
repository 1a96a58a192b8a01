/*
 * Adds a context-menu action that creates a new DNA sequence file inside a selected writable
 * folder. It asks createSequencePanel.showPad for a sequence and adds a date-updated note to it.
 * It then writes the sequence in GenBank format to a new .gb file whose name does not clash with
 * existing files. Last, it opens and selects the new file on the Swing event thread. Because
 * asynchronous() returns true, the platform may run performAction off the event thread, which is
 * why the open step is posted with invokeLater.
 */
package org.taldavik.modules.seqfiles.actions;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.biojavax.SimpleNote;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.GenbankFormat;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;
import org.valnetra.modules.corelite.utilities.UIUtilities;

public final class CreateNewDNASequenceAction extends NodeAction {
    private static final Logger logger = Logger.getLogger(CreateNewDNASequenceAction.class.getName());

    @Override
    protected boolean enable(Node[] activatedNodes) {
        // The action is enabled only for a single selected node; a null array or a multi-selection
        // disables it.
        if (activatedNodes == null || activatedNodes.length != 1) {
            return false;
        }
        // The node itself must expose a writable DataFolder. Selecting a plain file disables the
        // action, even though selectedFolder would accept a DataObject and use its parent.
        DataFolder folder = activatedNodes[0].getLookup().lookup(DataFolder.class);
        if (folder == null || !folder.getPrimaryFile().canWrite()) {
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CreateNewDNASequenceAction.class, "CTL_CreateDNAAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("org.taldavik.modules.seqfiles.actions.CreateDNAAction");
    }

    @Override
    protected boolean asynchronous() {
        return true;
    }

    /**
     * Takes the DataFolder from the lookup if there is one, otherwise the parent folder of a
     * DataObject, otherwise null.
     */
    protected DataFolder selectedFolder(Lookup lkp) {
        DataFolder df = lkp.lookup(DataFolder.class);
        if (df != null) {
            return df;
        }

        DataObject dao = lkp.lookup(DataObject.class);
        if (dao != null) {
            return dao.getFolder();
        }
        return null;
    }

    /**
     * The same extension is used both for the free-name search and for the created file, so the
     * two always agree.
     */
    final String getFileExtension() {
        return "gb";
    }

    @Override
    protected void performAction(Node[] nodes) {
        RichSequence seq = createSequencePanel.showPad();
        
        // A null result means the dialog was cancelled or its input was rejected; in that case,
        // and for an empty sequence, nothing is written.
        if (seq != null && seq.length() != 0) {
            Date date = new Date();
            SimpleDateFormat DateFor = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            // The month abbreviation is upper-cased; the pattern uses English month names.
            String stringDate= DateFor.format(date).toUpperCase();
            // The note is filed under the date-updated term with rank 1. It is attached before the
            // write so that the format writer sees it on the sequence.
            SimpleNote n = new SimpleNote(RichSequence.Terms.getDateUpdatedTerm(), stringDate, 1);
            seq.getRichAnnotation().addNote(n);

            DataFolder df = selectedFolder(nodes[0].cloneNode().getLookup());
            // With no folder the user gets a beep and a status-bar message, and no file is
            // created.
            if (df == null) { // not valid
                Toolkit.getDefaultToolkit().beep();
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(CreateNewDNASequenceAction.class, "MES_nofolder"));
                return;
            }

            final String seqname = seq.getName();
            // Returns the sequence name itself if no file with that name and extension exists,
            // otherwise a variant that is free.
            String fn = FileUtil.findFreeFileName(df.getPrimaryFile(), seqname, getFileExtension());

            FileObject created = null;
            FileLock lock = null;
            OutputStream os = null;
            PrintStream ps = null;
            try {
                created = df.getPrimaryFile().createData(fn + "." + getFileExtension());
                //  Get a lock on the file
                lock = created.lock();
                //Get an output stream from the file using the obtained lock
                os = created.getOutputStream(lock);
                // The stream is created without autoflush; the output is pushed out by the flush
                // calls in the finally block.
                ps = new PrintStream(os, false);
                GenbankFormat gbw = new GenbankFormat();
                gbw.writeSequence(seq, ps);
            } catch (IOException ioe) {
                // A write error is only logged. If the file object was already created, it is
                // still opened below.
                logger.log(Level.WARNING, "", ioe);
            } finally {
                // Close errors are held and logged only after the lock is released, so the lock is
                // released even when flush or close throws.
                IOException ioe = null;
                try {
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                    if (ps != null) {
                        ps.flush();
                        ps.close();
                    }
                } catch (IOException e) {
                    ioe = e;
                }

                if (lock != null) {
                    lock.releaseLock();
                }

                if (ioe != null) {
                    logger.log(Level.WARNING, "", ioe);
                }
            }

            if (created != null) {
                // A final copy is needed because the anonymous Runnable can only capture final
                // locals.
                final FileObject FO = created;
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            DataObject ndo = DataObject.find(FO);
                            UIUtilities.openAndSelectNewObject(ndo);
                        }
                        catch (DataObjectNotFoundException e) {
                            // If no DataObject can be found for the new file, the user gets a beep
                            // and the exception is logged; nothing is opened.
                            Toolkit.getDefaultToolkit().beep();
                            logger.log(Level.WARNING, "", e);
                        }
                    }
                });
            }
        }
    }
}
