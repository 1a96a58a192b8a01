/*
 * Keeps a text copy of everything printed to a NetBeans output tab, so that the tab's save, print
 * and erase buttons can work on it. The constructor registers the three actions with a tab
 * obtained from IOProvider, and most InputOutput methods pass straight through to that tab. Each
 * writer from getOut is a TeeOutputWriter: it forwards every call to the tab's real writer, then
 * appends the same characters to the shared text buffer while holding lock. The actions take that
 * same lock before they read or clear the buffer. Closing the tab also removes it from
 * IOProviderex's cache under its name.
 */
package org.taldavik.ibe.taldavik.output;

import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;

import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.NbDocument;
import org.openide.text.PrintPreferences;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.valnetra.modules.corelite.utilities.UIUtilities;

/**
 * Wraps a generic {@code InputOutput} to provide a
 * {@code SaveAction}, {@code PrintAction} and {@code EraseAction} on the Output Tab.
 */
class ActionableInputOutput implements InputOutput {
    private static final Logger LOG = Logger.getLogger(ActionableInputOutput.class.getName());
    /**
     * The real output tab. Every call except getOut is delegated to it unchanged.
     */
    private InputOutput io;
    /**
     * Accumulated copy of the standard output. All TeeOutputWriters and all three actions share
     * it, and they touch it only while holding lock.
     */
    private StringBuffer text;
    /**
     * Guards text. Appends, the save, the print snapshot and the erase all synchronize on this
     * object, so a save never sees a half-written append.
     */
    private final Object lock = new Object();
    /**
     * The tab name. It is the base of the suggested file name in a save and the key passed to
     * IOProviderex.forget on close.
     */
    private String name;
    /**
     * Directory prefix for the suggested save file, including its trailing backslash. It stays
     * null until a save or the active window supplies one, and it persists between saves on this
     * tab.
     */
    private String directory;

    /**
     * Creates a new instance of ActionableInputOutput
     *
     * @param ioTabName the name to be used for this output tab
     */
    ActionableInputOutput(String ioTabName) {
        // Create the actions needed
        SaveAction saveAction = new SaveAction();
        // The actions must exist before the tab is requested, because getIO attaches them to the
        // tab's toolbar as it creates the tab.
        PrintAction printAction = new PrintAction();
        EraseAction eraseAction = new EraseAction();

        // Assign the actions to the IO Window
        io = IOProvider.getDefault().getIO(ioTabName, new Action[]{saveAction, printAction, eraseAction});

        // Prepare to buffer output for print and save actions
        text = new StringBuffer();
        // Remembered so that closeInputOutput can evict the same cache entry that IOProviderex
        // stored under this name.
        name = ioTabName;
    }

    /**
     * Each call returns a new tee around the tab's writer. Several writers from repeated calls can
     * therefore append to the same buffer, serialized only by lock.
     */
    @Override
    public OutputWriter getOut() {
        OutputWriter raw = io.getOut();

        return new TeeOutputWriter(raw);
    }

    @Override
    public Reader getIn() {
        return io.getIn();
    }

    /**
     * The error stream is returned untouched, so text written to it is not buffered and cannot be
     * saved or printed.
     */
    @Override
    public OutputWriter getErr() {
        return io.getErr();
    }

    /**
     * The cache entry is removed first, so a later IOProviderex.getIO with this name creates a
     * fresh wrapper instead of finding this closed one.
     */
    @Override
    public void closeInputOutput() {
        IOProviderex.getDefault().forget(name);
        io.closeInputOutput();
    }

    @Override
    public boolean isClosed() {
        return io.isClosed();
    }

    @Override
    public void setOutputVisible(boolean value) {
        io.setOutputVisible(value);
    }

    @Override
    public void setErrVisible(boolean value) {
        io.setErrVisible(value);
    }

    @Override
    public void setInputVisible(boolean value) {
        io.setInputVisible(value);
    }

    @Override
    public void select() {
        io.select();
    }

    @Override
    public boolean isErrSeparated() {
        return io.isErrSeparated();
    }

    @Override
    public void setErrSeparated(boolean value) {
        io.setErrSeparated(value);
    }

    @Override
    public boolean isFocusTaken() {
        return io.isFocusTaken();
    }

