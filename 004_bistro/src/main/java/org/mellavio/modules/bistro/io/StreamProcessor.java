package org.mellavio.modules.bistro.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.mellavio.modules.bistro.data.DataContainer;

/**
 * A StreamProcessor processes data from an input stream.  The data
 * is stored in a map of DataContainer objects.  Each DataContainer is
 * associated with a String key
 */
public interface StreamProcessor {
    /**
     * Returns the data read from the stream, each container under its own key; read failures
     * surface as IOException.
     */
    public Map<String,DataContainer> processStream(InputStream stream) throws IOException;
}
