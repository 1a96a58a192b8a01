/*
 * Stands in for the platform's output window in tests. Each getIO call makes a Tab whose writers
 * append to one StringWriter per title, held in a static map for as long as the JVM runs. A test
 * calls clear, runs the code under test, then reads the text with text or await. Input, visibility
 * and focus calls do nothing.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;

import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

/**
 * Output window for tests (registered with MockServices): keeps the text written to each tab,
 * by tab title.
 */
public final class RecordingIO extends IOProvider {

    /**
     * ConcurrentHashMap lets putIfAbsent in Tab and the test's reads run on different threads.
     */
    private static final Map<String, StringWriter> TABS = new ConcurrentHashMap<String, StringWriter>();

    /** Empties every tab (the tabs stay: IOProviderex keeps them by title). */
    public static void clear() {
        for (StringWriter w : TABS.values()) {
            // Only the buffers are emptied; writers already handed out keep appending to the same
            // buffers.
            w.getBuffer().setLength(0);
        }
    }

    /** Text of the tab of that title ("" when nothing was written), with plain line ends. */
    public static String text(String title) {
        StringWriter w = TABS.get(title);
        // Carriage returns are removed, so checks can match "\n" whatever line separator println
        // wrote.
        return w == null ? "" : w.toString().replace("\r", "");
    }

    /** Waits until the tab's text stops growing after it contains {@code part}. */
    public static String await(String title, String part) throws InterruptedException {
        // First wait: up to 100 polls of 100 ms for part to appear; if it never appears, the
        // method goes on anyway.
        for (int i = 0; i < 100 && !text(title).contains(part); i++) {
            Thread.sleep(100);
        }
        // Second wait: reads the length every 200 ms until two readings agree, e.g. 120, 180, 180
        // stops after the third; starting n at -1 forces at least one sleep.
        for (int n = -1; n != text(title).length(); Thread.sleep(200)) {
            n = text(title).length();
        }
        return text(title);
    }

    @Override
    public InputOutput getIO(String name, boolean newIO) {
        // The newIO flag is not consulted; a title seen before gets a new Tab over the same
        // recorded text.
        return new Tab(name);
    }

    @Override
    public InputOutput getIO(String name, Action[] actions) {
        return new Tab(name);
    }

    @Override
    public OutputWriter getStdOut() {
        // Standard output is recorded like any other tab, under the title stdout.
        return new Tab("stdout").getOut();
    }

    private static final class Tab implements InputOutput {
        private final StringWriter text;

        Tab(String name) {
            StringWriter w = new StringWriter();
            // putIfAbsent keeps the first writer stored for a title, so every later Tab of that
            // name shares its text.
            StringWriter old = TABS.putIfAbsent(name, w);
            text = old == null ? w : old;
        }

        public OutputWriter getOut() {
            // Autoflush pushes each println into the StringWriter as soon as it is called.
            return new OutputWriter(new PrintWriter(text, true)) {
                @Override
                public void println(String s, OutputListener l) {
                    // The listener is dropped; only the line is recorded.
                    println(s);
                }

                @Override
                public void reset() {
                    // Empties this title's shared buffer, as clear does for every title.
                    text.getBuffer().setLength(0);
                }
            };
        }

        public OutputWriter getErr() {
            return getOut();
        }

        public Reader getIn() {
            return null;
        }

        public void closeInputOutput() {
        }

        public boolean isClosed() {
            return false;
        }

        public void setOutputVisible(boolean value) {
        }

        public void setErrVisible(boolean value) {
        }

        public void setInputVisible(boolean value) {
        }

        public void select() {
        }

        public boolean isErrSeparated() {
            return false;
        }

        public void setErrSeparated(boolean value) {
        }

        public boolean isFocusTaken() {
            return false;
        }

        public void setFocusTaken(boolean value) {
        }

        public Reader flushReader() {
            return null;
        }
    }
}