    @Override
    public void setFocusTaken(boolean value) {
        io.setFocusTaken(value);
    }

    @Deprecated
    @Override
    public Reader flushReader() {
        return io.flushReader();
    }

    /**
     * Duplicates output. Each method writes to the delegate first and then appends the same
     * characters to the owner's buffer. The println variants buffer a newline only when the
     * printed text does not already end in one.
     */
    final class TeeOutputWriter extends OutputWriter {
        private OutputWriter delegate;
        /**
         * Explicit reference to the enclosing instance, used to reach its lock and buffer from
         * every method.
         */
        private ActionableInputOutput owner = ActionableInputOutput.this;

        protected TeeOutputWriter(OutputWriter in) {
            // The superclass wraps the delegate, but every overridden method writes to the
            // delegate directly. Print overloads not overridden here, such as print(int) or
            // printf, go through the write methods below and are buffered too.
            super(in);
            this.delegate = in;
        }

        @Override
        public final void print(char chr) {
            delegate.print(chr);

            synchronized (owner.lock) {
                owner.text.append(chr);
            }
        }

        @Override
        public final void print(char[] chars) {
            delegate.print(chars);

            synchronized (owner.lock) {
                owner.text.append(chars);
            }
        }

        @Override
        public final void print(String string) {
            delegate.print(string);

            synchronized (owner.lock) {
                owner.text.append(string);
            }
        }

        /**
         * For example, println('x') buffers "x\n", while println('\n') buffers only a single '\n'.
         */
        @Override
        public final void println(char chr) {
            delegate.println(chr);

            synchronized (owner.lock) {
                owner.text.append(chr);
            }

            if (chr != '\n') {
                synchronized (owner.lock) {
                    owner.text.append('\n');
                }
            }
        }

        @Override
        public final void println(char[] chars) {
            delegate.println(chars);
            synchronized (owner.lock) {
                owner.text.append(chars);
            }

            // A zero-length array still gets a newline, so println(new char[0]) buffers "\n".
            if (chars.length == 0 || chars[chars.length - 1] != '\n') {
                synchronized (owner.lock) {
                    owner.text.append('\n');
                }
            }
        }

        @Override
        public final void println(String string) {
            delegate.println(string);

            synchronized (owner.lock) {
                owner.text.append(string);
            }

            // A null string is buffered as the word null followed by a newline.
            if (string == null || string.length() <= 0 || string.charAt(string.length() - 1) != '\n') {
                synchronized (owner.lock) {
                    owner.text.append('\n');
                }
            }
        }

        /**
         * The listener attaches a hyperlink to the line in the tab. Only the plain text reaches
         * the buffer.
         */
        @Override
        public final void println(String string, OutputListener outputListener) throws IOException {
            delegate.println(string, outputListener);

            synchronized (owner.lock) {
                owner.text.append(string);
            }

            if (string == null || string.length() <= 0 || string.charAt(string.length() - 1) != '\n') {
                synchronized (owner.lock) {
                    owner.text.append('\n');
                }
            }
        }

        /**
         * Only the tab is cleared here. The buffer keeps its contents until EraseAction deletes
         * them.
         */
        @Override
        public final void reset() throws IOException {
            delegate.reset();
        }

        @Override
        public void println() {
            delegate.println();
            synchronized (owner.lock) {
                owner.text.append('\n');
            }
        }

        /**
         * The int is narrowed to a char, so only its low 16 bits are buffered.
         */
        @Override
        public void write(int c) {
            delegate.write(c);
            synchronized (owner.lock) {
                owner.text.append((char) c);
            }
        }

        @Override
        public void write(char[] buf, int off, int len) {
            delegate.write(buf, off, len);
            synchronized (owner.lock) {
                owner.text.append(buf, off, len);
            }
        }

        @Override
        public void write(String s, int off, int len) {
            delegate.write(s, off, len);
            synchronized (owner.lock) {
                // StringBuffer.append takes an end index rather than a length. With off 2 and len
                // 3, characters 2 to 4 of s are appended.
                owner.text.append(s, off, off + len);
            }
        }
    }

    /**
     * Action that allows users to save the
     * buffered output text
     */
    class SaveAction extends AbstractAction {

