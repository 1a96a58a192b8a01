/*
 * Deletes a sequence element from its enclosing source element when the element's text, read from
 * range 1 of its binding, matches a regular expression in full. It runs under a static lock shared
 * by all instances.
 */
package org.taldavik.modules.seqbeans.fasta;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;

import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SeqBinding;
import org.taldavik.modules.seqbeans.sequences.ElementModifier;

public class SequenceRemover implements ElementModifier {

	/**
	 * The logger
	 */
	private static final Logger LOG = Logger.getLogger(SequenceRemover.class.getName());
	
	/**
	 * The lock.
	 */
	private static final Object LOCK = new Object();
	
	private final Pattern pattern;
	
	public SequenceRemover(String regex) {
		// An invalid expression makes Pattern.compile throw PatternSyntaxException from the
		// constructor.
		pattern = Pattern.compile(regex);
	}

	@Override
	public void Transform(Element seq) throws SrcException {
		synchronized (LOCK) {
		// Preconditions.
		assert seq != null : "Cannot transform this sequence";
		if (seq == null)
		{
			return;
		}
		ElementImpl i = (ElementImpl) seq.getCookie(ElementImpl.class);
		assert i != null : "Element implementation is null";
		if (i == null)
		{
			return;
		}
		
		// Gets the binding.
		SeqBinding binding = (SeqBinding) i.getBinding();
		String seq1;
		try {
			seq1 = binding.getElementRange(1).getText();
		} catch (IOException | BadLocationException ex) {
			LOG.log(Level.INFO, "", ex);
				// A failed read is logged and rethrown as SrcException, so the caller learns of
				// it.
				throw new SrcException(ex);
			}
		
		Matcher mat = pattern.matcher(seq1);
		// matches() requires the whole text to match, not a part: "ab" matches "ab.*" but not "b".
		boolean found = mat.matches();
		if (found) {
			// Walks up to the enclosing source element
			Element cur = seq;
			// Parents are walked until a SrcElement is found. If there is none, nothing is
			// removed.
			while (cur != null && !(cur instanceof SrcElement)) {
				cur = cur.getParent();
			}
			if (cur == null) {
				return;
			}
			SrcElement srcSeq = (SrcElement) cur;
			try {
				srcSeq.removeSeqElement((SeqElement)seq);
			} catch (SrcException ex) {
				throw ex;
			}
		}
	}
	}
	
}
