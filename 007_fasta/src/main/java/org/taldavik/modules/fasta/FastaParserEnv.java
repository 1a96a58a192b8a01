/*
 * Adapts the generic ParserEnv to FASTA. It supplies the FASTA model and wrapper, creates FASTA
 * source and sequence elements with their text bindings, and resolves cookies for elements. It
 * also answers editor questions about whether positions lie in one sequence's header or body.
 * Binding range 0 serves as the whole element for opening, and range 2 as the sequence body.
 * Property changes lead to reparsing, refreshing the node icon or rescanning the source.
 */
package org.taldavik.modules.fasta;

import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.taldavik.modules.fasta.editor.FastaEditorSupport;
import org.taldavik.modules.fasta.model.DefaultFastaModel;
import org.taldavik.modules.fasta.parser.FastaDefaultWrapper;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.fasta.source.FastaSrcElement;
import org.taldavik.modules.fasta.srcgen.FastaSeqBinding;
import org.taldavik.modules.seqformat.srcgen.RichSrcBinding;
import org.openide.cookies.OpenCookie;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.Node;
import org.openide.text.PositionBounds;
import org.openide.util.Mutex;

public class FastaParserEnv extends ParserEnv {

    private static final Logger logger = 
	Logger.getLogger(FastaParserEnv.class.getName());
    
    public FastaParserEnv(FastaDataObject sdo) {
	super(sdo);
	Initialize(new DefaultFastaModel(this));
    }

    protected void Initialize (DefaultSeqModel model) {
	// The wrapper is assigned before delegating so it is already in place when the base
	// initialization runs.
	wrapper = FastaDefaultWrapper.getInstance();
	super.Initialize(model);
    }

    public SrcElement getLocalSrcElement(SrcElement.Impl impl) {
	return new FastaSrcElement((FastaSrcElement.Impl)impl);
    }

    @Override
    protected Binding.Source createSrcBindingFormat(SrcElement source,
						    SrcText text) 
    {
	return new RichSrcBinding(source, text);
    }

    protected Binding.Seq createSeqBindingFormat(SeqElement seqElement,
						 SrcText text) {
	return new FastaSeqBinding((FastaSeqElement)seqElement, text);
    }

    private FastaEditorSupport getEditorSupport() {
	return (FastaEditorSupport)sdo.getCookie(FastaEditorSupport.class);
    }

    /**
     * The parser's own source element is routed to the SrcElement overload; other elements get an
     * ElementOpenCookie for OpenCookie requests and defer to the base class for anything else.
     */
    public <T extends Node.Cookie>T findCookie(Element element, 
					       Class<T> type) {
	T c = null;
	if (element == seqparser.getSource()) {
	    return findCookie((SrcElement)element, type);
	} else {
	    if (type == OpenCookie.class) {
		return type.cast(createOpenCookie(element));
	    }
	    c = super.findCookie(element, type);
	}
	return c;
    }

    public <T extends Node.Cookie>T findCookie(SrcElement element, 
					       Class<T> type) {
	// Every cookie of the source element is taken straight from the data object.
	return (T)sdo.getCookie(type);
    }


    protected OpenCookie createOpenCookie(Element e) {
	ElementImpl impl = (ElementImpl)e.getCookie(ElementImpl.class);

	return new ElementOpenCookie
	    (((TextBinding)impl.getBinding()));
    }

    /**
     * Opening is posted to the event thread; run then opens the editor at the start of the
     * element's range 0.
     */
    private final class ElementOpenCookie implements java.lang.Runnable,
						     OpenCookie
    {
	private TextBinding binding;
	private FastaParserEnv parserEnv = FastaParserEnv.this;

	ElementOpenCookie(TextBinding binding) {
	    this.binding = binding;
	}

	public final void open() {
	    Mutex.EVENT.postReadRequest(this);
	}

	public final void run() {
	    PositionBounds bounds = binding.getElementRange(0);
	    parserEnv.getEditorSupport().openAt(bounds.getBegin());
	}
    }

