/*
 * Base for stream processors that turn an input stream into a map of keyed DataContainer objects,
 * with a shared platform line separator constant for subclasses.
 */
package org.mellavio.modules.bistro.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.mellavio.modules.bistro.data.DataContainer;

public abstract class AbstractStreamProcessor implements StreamProcessor {
    public static final  String NEWLINE = System.getProperty("line.separator");

    @Override
    public abstract Map<String,DataContainer> processStream(InputStream stream) throws IOException;
}
