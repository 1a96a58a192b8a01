/*
 * Turns a response body into one text value. It decodes the stream as UTF-8, rebuilds it line by
 * line, and stores the string in a new map under the key given at construction. The stream is not
 * closed here; the caller owns it.
 */
package org.mellavio.modules.bistro.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.DataContainerAdapter;

/**
 * Reads the whole stream as text, each line ended by NEWLINE, and returns it under one key.
 */
public class StringStreamProcessor extends AbstractStreamProcessor {

    private final String key;

    public StringStreamProcessor(String key) {
        this.key = key;
    }

    @Override
    public Map<String, DataContainer> processStream(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        // readLine drops each line end, so every line, the last included, gets NEWLINE appended;
        // "a\r\nb" becomes "a", NEWLINE, "b", NEWLINE, and an empty body gives an empty string.
        while ((line = in.readLine()) != null) {
            text.append(line).append(NEWLINE);
        }
        Map<String, DataContainer> outputMap = new HashMap<String, DataContainer>();
        new DataContainerAdapter(outputMap).putSerializable(key, text.toString());
        return outputMap;
    }
}