    /**
     * True only when both positions fall in the same sequence element (not the source) and both
     * lie inside its body bounds inclusively; with a body of 10..50, (12,50) is true and (12,51)
     * is false.
     */
    public boolean isBodyRange(int startPos, int endPos) {

	Element startElement = findElement(startPos);
	Element endElement = findElement(endPos);

	if (startElement == null
	    || endElement == null)
	    return false;
	
	if (startElement != endElement)
	    return false;

	if (startElement instanceof SrcElement)
	    return false;

	// range 2 is the sequence body
	PositionBounds range = getBinding (startElement).getElementRange(2);

	int start = range.getBegin().getOffset();
	int end = range.getEnd().getOffset();
	
	if (startPos < start || startPos > end
	    || endPos < start || endPos > end)
	    return false;
	
	return true;
    }

    /**
     * Needs the same single sequence element, then tests only endPos against the body start; with
     * a body starting at 20, (3,19) is true and (3,20) is false.
     */
    public boolean isHeaderRange(int startPos, int endPos) {

	Element startElement = findElement(startPos);
	Element endElement = findElement(endPos);

	if (startElement == null
	    || endElement == null)
	    return false;
	
	if (startElement != endElement)
	    return false;

	if (startElement instanceof SrcElement)
	    return false;

	PositionBounds range = getBinding (startElement).getElementRange(2);

	if (endPos < range.getBegin().getOffset())
	    return true;
	
	return false;
    }

    /**
     * Returns bounds from the body start up to position, e.g. 10..30 for position 30 in a body of
     * 10..50; null when position hits no element, the source, or lies outside the body.
     */
    public PositionBounds getBodyStart(int position) {

	Element element = findElement(position);

	if (element == null
	    || (element instanceof SrcElement))
	    return null;

	PositionBounds range = getBinding(element).getElementRange(2);

	int start = range.getBegin().getOffset();
	int end = range.getEnd().getOffset();

	if (position < start || position > end)
	    return null;

	FastaEditorSupport es = getEditorSupport();

	return es.createBounds(start, position, true);
    }

    protected void restartTimer() {
	FastaEditorSupport es = getEditorSupport();
	es.restartEditorTimer(false);
    }

    protected void dataObjectPropertyChange(String propertyName, 
					  PropertyChangeEvent event) {
	super.dataObjectPropertyChange(propertyName, event);
	// A sequence type change forces a new parse after the base handling.
	if (event.getPropertyName().equals("seqtype"))
	    seqparser.parse(2, true, true);
    }

    protected void srcPropertyChange(String propertyName, 
				     PropertyChangeEvent event) {
	super.srcPropertyChange(propertyName, event);
	// On a real status change the node icon is refreshed, but only while holding the parser's
	// monitor and when both the parser and the data object are still valid.
	if ("status".equals(propertyName)) {
	    Integer oldValue = (Integer)event.getOldValue();
	    Integer newValue = (Integer)event.getNewValue();
	    if (oldValue.intValue() != newValue.intValue()) {
		logger.fine("New Status = " + 
			    (newValue.toString())
			    + " ");
		SeqParser parser = getParser();
		synchronized(parser) {
		    if (parser.isValid()) {
			MultiDataObject dataObject = (MultiDataObject)sdo;
			if (dataObject.isValid()) {
			    ((FastaNode)dataObject.getNodeDelegate())
				.ParsingStatusChange();
			}
		    }
		}
	    }
	    // A status change from 0 to null or 3 also triggers a rescan of the source that sent the
	    // event.
	    if (oldValue != null && oldValue == 0 
		&& (newValue == null || newValue == 3)) {
		rescanSource((SrcElement)event.getSource());
	    }
	}
    }

    /**
     * Converts the data object's current sequence type into a format number through SeqType.
     */
    public int getSequenceFormat() {
	FastaDataObject fdo = (FastaDataObject)sdo;
	int type = fdo.getCurrentSequenceType();
	return SeqType.convertTypetoFormat(type);
    }
}
