/*
 * Imports the output of a registered bio service into a selected folder as a new file.
 * performAction resolves the target folder on the event thread, starts a cancellable progress
 * handle and passes the service lookup and execution to Counter.pour. A Transferlistener then
 * gathers the document name and the text from the task's events and writes the file once both have
 * arrived. Subclasses choose the service id, the file extension and the labels through the three
 * abstract methods, which the shared code reads on every run.
 */
package org.mellavio.modules.bistro.actions.imports;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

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
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * A context menu action for importing ID lists as folder children.
 * Marries results from NCBI to the DataObject tree.
 */
public abstract class ImportNCBIFolderAbstractAction extends CookieAction
{

   private static final Logger LOGGER
         = Logger.getLogger(ImportNCBIFolderAbstractAction.class.getName());

   abstract String getTaskName();

   abstract String getFileExtension();

   abstract String getDialogLabel();


   @Override
   public boolean asynchronous()
   {
      // Returning false makes the action framework call performAction directly; the long-running
      // work is handed off inside it instead.
      return false;
   }


   @Override
   protected int mode()
   {
      // Together with cookieClasses, this enables the action only when exactly one selected node
      // offers a DataFolder.
      return CookieAction.MODE_EXACTLY_ONE;
   }


   @Override
   protected Class<?>[] cookieClasses()
   {
      return new Class<?>[]
      { DataFolder.class };
   }


   /**
    * Prefers a DataFolder from the lookup. Otherwise it falls back to the parent folder of a
    * DataObject, so selecting a file imports next to it. Returns null when the lookup holds
    * neither.
    */
   protected DataFolder selectedFolder(Lookup context)
   {
      DataFolder targetFolder = null;
      targetFolder = context.lookup(DataFolder.class);
      if (targetFolder == null)
      {
         DataObject obj = context.lookup(DataObject.class);
         if (obj != null)
         {
            // Handle this more graciously
            targetFolder = obj.getFolder();
         }
      }
      return targetFolder;
   }


   @Override
   protected void performAction(final Node[] activatedNodes)
   {
      Mutex.EVENT.writeAccess(new Runnable()
      {
         @Override
         public void run()
         {
            Node des = activatedNodes[0].cloneNode();
            final DataFolder targetFolder = selectedFolder(des.getLookup());
            // With no folder the user gets a beep and a status message, and no progress handle or
            // task is created.
            if (targetFolder == null)
            {
               java.awt.Toolkit.getDefaultToolkit().beep();
               StatusDisplayer.getDefault().setStatusText(
                     NbBundle.getMessage(ImportGenBankFolderAction.class,
                     "MES_nofolder"));
               return;
            }
            // This one Termination object is given both to the progress handle as its cancel
            // callback and to the task.
            final ActivityTask.Termination tm = new ActivityTask.Termination();
            final ProgressHandle progr = ProgressHandleFactory.createHandle(
                  NbBundle.getMessage(ImportGenBankFolderAction.class,
                  "LBL_NCBIimport"), tm, (Action) null);
            progr.start();
            Runnable r = new Runnable()
            {
               @Override
               public void run()
               {
                  // Runs when Counter.pour executes r. The service is found by the subclass's task
                  // id, and its task receives the listener and the shared Termination.
                  BioServiceRegistry registry = Lookup.getDefault().
                        lookup(BioServiceRegistry.class);
                  BioService service = registry.findServicebyID(getTaskName());
                  ActivityTask task = service.execute();
                  task.addTaskListener(new Transferlistener(targetFolder, progr));
                  task.setTermination(tm);
               }
            };
            Counter.pour(r);
         }
      });
   }


   /**
    * Keeps state across a task's events: documentName comes from the "id" event and seq from the
    * "outputText" event, in either order. Every event rechecks both fields, and writing starts on
    * whichever event leaves both non-null.
    */
   private class Transferlistener implements ActivityTaskListener
   {

      private DataFolder oriFolder;
      private ProgressHandle progr;
      private String documentName;
      private String seq;


      private Transferlistener(DataFolder targetFolder, ProgressHandle progr)
      {
         this.oriFolder = targetFolder;
         this.progr = progr;
      }


      @Override
      public void activityUpdate(ActivityEvent event)
      {
         final String id = event.getId();
         DataContainer result = event.getData();
         if (id.equals("id"))
         {
            documentName = (String) result.getData();
         }
         else if (id.equals("outputText"))
         {
            Object thing = result.getData();
            if (thing != null && thing instanceof String)
            {
               seq = (String) thing;
               // Text under ten characters counts as an empty fetch. For example, a 5-character
               // reply is discarded, seq is reset to null and the method returns before the write
               // check.
               if (seq.length() < 10)
               {
                  StatusDisplayer.getDefault().setStatusText(
                        NbBundle.getMessage(ImportGenBankFolderAction.class,
                        "MES_nothingfetched"));
                  java.awt.Toolkit.getDefaultToolkit().beep();
                  seq = null;
                  return;
               }
            }
            else
            {
               // A null or non-String payload only reports an error. seq keeps any value it
               // already had, so control still reaches the write check.
               StatusDisplayer.getDefault().setStatusText(
                     NbBundle.getMessage(ImportGenBankFolderAction.class, "MES_errorfetching"));
               java.awt.Toolkit.getDefaultToolkit().beep();
            }
         }
         if (seq != null && documentName != null)
         {
            // The progress bar is finished as soon as both parts are present, before the file is
            // written.
            progr.finish();
            if (result != null)
            {
               OutputStream out = null;
               PrintStream pout = null;
               FileLock lock = null;
               FileObject newFile = null;
               try
               {
                  // findFreeFileName returns a base name not yet used in the folder for this
                  // extension, so createData does not collide with an existing file. The extension
                  // is then appended for createData.
                  String exportDoc = FileUtil.findFreeFileName(oriFolder.
                        getPrimaryFile(), documentName, getFileExtension());
                  newFile = oriFolder.getPrimaryFile().createData(exportDoc + "." + getFileExtension());
                  lock = newFile.lock();
                  out = newFile.getOutputStream(lock);
                  pout = new PrintStream(out, false);
                  pout.print(seq);
               }
               catch (IOException ex)
               {
                  LOGGER.log(Level.WARNING, "", ex);
               }
               finally
               {
                  // A failure while closing is kept rather than thrown, so the lock is still
                  // released before the failure is logged.
                  IOException closeError = null;
                  try
                  {
                     if (out != null)
                     {
                        out.flush();
                        out.close();
                     }
                     if (pout != null)
                     {
                        pout.flush();
                        pout.close();
                     }
                  }
                  catch (IOException ex)
                  {
                     closeError = ex;
                  }
                  if (lock != null)
                  {
                     lock.releaseLock();
                  }
                  if (closeError != null)
                  {
                     LOGGER.log(Level.WARNING, "", closeError);
                  }
               }
            }
            else
            {
               LOGGER.info("Result is null after task finished.");
            }
         }
      }


      /**
       * Finishes the progress bar when the task ends, which also covers runs that never delivered
       * both parts.
       */
      @Override
      public void taskFinished(ActivityTask task)
      {
         progr.finish();
      }
   }

}
