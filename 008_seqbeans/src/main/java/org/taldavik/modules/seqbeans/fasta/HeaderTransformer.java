/*
 * Rebuilds a sequence element's identifier from chosen fields of its header text. The header is
 * split on one character, and fields are picked through a map from output position to field
 * number. The picked fields are joined with another character and parsed into a new identifier. A
 * single static lock makes every instance run one transform at a time.
 */
package org.taldavik.modules.seqbeans.fasta;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SeqBinding;
import org.taldavik.modules.seqbeans.sequences.ElementModifier;

public class HeaderTransformer implements ElementModifier {

	/**
	 * The logger
	 */
	private static final Logger LOG = Logger.getLogger(HeaderTransformer.class
			.getName());

	/**
	 * The lock.
	 */
	private static final Object LOCK = new Object();

	private char splitChar = '|';

	private char joinChar = '|';

	/**
	 * Maps each output position, counted from 1, to the 1-based field number copied there.
	 * Transform looks up keys 1 through the number of entries, so for header "a|b|c" the map {1=3,
	 * 2=1} yields "c|a".
	 */
	private Map<Integer, Integer> fieldIndexes;

	// ==========================================================================
	//
	// Constructors.
	//
	// ==========================================================================
	/**
	 * Constructs a header transformer, building the header reading and the joins
	 * between the fields of the header.
	 * 
	 * @param joinChar
	 *            The character between words is joinChar.
	 */
	public HeaderTransformer(char splitChar, char joinChar,
			Map<Integer, Integer> fieldIndexes) {
		this.splitChar = splitChar;
		this.joinChar = joinChar;
		this.fieldIndexes = fieldIndexes;
	}

	// ==========================================================================
	//
	// Others.
	//
	// ==========================================================================
	/**
	 * Transforms a fasta header.
	 * 
	 * The transform method processes the description of the element file.
	 * 
	 * @param seq
	 *            The element.
	 * 
	 * @throws SrcException
	 *             if the new identifier cannot be set.
	 */
	@Override
	public void Transform(final Element seq) throws SrcException {
		// The lock is static, so transforms on different instances and threads never interleave.
		synchronized (LOCK) {
			// Preconditions.
			assert seq != null : "Cannot transform this sequence";
			if (seq == null) {
				return;
			}
			ElementImpl i = (ElementImpl) seq.getCookie(ElementImpl.class);
			assert i != null : "Element implementation is null";
			if (i == null) {
				return;
			}

			// Gets the binding.
			SeqBinding binding = (SeqBinding) i.getBinding();
			String header;
			try {
				// The text of range 1 of the binding is taken as the header. A read failure is
				// logged and leaves the element unchanged.
				header = binding.getElementRange(1).getText();
			} catch (IOException | BadLocationException ex) {
				LOG.log(Level.INFO, "", ex);
				return;
			}

			String[] temp;
			// These characters have special meaning in a regular expression, so they are escaped
			// with a backslash to make split treat them literally.
			if (splitChar == '[' || splitChar == '\\' || splitChar == '^'
					|| splitChar == '$' || splitChar == '.' || splitChar == '|'
					|| splitChar == '?' || splitChar == '*' || splitChar == '+'
					|| splitChar == '(' || splitChar == ')') {
				temp = header.split("\\" + new String(new char[] { splitChar }));
			} else {
				temp = header.split(new String(new char[] { splitChar }));
			}

			Set<Integer> ks = fieldIndexes.keySet();

			// A field number larger than the field count aborts the whole transform before any
			// text is built.
			boolean incomprehension = false;
			for (Integer i1 : ks) {
				if (fieldIndexes.get(i1) > temp.length) {
					// Key out of range
					incomprehension = true;
					break;
				}

			}
			if (incomprehension) {
				LOG.info("Error in keys, new FASTA Header cannot be created");
				return;
			}

			String NewHeader = "";
			for (int i1 = 0; i1 < ks.size(); i1++) {
				try {
					// A field number of 0 or below gives a negative index, so that field and its
					// join character are skipped.
					NewHeader += temp[fieldIndexes.get(i1 + 1) - 1];
				} catch (ArrayIndexOutOfBoundsException e) {
					continue;
				}
				// No join character follows the last output position.
				if (i1 != ks.size() - 1) {
					NewHeader += joinChar;
				}
			}

			try {
				RichIdentifier id = RichIdentifier
						.createFromDescription(NewHeader);
				((SeqElement) seq).setIdentifier(id);
			} catch (SrcException ex) {
				throw ex;
			}
		}
	}
}
