/*
 * Debug helper that, only when FINE logging is enabled, logs a message followed by each element's
 * whole-element offsets, index and identifier.
 */
package org.taldavik.modules.fasta;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.SeqBinding;
import org.openide.text.PositionBounds;

/**
 * General utilities.
 */

public final class Util {

    private static final Logger logger = Logger.getLogger(Util.class.getName());

    public static void recordBindings(SrcElement source, String message) {
	// Returning early avoids fetching and walking all elements when FINE output would be
	// discarded.
	if (!logger.isLoggable(Level.FINE)) {
	    return;
	}
	    

	Element[] ee = source.getAllElements();
	logger.fine(message);
	for (int ii=0; ii<ee.length; ii++) {

	    Element e = ee[ii];
	    ElementImpl impl = (ElementImpl)e.getCookie(ElementImpl.class);
	    // Elements without an ElementImpl cookie are skipped; the others are treated as
	    // SeqElements with a SeqBinding.
	    if (impl != null) {

		SeqBinding seqBinding = 
		    (SeqBinding)impl.getBinding();
		PositionBounds bounds = seqBinding.getElementRange(0);
		int startOffset = bounds.getBegin().getOffset();
		int endOffset = bounds.getEnd().getOffset();
		
		String msg = "start= " + Integer.toString(startOffset) + 
		    " end= " + Integer.toString(endOffset) + " Element " +
		    Integer.toString(ii) + " " + ((SeqElement)e).getIdentifier();
		logger.fine(msg);
	    }
	}
	// The empty line separates one dump from the next.
	logger.fine("");
    }
}
