package org.taldavik.modules.seqfiles;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.Position;

import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.taldavik.modules.seqfiles.editor.SequenceEditorSupport;
import org.taldavik.modules.seqfiles.model.DefaultSequenceModel;
import org.taldavik.modules.seqfiles.parser.SequenceDefaultWrapper;
import org.taldavik.modules.seqfiles.source.SequenceSrcElement;
import org.taldavik.modules.seqformat.RichParserEnv;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.ViewCookie;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.Node;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;

public class SequenceParserEnv extends RichParserEnv {
	
	/**
	 * Logger 
	 */
	private final static Logger logger = Logger.getLogger(SequenceParserEnv.class.getName());

	/**
	 * Constructor.
	 * @param obj (persistence data)object
	 */
	public SequenceParserEnv(SequenceDataObject obj) {
		super(obj);
		// The model is built with this environment, so it is created after the superclass
		// constructor has set up the data object.
		Initialize(new DefaultSequenceModel(this));
	}

	/**
	 * Provides initialization of environment.
	 * @param m model
	 */
	protected void Initialize(DefaultSeqModel m) {
		// The wrapper is assigned before the superclass initialization runs, so it is in place
		// during that initialization.
		wrapper=SequenceDefaultWrapper.getInstance();
		super.Initialize(m);
	}


	/**
	 * Returns a free position referred only at the current editor instance.
	 * @return free position reference
	 */
	public PositionRef findFreePosition(PositionBounds parent) {
		PositionRef result=super.findFreePosition(parent);
		
		if (result==null) {
			return null;
		}
		
		// avoids adding elements to the beginning of INSDs root
		if ((sdo instanceof org.taldavik.modules.seqfiles.insd.INSDDataObject) && (result.getOffset()==0)) {
			try {
				// Only the first 200 characters are scanned; if the DOCTYPE or its closing '>' is
				// not in that window, no position is returned.
				char[] cb=new char[200];
				Reader r = getSourceText();
				int c=r.read(cb);
				if (c==-1)
					return null;
				
				String s = new String(cb);
				int i = s.indexOf("DOCTYPE INSDSeq PUBLIC"); //NOI18N
				if (i==-1)
					return null;
				i = s.indexOf(">",i); //NOI18N
				if (i==-1)
					return null;
				
				i++;
				// Only plain spaces are skipped here; newlines and tabs stop the scan.
				while (i<c) {
					char cj=s.charAt(i);
					if (cj==' ') {
						i++;
						continue;
					}
					break;
				}
				
				int j = s.indexOf("<INSDSet>",i); //NOI18N
				if (j==-1)
					return findEditorSupport().createPositionRef(i,Position.Bias.Forward);
				// 9 is the length of "<INSDSet>". For example, a tag found at j=60 gives i=69.
				i=j+9;
				while (i<c) {
					char cj=s.charAt(i);
					if (cj==' ') {
						i++;
						continue;
					}
					break;
				}
				
				result=findEditorSupport().createPositionRef(i,Position.Bias.Forward);
			} catch (IOException exc) {
				return null;
			}
		}
		
		return result;
	}


	/**
	 * Extends encapsulation of SrcElement allowing model to use own 
	 * SrcElement implementation.
	 * @param obj SrcElement internal implementation 
	 * @return a new {@link SrcElement}
	 */
	public SrcElement getLocalSrcElement(SrcElement.Impl obj) {
		return new SequenceSrcElement((SequenceSrcElement.Impl) obj);
	}

	private SequenceEditorSupport getEditorSupport() {
		return (SequenceEditorSupport) sdo.getCookie(SequenceEditorSupport.class);
	}

	/**
	 * Returns the proper cookie related with an element.
	 * @param elem Element 
	 * @param klass designated class
	 * @return a new cookie
	 */
	@Override
	public <T extends Node.Cookie> T findCookie(Element elem, Class<T> klass) {
		// The root source element takes its cookies from the data object rather than from
		// per-element cookies.
		if (elem == seqparser.getSource()) {
			return findCookie((SrcElement) elem, klass);
		}
		
		Node.Cookie result = null;
		
		// Only Open and View are built per element; every other cookie class is left to the
		// superclass.
		if (klass==OpenCookie.class) {
			result=klass.cast(createOpenCookie(elem));
		} else if (klass==ViewCookie.class) {
			result=klass.cast(createViewCookie(elem));
		} 
		
		if (result!=null) {
			return (T) result;
		}
		
		return super.findCookie(elem, klass);

	}
    
