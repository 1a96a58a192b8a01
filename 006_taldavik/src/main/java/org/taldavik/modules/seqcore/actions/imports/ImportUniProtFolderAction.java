/*
 * Imports a UniProt protein record into a folder selected in the IDE, as a standalone CookieAction
 * with the same flow as the NCBI folder imports. performAction resolves the folder and starts a
 * progress handle on the event thread. It then uses Counter.pour to start the service whose ID is
 * getTaskName and attaches a UniProtResultSaver. The saver pairs the record id with the
 * "responseBody" text from the task's events, writes a new file with extension "pro" named after
 * the id and opens it.
 */
package org.taldavik.modules.seqcore.actions.imports;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.services.BioService;
import org.mellavio.modules.bistro.services.BioServiceRegistry;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.ActivityTask;
import org.mellavio.modules.bistro.task.ActivityTaskListener;
import org.mellavio.modules.bistro.task.Counter;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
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
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.valnetra.modules.corelite.utilities.UIUtilities;

public class ImportUniProtFolderAction extends CookieAction {

    private static final Logger logger = Logger.getLogger(ImportUniProtFolderAction.class.getName());

    /**
     * performAction looks this ID up in the BioServiceRegistry to get the service to run.
     */
    String getTaskName() {
        return "bistro:rest:uniprot:proteinfetch";
    }
    
    /**
     * Extension for saved files, used both to find a free name and to build the created file's
     * name.
     */
    String getFileExtension() {
        return "pro";
    }

    String getDialogLabel() {
        return NbBundle.getBundle(ImportUniProtFolderAction.class).getString("LBL_fetchuniprot");        
    }
    
    public String getName() {
        return NbBundle.getMessage(ImportUniProtFolderAction.class, "LBL_importuniprotseq");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * False: performAction runs directly on the calling thread.
     */
    @Override
    public boolean asynchronous() {
        return false;
    }

    @Override
    protected int mode() {
        // Only one selected node enables the action, so performAction can read nodes[0] without a
        // length check.
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {DataFolder.class};
    }

    /**
     * Prefers a DataFolder in the lookup, else the parent folder of a DataObject in it; null when
     * neither is present.
     */
    protected DataFolder selectedFolder(Lookup lkp) {
        DataFolder folder = lkp.lookup(DataFolder.class);
        if(folder == null) {
            // attempt to find a DataObject
            DataObject dob = lkp.lookup(DataObject.class);
            if(dob != null) {
                folder = dob.getFolder();
            }
        }
        return folder;
    }

    @Override
    protected void performAction(final Node[] nodes) {
        // Status text, beeps and the progress handle are handled on the event thread via
        // Mutex.EVENT.
        Mutex.EVENT.writeAccess(new Runnable() {
            @Override
            public void run() {
                
                final Node node = nodes[0].cloneNode();
                final DataFolder folder = selectedFolder(node.getLookup());
                // With no usable folder the user gets a beep and a status message, and nothing is
                // started.
                if(folder == null) {
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(ImportUniProtFolderAction.class, "MES_nofolder"));
                    return;
                }                
                // The progress handle and the task, through setTermination, share this object.
                final ActivityTask.Termination termination = new ActivityTask.Termination();
                final ProgressHandle progress = ProgressHandleFactory.createHandle(NbBundle.getMessage(ImportUniProtFolderAction.class, "LBL_NCBIimport"), termination, null);
                // Finished by the saver when it starts writing, or when the task reports it is
                // done.
                progress.start();
                Counter.pour(new Runnable() {
                    @Override
                    public void run() {
                        BioServiceRegistry registry = Lookup.getDefault().lookup(BioServiceRegistry.class);
                        BioService service = registry.findServicebyID(getTaskName());
                        // This listener receives the task's later events; saving happens only in
                        // its callbacks.
                        ActivityTask task = service.execute();
                        task.addTaskListener(new UniProtResultSaver(folder, progress));
                        task.setTermination(termination);
                    }
                });
            }
        });
    }
    