        /**
         * The first argument becomes the NAME value, and the localized label put next replaces it.
         */
        private SaveAction() {
            super("outputsave", new ImageIcon(ImageUtilities.loadImage("org/openide/resources/actions/save.png")));

            putValue(Action.NAME, NbBundle.getMessage(ActionableInputOutput.class, "ACT_save"));
        }

        /**
         * The tooltip is looked up from the bundle on every request instead of being stored in the
         * action.
         */
        @Override
        public Object getValue(String key) {
            if (key.equals(Action.SHORT_DESCRIPTION)) {
                return (NbBundle.getMessage(ActionableInputOutput.class, "TIP_save"));
            } else {
                return (super.getValue(key));
            }
        }

        // Return whether Action is enabled or disabled
        @Override
        public boolean isEnabled() {
            // Saving stays enabled even when the buffer is empty, and then writes an empty file.
            return (true);
        }

        public void setInputOutput() {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Perform the save later on the event dispatch thread
            Runnable dlgThread = new Runnable() {

                // The lock is held for the whole run, including both dialogs and the file write.
                // Any writer printing to this tab blocks until the save finishes or is cancelled.
                @Override
                public final void run() {
                    // Make sure other threads can't change text until
                    // we are done!
                    synchronized (SaveAction.this.getOutput().lock) {
                        String extension = ".txt";

                        File outputFile = null;
                        {
                            ActionableInputOutput ioOwner = SaveAction.this.getOutput();
                            File initial = null;

                            // Try to get directory from active window
                            TopComponent activated = TopComponent.getRegistry().getActivated();
                            {
                                // If the active window shows a file, its folder becomes the
                                // suggested directory. Otherwise the directory from the last save,
                                // if any, is reused.
                                DataObject d = activated != null ? activated.getLookup().lookup(DataObject.class) : null;
                                FileObject primFile = d != null ? d.getPrimaryFile() : null;
                                if (primFile != null) {
                                    initial = FileUtil.toFile(primFile);
                                }
                                if (initial != null) {
                                    String file = initial.getPath();
                                    // Only a backslash separator is recognised. "C:\work\a.txt"
                                    // yields "C:\work\", while a path with only forward slashes
                                    // leaves directory unchanged.
                                    int pos = file.lastIndexOf('\\');
                                    if (pos != -1) {
                                        ioOwner.directory = file.substring(0, pos + 1);
                                    }
                                }
                            }

                            // Prepare File (in directory) to Save
                            String path = ioOwner.directory != null ? ioOwner.directory : "";

                            // Prepare the File Name
                            String name = ioOwner.name != null ? ioOwner.name : "untitled";

                            // Prepare the File Object to Save
                            path += name + extension;
                            // For example, directory "C:\work\" and name "Build" give
                            // "C:\work\Build.txt". With no directory this becomes the bare
                            // "Build.txt".
                            initial = new File(path);

                            // Prepare File Chooser to Save File
                            JFileChooser chooser = new JFileChooser(initial);
                            chooser.setDialogTitle(NbBundle.getMessage(ActionableInputOutput.class, "LBL_saveastitle"));
                            chooser.setMultiSelectionEnabled(false);
                            chooser.setSelectedFile(initial);
                            if (initial != null) {
                                chooser.setCurrentDirectory(initial.getParentFile());
                            }
                            // Show Chooser and allow User to Select File
                            int action = chooser.showSaveDialog(WindowManager.getDefault().getMainWindow());
                            // Cancelling or closing the chooser leaves outputFile null, so nothing
                            // is written and the remembered directory stays the same.
                            if (JFileChooser.APPROVE_OPTION != action) {
                                outputFile = null;
                            } else {
                                // Get the File
                                File f = chooser.getSelectedFile();
                                // Allow User to Confirm File Overwrite
                                if (f.exists()) {
                                    int choice = JOptionPane.showConfirmDialog(null, NbBundle.getMessage(ActionableInputOutput.class, "MSG_confirmeoverwrite"), NbBundle.getMessage(ActionableInputOutput.class, "LBL_overwrite"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                                    // Only an explicit OK continues the save; cancelling or
                                    // closing the confirm dialog leaves the file untouched.
                                    if (choice != JOptionPane.OK_OPTION) {
                                        f = null;
                                    }
                                }
                                // The chosen folder is remembered as the starting directory for
                                // the next save, with the same backslash-only rule as above.
                                if (f != null) {
                                    String file = f.getPath();

                                    int pos = file.lastIndexOf('\\');
                                    if (pos != -1) {
                                        ioOwner.directory = file.substring(0, pos + 1);
                                    }
                                }

                                outputFile = f;
                            }
                        }

                        if (null != outputFile) {
                            // Wrap the Output Buffer
                            CharBuffer buff = CharBuffer.wrap(SaveAction.this.getOutput().text);

                            // CharBuffer.wrap gives a read-only view of the live StringBuffer. The
                            // held lock keeps it from changing while it is encoded.
                            try {
                                // open the file
                                FileOutputStream fos = new FileOutputStream(outputFile);
                                try {
                                    // The platform default encoding is used, with UTF-8 only when
                                    // the property is absent.
                                    String encoding = System.getProperty("file.encoding");
                                    if (encoding == null) {
                                        encoding = "UTF-8";
                                    }

                                    // create an encoder
                                    Charset charset = Charset.forName(encoding);
                                    // A new encoder reports unmappable characters instead of
                                    // replacing them. Output that the charset cannot represent
                                    // makes encode throw, and the catch below handles it like any
                                    // other I/O failure.
                                    CharsetEncoder encoder = charset.newEncoder();

                                    // use the encoder to encode the characters to bytes
                                    ByteBuffer bytebuf = encoder.encode(buff);

                                    // write the bytes
                                    FileChannel channel = fos.getChannel();
                                    // The whole encoded buffer is passed in one write, and the
                                    // channel is closed before the stream in the finally block.
                                    channel.write(bytebuf);
                                    channel.close();
                                } finally {
                                    fos.close();
                                }
                            } catch (IOException io) {
                                // A failed save is logged and shown only as a beeping status-bar
                                // message, and the method returns without opening anything.
                                LOG.log(Level.INFO, "I/O Error during write operation to file", io);

                                String notification = NbBundle.getMessage(ActionableInputOutput.class, "ERR_save");

                                Dialogs.notifyStatus(notification);
                                return;
                            }
                            // A failed write returns above, so only a written file is opened.
                            FileObject fo = FileUtil.toFileObject(outputFile);
                            // toFileObject yields null when the saved file cannot be mapped into
                            // the IDE filesystem. In that case the save succeeds silently without
                            // opening it.
                            if (fo != null) {
                                try {
                                    DataObject od = DataObject.find(fo);
                                    if (od != null) {
                                        // The saved text file is passed to
                                        // UIUtilities.openAndSelectNewObject. A lookup failure is
                                        // only logged, since the file is already written.
                                        UIUtilities.openAndSelectNewObject(od);
                                    }
                                } catch (DataObjectNotFoundException dataObjectNotFoundException) {
                                    LOG.log(Level.INFO, "DataObject not found for saved output", dataObjectNotFoundException);
                                }
                            }
                        }
                    }
                }
            };

            // Queue the save on the event dispatch thread
            SwingUtilities.invokeLater(dlgThread);
        }

        /**
         * Used by the anonymous Runnable to reach the enclosing output, whose lock and fields the
         * save works on.
         */
        final ActionableInputOutput getOutput() {
            return ActionableInputOutput.this;
        }
    }

    /**
     * Action that allows users to print the
     * buffered output text
     */
    class PrintAction extends AbstractAction {

        /**
         * Same label and tooltip scheme as the save action, using the print icon and the print
         * bundle keys.
         */
        private PrintAction() {
            super("outputprint", new ImageIcon(ImageUtilities.loadImage("org/openide/resources/actions/print.png")));

            putValue(Action.NAME, NbBundle.getMessage(ActionableInputOutput.class, "ACT_print"));
        }

        @Override
        public Object getValue(String key) {
            if (key.equals(Action.SHORT_DESCRIPTION)) {
                return (NbBundle.getMessage(ActionableInputOutput.class, "TIP_print"));
            } else {
                return (super.getValue(key));
            }
        }

        /**
         * Printing runs on a RequestProcessor thread, so the print dialog and the job do not block
         * the event thread that called this.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // Invoked from EVT Thread...
            // Perform the print action in a background task
            Runnable dlgThread = new Runnable() {

                public final void run() {
                    DefaultStyledDocument d = new DefaultStyledDocument();

                    // Make sure other threads can't change text until
                    // we are done!
                    String hf = null;
                    // The buffer is copied into a document under the lock. Printing then runs
                    // outside it, so writers can keep appending while the print dialog is open.
                    synchronized (PrintAction.this.getOutput().lock) {
                        try {
                            String s = PrintAction.this.getOutput().text.toString();
                            if (s.length() == 0) {
                                // An empty buffer prints nothing. This return comes before the
                                // header is changed, so there is nothing to restore.
                                return;
                            }
                            // A BadLocationException here is only logged, and printing continues
                            // with whatever the document holds.
                            d.insertString(0, s, new SimpleAttributeSet());
                        } catch (BadLocationException e) {
                            LOG.log(Level.WARNING, NbBundle.getMessage(ActionableInputOutput.class, "ERR_print"), e);
                        }
                    }

                    try {
                        // Change the header to none
                        hf = PrintPreferences.getHeaderFormat();
                        // Blanking the header format here affects the global print preferences, so
                        // the finally block puts the saved value back even when printing fails.
                        PrintPreferences.setHeaderFormat("");

                        Object printable = NbDocument.findPageable(d);
                        PrinterJob pj = PrinterJob.getPrinterJob();
                        // NbDocument may return either a Pageable or a Printable. Only a Printable
                        // needs the page format taken from the print preferences.
                        if (printable instanceof Pageable) {
                            pj.setPageable((Pageable) printable);
                        } else {
                            PageFormat pfs = PrintPreferences.getPageFormat(pj);
                            pj.setPrintable((Printable) printable, pfs);
                        }

                        // A cancelled print dialog skips the job without any message.
                        if (pj.printDialog()) {
                            pj.print();
                        }
                    } catch (PrinterException pe) {
                        // A printer failure is logged and shown in a modal error dialog built from
                        // the print bundle texts.
                        LOG.log(Level.INFO, "", pe);
                        String notification = NbBundle.getMessage(ActionableInputOutput.class, "ERR_print");
                        String title = NbBundle.getMessage(ActionableInputOutput.class, "NTF_ErrorTitle");

                        Dialogs.notifyError(title, notification);
                    } finally {
                        // Restore the header format
                        PrintPreferences.setHeaderFormat(hf);
                    }
                }
            };

            // Send print action to the task processor thread
            RequestProcessor.getDefault().post(dlgThread);
        }

        /**
         * Used by the anonymous Runnable to reach the enclosing output's buffer and lock.
         */
        final ActionableInputOutput getOutput() {
            return ActionableInputOutput.this;
        }
    }

    /**
     * Action that allows users to clear the
     * output and the buffered text
     */
    class EraseAction extends AbstractAction {

        private EraseAction() {
            super("outputerase", new ImageIcon(ImageUtilities.loadImage("org/taldavik/ibe/taldavik/resources/erase.gif")));

            putValue(Action.NAME, NbBundle.getMessage(ActionableInputOutput.class, "ACT_erase"));
        }

        @Override
        public Object getValue(String key) {
            if (key.equals(Action.SHORT_DESCRIPTION)) {
                return (NbBundle.getMessage(ActionableInputOutput.class, "TIP_erase"));
            } else {
                return (super.getValue(key));
            }
        }

        /**
         * Runs directly on the calling thread. The erase takes the lock only for the delete, not
         * for the reset.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // Get the output
            {
                // A new tee is created just to reach reset on the tab's writer, and it is closed
                // again in the finally block.
                OutputWriter o = getOut();
                try {
                    o.reset();
                    synchronized (lock) {
                        // The buffer is cleared only after the tab reset succeeds. If the reset
                        // throws, both the tab and the buffer keep their text.
                        text.delete(0, text.length());
                    }
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, NbBundle.getMessage(ActionableInputOutput.class, "ERR_erase"), ex);
                    return;
                } finally {
                    // Closing happens whether or not the reset succeeds. It closes the writer
                    // obtained above, which forwards to the tab's output writer.
                    o.close();
                }
            }
        }
    }
}
