/*
 * Defines a single callback applied to an Element, returning nothing and possibly throwing
 * SrcException.
 */
package org.taldavik.modules.seqbeans.sequences;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;

public interface ElementModifier {

    void Transform(Element element) throws SrcException;
}
