package org.mellavio.modules.biocore.sequences;

import java.io.Serializable;

import org.biojavax.bio.seq.RichSequence;

/**
 * A RichSequence that is also Serializable.
 * 
 */
public interface SerializableRichSequence extends RichSequence, Serializable{}