    public <T extends Node.Cookie> T findCookie(SrcElement src, Class<T>  klass) {
		return (T) ((org.openide.loaders.MultiDataObject) sdo).getCookie(klass);
    }
    
	/**
	 * Provides a cookie allowing view of a particular element.
	 * @param elem element
	 * @return a new {@link ViewCookie}
	 */
	protected ViewCookie createViewCookie(Element elem) {
		return new ViewCookieImpl(elem);
	}

	final class ViewCookieImpl implements Runnable, ViewCookie {
		private Element elem;
		private SequenceParserEnv owner=SequenceParserEnv.this;
		
		ViewCookieImpl(Element elem) {
			super();
			this.elem = elem;
		}

		public final void view() {
			// The editor is accessed from the AWT event thread through Mutex.EVENT.
			org.openide.util.Mutex.EVENT.postReadRequest(this);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public final void run() {
			owner.getEditorSupport().viewAt(elem);
		}
	}


	/**
	 * Provides a cookie allowing open of a particular element.
	 * @param elem element
	 * @return a new {@link OpenCookie}
	 */
	protected OpenCookie createOpenCookie(Element elem) {
		ElementImpl e= (ElementImpl) elem.getCookie(ElementImpl.class);
		return new OpenCookieImpl((TextBinding) e.getBinding());
	}

	final class OpenCookieImpl implements Runnable, OpenCookie {
		private TextBinding binding;
		private SequenceParserEnv owner=SequenceParserEnv.this;

		OpenCookieImpl(TextBinding binding) {
			super();
			this.binding = binding;
			
		}

		public final void open() {
			org.openide.util.Mutex.EVENT.postReadRequest(this);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public final void run() {
			// Opens at the start of the binding's first range.
			PositionBounds pb=binding.getElementRange(0);
			owner.getEditorSupport().openAt(pb.getBegin());
		}
	}


	/**
	 * Verifies if a text range corresponds to an element.
	 * @return true if the position corresponds to a range related with an element
	 */
	public boolean isElementRange(int begin, int end) {
		// True only when both offsets fall on elements, at most one of them is the root, and both
		// lie within the non-root element's range.
		Element startElement = findElement(begin);
		Element endElement = findElement(end);

		if ((startElement == null) || (endElement == null)) {
			return false;
			// don't allow multi elements selection
		} else if ((startElement instanceof SrcElement)
				&& (endElement instanceof SrcElement)) {
			return false;
		} else {
			Element f = startElement;

			if (startElement instanceof SrcElement) {
				f = endElement;
			}

			PositionBounds pb = getBinding(f)
				.getElementRange(0);

			int i0=pb.getBegin().getOffset();
			int i1=pb.getEnd().getOffset();
			
			// Bounds are inclusive at both ends.
			if ((begin < i0) || (begin > i1)
					|| (end < i0) || (end > i1)) {
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Restarts the editor timer.
	 */
	protected void restartTimer() {
		getEditorSupport().restartEditorTimer(false);
	}
	

	/**
	 * Is called on a property change of the source.
	 * @param prop identifier of source property that changes
	 * @param evt property change event
	 */
	protected void srcPropertyChange(String prop, PropertyChangeEvent evt) {
		super.srcPropertyChange(prop,evt);
		
		// On a real status change, the node icon is refreshed under the parser lock, and only
		// while both the parser and the data object are valid.
		if ("status".equals(prop)) {
			Integer oldstatus=(Integer) evt.getOldValue();
			Integer newstatus=(Integer) evt.getNewValue();
			if (oldstatus.intValue()!=newstatus.intValue()) {
				logger.log(Level.FINE, "New Status = {0} ", ((Integer) evt.getNewValue()).toString());
				SeqParser parser = getParser();
				synchronized (parser) {
					if (parser.isValid() && ((MultiDataObject) sdo).isValid()) {
						((SequenceNode) ((MultiDataObject) sdo).getNodeDelegate()).ParsingStatusChange();
					}
				}
			}
			
			// rescans the source only when the status changes from 0 to 3
			if ((oldstatus==null) || (oldstatus.intValue()!=0)) {
				return;
			}
			if ((newstatus!=null) && (newstatus.intValue()!=3)) {
				return;
			}
			rescanSource((SrcElement) evt.getSource());
		}
	}

}
