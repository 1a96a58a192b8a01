/*
 * Callback that receives each ColorEvent through its single color method.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.util.EventListener;

public interface ColorListener extends EventListener {
    public void color(ColorEvent ce);
}