    /**
     * Collects the "id" and "responseBody" events of one task and saves once both values are
     * present, in either order.
     */
    final class UniProtResultSaver implements ActivityTaskListener {
        private DataFolder folder;
        private ProgressHandle progress;        
        /**
         * Base name for the new file, from the "id" event; reset after each save.
         */
        private String fileName;
        /**
         * Response text from the "responseBody" event; reset after each save.
         */
        private String fetchedText;
        
        private UniProtResultSaver(DataFolder folder, ProgressHandle progress) {
            this.folder = folder;
            this.progress = progress;
        }
        
        @Override
        public void activityUpdate(ActivityEvent actev) {
            String id = actev.getId();
            DataContainer data = actev.getData();
            if(id.equals("id")) {
                fileName = (String)data.getData();
            }
            else if(id.equals("responseBody")) {
                Object tmp = data.getData();
                if(tmp != null && tmp instanceof String) {
                    fetchedText = (String)tmp;
                    // Under 10 characters counts as no result: a 4-character body gets the
                    // nothing-fetched message and returns before the save check.
                    if( fetchedText.length() < 10 )  {
                        StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(ImportUniProtFolderAction.class, "MES_nothingfetched"));
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
                else {
                    // A null or non-string body gets the error message and beep; processing still
                    // falls through to the save check.
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(ImportUniProtFolderAction.class, "MES_errorfetching"));
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            // Reached on every event, so the file is written once both values exist, whichever of
            // the two events comes last; both values are then cleared so it is written only once.
            if(fetchedText != null && fileName != null) {
                // Values are copied to locals before the fields are cleared, so the write below
                // still has them.
                final String saveName = fileName;
                final String saveText = fetchedText;
                fileName = null;
                fetchedText = null;
                progress.finish();
                // data belongs to the current event, which is the last of the pair.
                if(data == null) {
                    logger.info("Result is null after task finished.");
                    return;
                }
                PrintStream os = null;
                OutputStream ostream = null;
                FileLock lock = null;
                FileObject fob = null;
                try {                                                                  
                    // Chooses a name that is free in the folder for this id and extension, so
                    // existing files are never overwritten.
                    String name = FileUtil.findFreeFileName(folder.getPrimaryFile(), saveName, getFileExtension());
                    fob = folder.getPrimaryFile().createData(name+"."+getFileExtension());
                    lock = fob.lock();
                    ostream = fob.getOutputStream(lock);
                    // No autoflush; the single print is flushed when the streams are closed in the
                    // finally block.
                    os = new PrintStream(ostream, false);
                    os.print(saveText);
                }
                catch(IOException ioex) {
                    logger.log(Level.WARNING, "", ioex);
                }
                finally {
                    // Cleanup runs whether or not the write failed; a close failure is held until
                    // the lock is released, then logged.
                    IOException finex = null;
                    try {
                        if(ostream != null) {
                            ostream.flush();
                            ostream.close();
                        }
                        if(os != null) {
                            os.flush();
                            os.close();
                        }
                    }
                    catch(IOException tmpex) {
                        finex = tmpex;
                    }
                    if(lock != null) {
                        lock.releaseLock();
                    }
                    if(finex != null) {
                        logger.log(Level.WARNING, "", finex);
                    }
                }
                final FileObject savedObject = fob;
                // Skipped when the file was not created, since fob then stays null.
                if(fob != null) {
                    // Opening and selecting the new file is queued on the event thread after the
                    // write has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DataObject sob = DataObject.find(savedObject);
                                UIUtilities.openAndSelectNewObject(sob);                            
                            }
                            catch(DataObjectNotFoundException ex) {
                                java.awt.Toolkit.getDefaultToolkit().beep();
                                logger.log(Level.WARNING, "", ex);
                            }
                        }
                    });
                }
            }            
        }

        /**
         * Ends the progress handle when the task ends, covering runs that never delivered both
         * values.
         */
        @Override
        public void taskFinished(ActivityTask task) {
            progress.finish();
        }
    }
}
