/*
 * Checks that IOProviderex opens its output tab through the platform IOProvider with three
 * actions: Save, Print and Erase. It also checks that the tab is reused by name and that Erase
 * empties the output. RecordingProvider stands in for the platform provider. It records the
 * actions it is given and writes all output into one StringWriter, which the test reads.
 */
package org.taldavik.ibe.taldavik.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import javax.swing.Action;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.util.Lookup;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

public class IOProviderexTest {

    @Test
    public void tabHasSavePrintEraseAndEraseResetsIt() {
        // Registering through MockServices makes RecordingProvider the default IOProvider that
        // IOProviderex reaches. The next lookup returns that same registered instance, so the test
        // can inspect it.
        MockServices.setServices(RecordingProvider.class);
        RecordingProvider platform = Lookup.getDefault().lookup(RecordingProvider.class);

        InputOutput io = IOProviderex.getDefault().getIO("List");
        assertSame(io, IOProviderex.getDefault().getIO("List", false));
        io.getOut().println("ACGT");
        // Carriage returns are removed because println ends lines with the platform separator.
        assertEquals("ACGT\n", platform.text.toString().replace("\r", ""));

        assertEquals(3, platform.actions.length);
        assertEquals("Save", platform.actions[0].getValue(Action.NAME));
        assertEquals("Print", platform.actions[1].getValue(Action.NAME));
        assertEquals("Erase", platform.actions[2].getValue(Action.NAME));
        // Erase must reach the writer's reset, which puts a new empty StringWriter into text, so
        // the next read is empty.
        platform.actions[2].actionPerformed(new ActionEvent(this, 0, null));
        assertEquals("", platform.text.toString());
    }

    public static final class RecordingProvider extends IOProvider implements InputOutput {
        /**
         * Holds the array from the last getIO(name, actions) call; it stays null if that overload
         * is never called.
         */
        Action[] actions;
        StringWriter text = new StringWriter();

        /**
         * Every request answers this one provider as the tab, which is why the assertSame on the
         * name "List" holds.
         */
        @Override
        public InputOutput getIO(String name, boolean newIO) {
            return this;
        }

        @Override
        public InputOutput getIO(String name, Action[] a) {
            actions = a;
            return this;
        }

        @Override
        public OutputWriter getStdOut() {
            return getOut();
        }

        @Override
        public OutputWriter getOut() {
            // Each call wraps the current text buffer in a new auto-flushing PrintWriter. A writer
            // obtained before reset keeps writing to the old buffer.
            return new OutputWriter(new PrintWriter(text, true)) {
                @Override
                public void println(String s, OutputListener l) {
                    println(s);
                }

                @Override
                public void reset() {
                    text = new StringWriter();
                }
            };
        }

        @Override
        public OutputWriter getErr() {
            return getOut();
        }

        @Override
        public Reader getIn() {
            return null;
        }

        @Override
        public void closeInputOutput() {
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public void setOutputVisible(boolean value) {
        }

        @Override
        public void setErrVisible(boolean value) {
        }

        @Override
        public void setInputVisible(boolean value) {
        }

        @Override
        public void select() {
        }

        @Override
        public boolean isErrSeparated() {
            return false;
        }

        @Override
        public void setErrSeparated(boolean value) {
        }

        @Override
        public boolean isFocusTaken() {
            return false;
        }

        @Override
        public void setFocusTaken(boolean value) {
        }

        @Override
        public Reader flushReader() {
            return null;
        }
    }
}
