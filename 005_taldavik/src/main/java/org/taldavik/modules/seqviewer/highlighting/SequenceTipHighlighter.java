/*
 * Shows a delayed hover highlight: as the mouse moves over the viewer, the view line under the
 * pointer is asked for a tip location. Once the pointer has rested for the timer delay, every
 * block of that location is painted with the "sequence-tip" attributes. Mouse events arrive
 * through the component's ViewerCaret, and caret moves and mouse exit reset the tip. A swap of the
 * component's caret moves the listeners to the new caret. currentLocation is the shared state:
 * updateTip sets or clears it, and the timer callback paints only while it still holds the object
 * the callback read.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.biojava.bio.symbol.Location;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.SequenceTipLocationProvider;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.editor.WeakTimerListener;
import org.openide.util.WeakListeners;

public class SequenceTipHighlighter extends BaseHighlighter implements
		ActionListener, MouseListener, MouseMotionListener,
		PropertyChangeListener, ChangeListener {
	public static final String LAYER_ID = "org.taldavik.modules.seqviewer.highlighting.SequenceTipHighlighter";
	private final AttributeSet tipAttributes;
	private Timer timer;
	private Caret caret;
	/**
	 * Milliseconds between the last qualifying pointer move and the highlight being painted.
	 */
	private int delay = 250;
	private RichLocation currentLocation;

	static {
		Logger.getLogger(SequenceTipHighlighter.class.getName());
	}

	public SequenceTipHighlighter(JTextComponent component) {
		super(component);
		// Held through a weak listener, so the component does not keep this highlighter reachable.
		component.addPropertyChangeListener(WeakListeners
				.propertyChange(this, component));
		tipAttributes = getAttributeSet("sequence-tip");
		caret = component.getCaret();
		if (caret != null) {
			caret.addChangeListener(this);
			if (caret instanceof ViewerCaret) {
				((ViewerCaret) caret).attachMouseMotionListener(this);
				((ViewerCaret) caret).attachMouseListener(this);
			}
		}
	}

	public void propertyChange(PropertyChangeEvent event) {
		// A null property name means several properties changed at once, so it is treated as a
		// possible caret change.
		if (event.getPropertyName() == null|| "caret".equals(event.getPropertyName())) {
			if (caret != null) {
				caret.removeChangeListener(this);
				if (caret instanceof ViewerCaret) {
					((ViewerCaret) caret).detachMouseMotionListener(this);
				}
			}

			caret = getComponent().getCaret();
			if (caret != null) {
				// Listeners are attached only to a ViewerCaret; with any other caret nothing is
				// observed and the tip is not reset.
				if( caret instanceof ViewerCaret) {
					caret.addChangeListener(this);
					if(caret instanceof ViewerCaret) {
						((ViewerCaret) caret).attachMouseMotionListener(this);
					}
					updateTip(0);
				}
			}
		}
           }

	/**
	 * pos 0 is the reset value: callers pass it on caret change, caret swap and mouse exit, so
	 * hovering document offset 0 also clears the tip. Runs under the document read lock, and every
	 * path without a usable tip location clears both the highlights and the pending timer.
	 */
	private synchronized void updateTip(int pos) {
        ViewerDocument document = (ViewerDocument) getDocument();
		document.readLock();
		try {
			if (pos == 0) {
				clearBag();
				clearTip();
				return;
			}
			if (document.needLineUpdate()) {
                            clearBag();
                            clearTip();
                            return;
                        }
			ViewLine viewLine = document.getCachedLeafLine(0, pos);
			if (!(viewLine instanceof SequenceTipLocationProvider)) {
                            clearBag();
                            clearTip();
                            return;
                        }
			RichLocation location = ((SequenceTipLocationProvider) viewLine).getTipLocation(pos);
			if( location == null ) {
                clearBag();
                clearTip();
                return;
            }
			currentLocation = location;
			// Each qualifying move restarts the countdown, so the highlight appears only after the
			// pointer pauses for delay milliseconds; the Swing Timer keeps its default repeating
			// mode until clearTip stops it.
			if (timer == null) {
                // WeakTimerListener keeps the timer from holding this highlighter strongly.
                timer = new Timer(delay, new WeakTimerListener( this));
                timer.start();
            } else {
                timer.restart();
            }
        } finally {
             document.readUnlock();
        }
	}

	private void clearTip() {
		if (timer != null) {
			timer.stop();
			timer = null;
        }
		currentLocation = null;
	}

	public void actionPerformed(ActionEvent e) {
		final RichLocation location = currentLocation;
		if (location != null) {
			// Painting is deferred to the event thread; by then currentLocation may have been
			// cleared or replaced, and the identity check skips a stale location.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (currentLocation == location) {
						clearBag();

						for (Iterator iterator = location.blockIterator(); iterator
								.hasNext();) {
							Location l = (Location) iterator.next();
							addAllHighlights(new DNAHighlight(getDocument(),
									tipAttributes, l.getMin(), l.getMax()));
						}
					}
				}
			});
		}
	}

	public void stateChanged(ChangeEvent e) {
		updateTip(0);
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		// Only moves with no button flag set look up a tip; otherwise just the highlight bag is
		// cleared.
		if (!SwingUtilities.isLeftMouseButton(e)
				&& !SwingUtilities.isMiddleMouseButton(e)
				&& !SwingUtilities.isRightMouseButton(e)) {
			JTextComponent component = getComponent();
			int position = component.viewToModel(e.getPoint());
			updateTip(position);
		} else {
			clearBag();
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		updateTip(0);
	}
}
