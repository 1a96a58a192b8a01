/*
 * Draws a gutter to the left of the sequence viewer that labels each visible line view: sense
 * lines get their start base, complement lines get the reverse-strand position, translation lines
 * get a frame label, and CDS lines get arrow glyphs. The constructor runs init and then update.
 * update reads colors and fonts from the editor's mime settings, takes the sequence length as the
 * highest base number, and calls resize to set the preferred size from that number's digit count.
 * paintComponent walks the root view's children under the document read lock, from the clip top to
 * the clip bottom, and hands each one to paintLine. Two listeners keep this current:
 * EditorUIListener reruns update and detaches when the component goes away, and a preference
 * listener reruns resize. The font fields and currentFontSize are static, so every gutter instance
 * shares them.
 */
package org.taldavik.modules.seqviewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqviewer.features.CDSLiner;
import org.taldavik.modules.seqviewer.features.CDSUniline;
import org.taldavik.modules.seqviewer.features.CDSUniliner;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.CompLine;
import org.taldavik.modules.seqviewer.lines.SensLine;
import org.taldavik.modules.seqviewer.lines.SequenceLineRoot;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.translation.TranslationLine;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.api.editor.settings.FontColorSettings;
import org.netbeans.editor.BaseKit;
import org.netbeans.editor.BaseTextUI;
import org.netbeans.editor.Coloring;
import org.netbeans.editor.EditorUI;
import org.netbeans.editor.FontMetricsCache;
import org.netbeans.editor.GlyphGutter;
import org.netbeans.editor.SideBarFactory;
import org.netbeans.editor.Utilities;
import org.netbeans.lib.editor.util.swing.DocumentUtilities;
import org.openide.util.NbBundle;

/**
 * The Glyph Gutter
 *
 */
public class ViewerGlyphGutter extends GlyphGutter implements Accessible, SideBarFactory {

  private static final Logger logger = Logger.getLogger(ViewerGlyphGutter.class.getName());
  /**
   * Null for an instance made by the no-arg constructor and after EditorUIListener sees the
   * component removed; every method returns early while it is null.
   */
  private org.netbeans.editor.EditorUI editorUI;
  // current coloring
  private java.awt.Color backgroundColor;
  /** The color to use for the text in the glyph gutter */
  private java.awt.Color foreColor;
  /** The color to use for the translation frame labels */
  private java.awt.Color translationColor;
  /** Current font size used; zero until the first update. */
  private static int currentFontSize = 0;
  /**
   * Static, so one gutter rebuilding its fonts after a zoom or font change replaces them for every
   * gutter.
   */
  private static Font monospacedFont;
  private static Font smallFont;
  private static Font bioFont;
  /**
   * False until update has run once; paintComponent draws nothing before then.
   */
  private boolean init;
  /** Current width */
  private int glyphGutterWidth;
  /** Width of the blank strip right of the separator. */
  private int extraWidth = 8;
  /**
   * Sequence length from getBaseCount; its digit count sets the gutter width and its value times
   * the line height sets the gutter height.
   */
  private int highestBaseNumber = 0;
  private int highestLineNumber = 0;
  private PropertyChangeListener editorUIListener;
  /** for live update */
  private PreferenceChangeListener settingsListener = new PreferenceChangeListener() {

    @Override
    public final void preferenceChange( PreferenceChangeEvent evt ) {
      // Each of the three watched keys leads to the same resize, and any other key is ignored.
      // Events from a thread other than the event dispatch thread are posted to it, because resize
      // changes Swing sizes and revalidates.
      if( "lineWidth".equals( evt.getKey() ) ) {
        if( SwingUtilities.isEventDispatchThread() ) {
          resize();
        } else {
          SwingUtilities.invokeLater( new Runnable() {

            @Override
            public final void run() {
              resize();
            }
          } );
        }
      } else if( "comp".equals( evt.getKey() ) ) {
        if( SwingUtilities.isEventDispatchThread() ) {
          resize();
        } else {
          SwingUtilities.invokeLater( new Runnable() {

            @Override
            public final void run() {
              resize();
            }
          } );
        }
      } else if( "LadderType".equals( evt.getKey() ) ) {
        if( SwingUtilities.isEventDispatchThread() ) {
          resize();
        } else {
          SwingUtilities.invokeLater( new Runnable() {

            @Override
            public final void run() {
              resize();
            }
          } );
        }
      }
    }
  };
  /**
   * Separator color.
   */
  private final static Color separatorColor = new Color( 184, 184, 184 );

  /** Create gutter. */
  public ViewerGlyphGutter() {
    // noop
  }

  /** Create gutter. */
  public ViewerGlyphGutter( EditorUI editorUI ) {
    // Must be assigned before init and update, since both return at once while editorUI is null.
    this.editorUI = editorUI;
    init = false;
    init();
    update();
    setMaximumSize( new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE ) );
    editorUIListener = new EditorUIListener();
    // Registered on both the EditorUI and its text component, so EditorUIListener receives both
    // kinds of source it handles.
    editorUI.addPropertyChangeListener( editorUIListener );
    editorUI.getComponent().addPropertyChangeListener( editorUIListener );
    setOpaque( true );
    // Removed again by EditorUIListener when the component is detached.
    ViewerSettings.getDefault().addPreferenceChangeListener( settingsListener );
  }

  @Override
  public AccessibleContext getAccessibleContext() {
    // Created lazily and then reused, so init's name and description calls set them on the same
    // context.
    if( accessibleContext == null ) {
      accessibleContext = new AccessibleJComponent() {

        @Override
        public AccessibleRole getAccessibleRole() {
          return AccessibleRole.PANEL;
        }
      };
    }

    return accessibleContext;
  }

  /**
   * Initialize the internal variables of this object. Can be called
   * to renew the internal initialization.
   */
  protected void init() {
    if( editorUI == null ) {
      return;
    }

    // A non-null tooltip text registers the component with Swing's tooltip manager, so
    // getToolTipText(MouseEvent) is consulted.
    setToolTipText( "" ); // NOI18N

    // Setup accessible context
    getAccessibleContext().setAccessibleName( NbBundle.getBundle( BaseKit.class ).getString( "ACSN_Glyph_Gutter" ) ); // NOI18N
    getAccessibleContext().setAccessibleDescription( NbBundle.getBundle( BaseKit.class ).getString( "ACSD_Glyph_Gutter" ) ); // NOI18N
  }

  @Override
  public void update() {
    if( editorUI == null ) {
      return;
    }

    String mimeType = DocumentUtilities.getMimeType( editorUI.getComponent() );
    FontColorSettings fcs = MimeLookup.getLookup( MimePath.parse( mimeType ) ).lookup( FontColorSettings.class );

    AttributeSet as = fcs.getFontColors( "line-number" ); // NOI18N
    // The background comes from the look and feel rather than from the line-number coloring, with
    // white as the fallback.
    backgroundColor = UIManager.getDefaults().getColor( "ScrollPane.background" ); // NOI18N
    if( backgroundColor == null ) {
      backgroundColor = Color.WHITE;
    }
    foreColor = (Color)as.getAttribute( StyleConstants.Foreground );
    // The frame labels use the foreground color of the translation token category, not the
    // line-number color.
    translationColor = (Color)fcs.getTokenFontColors( ViewerTokenId.TRANSLATION.primaryCategory() ).
        getAttribute( StyleConstants.Foreground );

    as = fcs.getFontColors( "default" ); // NOI18N
    Coloring coloring = Coloring.fromAttributeSet( as );
    // The gutter font is one point smaller than the editor's default font, and any text zoom is
    // then added; for example, a default of 13 with zoom +2 gives 14.
    int size = coloring.getFont().getSize();
    size--;
    //ZOOM support
    JTextComponent c = editorUI.getComponent();
    if( c != null ) {

      Integer zoom = (Integer)c.getClientProperty( "text-zoom" ); // NOI18N

      if( zoom != null && zoom != 0 ) {
        size += zoom;
      }
    }
    // Fonts are rebuilt only when the computed size changes, which also leaves other gutters'
    // shared fonts untouched otherwise.
    if( currentFontSize != size ) {
      currentFontSize = size;
      logger.log( Level.FINE, "Default font size for viewer gutter = {0}", currentFontSize ); // NOI18N

      monospacedFont = new Font( "Monospaced", Font.PLAIN, currentFontSize ); // NOI18N
      // The small font is two points smaller: size 10 gives 8, and size 1 gives -1, which becomes
      // 1.
      int smallSize = currentFontSize - 2;
      if( smallSize < 0 ) {
        smallSize = 1;
      }
      smallFont = new Font( "Monospaced", Font.PLAIN, smallSize ); // NOI18N
      // Two points larger than the number font, used only for the CDS arrow glyphs.
      bioFont = new Font( "Biofont", Font.PLAIN, currentFontSize + 2 ); // NOI18N
    }

    // Read before resize, because the width depends on this number's digit count.
    highestBaseNumber = getBaseCount();
    highestLineNumber = getLineCount();
    init = true;
    resize();
    repaint();
  }

  /**
   * Recomputes the preferred and print sizes of the gutter.
   */
  protected void resize() {
    if( editorUI == null ) return;
    Dimension dim = new Dimension();
    // The stored width excludes extraWidth; paintComponent and paintLine use it to place the
    // separator and right-align the labels.
    glyphGutterWidth = getWidthDimension();
    dim.width = glyphGutterWidth + extraWidth;
    dim.height = getHeightDimension();
    setPreferredSize( dim );
    revalidate();
    // The print size leaves out the blank strip that the preferred width includes.
    putClientProperty( "print.size", new Dimension( getWidthDimension(), getHeightDimension() ) ); // NOI18N
  }

  /** Return the number of the highest base. */
  protected int getBaseCount() {
    // Returns the sequence length read under the document read lock, 1000 when the document has no
    // sequence yet, and 1 when there is no document.
    ViewerDocument doc = (ViewerDocument)( editorUI != null ? editorUI.getDocument() : null );
    if( doc != null ) {
      doc.readLock();
      try {
        RichSequence seq = doc.getSequence();
        if( seq != null ) {
          final int length = seq.length();
          return length;
        } else {
          return 1000;
        }
      } finally {
        doc.readUnlock();
      }
    } else {
      return 1;
    }
  }

  /** Calculates the number of digits in the given number. */
  protected int getDigitCount( int n ) {
    // Counted through the decimal string, so 12345 gives 5 and a negative number also counts its
    // minus sign.
    String s = Integer.toString( n );
    return s.length();
  }

  /**
   * Get the maximum width taken by the string representing the glyph gutter's
   * highest base number.
   */
  protected int getLineNumberWidth() {
    int width = 0;

    if( editorUI != null ) {
      // Measures a string of '1's with as many digits as the highest base; for a length of 45000
      // that string is "11111". In a monospaced font any digit string of that length has the same
      // width.
      int digitsCount = getDigitCount( highestBaseNumber );

      char[] ca = new char[digitsCount];
      for( int q = 0; q < digitsCount; q++ )
        ca[q] = '1';
      String digits = String.copyValueOf( ca );

      JTextComponent component = editorUI.getComponent();

      if( monospacedFont != null && component != null ) {
        // getGraphics gives null while the component is not displayable; the instanceof check then
        // fails and the FontMetrics path is used instead of TextLayout.
        Graphics g = component.getGraphics();
        FontRenderContext frc = g instanceof Graphics2D ? ( (Graphics2D)g ).getFontRenderContext() : null;
        if( frc != null ) {
          width += (int)( 0.0f + new TextLayout( String.valueOf( digits ), monospacedFont,
              frc ).getAdvance() );
        } else {
          FontMetrics pfm = getFontMetrics( monospacedFont );
          if( pfm != null ) {
            width += pfm.stringWidth( String.valueOf( digits ) );
          }
        }
      }
    }

    return width;
  }

  /** Get the dimension of the glyph gutter */
  protected int getWidthDimension() {
    // Adds 4-pixel insets on each side, so a 40-pixel label gives 48.
    int w = getLineNumberWidth();

    w += 4; // left inset
    w += 4; // right inset

    return w;
  }

  /** Get the dimension of the glyph gutter */
  protected int getHeightDimension() {
    if( editorUI == null ) {
      return 0;
    }
    JComponent component = editorUI.getComponent();

    if( component == null ) {
      return 0;
    }

    // Allows one line height per base plus the component's own height; for example, 1000 bases at
    // 16 pixels plus a 600-pixel component gives 16600.
    int h = highestBaseNumber * editorUI.getLineHeight();
    Dimension dim = component.getSize();
    h += (int)dim.getHeight();

    return h;
  }

  @Override
  public void paintComponent( Graphics g ) {
    if( editorUI == null ) {
      return;
    }

    if( !init ) {
      return;
    }
    JTextComponent component = (JTextComponent)editorUI.getComponent();
    if( component == null ) {
      return;
    }

    Rectangle clip = g.getClipBounds();

    g.setColor( backgroundColor );
    // Fills the clip with the background, then a white strip past the gutter width, then draws a
    // one-pixel separator in the gutter's last column.
    g.fillRect( clip.x, clip.y, clip.width, clip.height );

    g.setColor( Color.WHITE );
    g.fillRect( clip.x + glyphGutterWidth, clip.y, extraWidth, clip.height );
    g.setColor( separatorColor );
    g.drawLine( glyphGutterWidth - 1, clip.y, glyphGutterWidth - 1, clip.y + clip.height );

    BaseTextUI btui = (BaseTextUI)component.getUI();
    View rootView = Utilities.getDocumentView( component );
    if( rootView == null ) {
      return;
    }
    ViewerDocument doc = (ViewerDocument)component.getDocument();
    // The read lock covers the whole view walk; the finally block releases it on the early returns
    // as well.
    doc.readLock();
    try {
      // lines are being rebuilt, nothing to paint yet
      if( doc.needLineUpdate() ) {
        return;
      }

      // Converts the clip's top y to a document position, then to the index of the first root
      // child view to paint.
      int startPos = btui.getPosFromY( clip.y );
      int startIndex = rootView.getViewIndex( startPos, Position.Bias.Forward );
      int rootViewCount = rootView.getViewCount();

      // check valid returned index - may be -1 if there are no views
      if( startIndex < 0 || startIndex >= rootViewCount ) {
        return;
      }
      int lastPosY = clip.y + clip.height;

      // Views are walked in order until one starts at or below the clip's bottom edge.
      for( int i = startIndex; i < rootViewCount; i++ ) {
        View v = rootView.getView( i );
        int posY = btui.getYFromPos( v.getStartOffset() );

        if( posY >= lastPosY ) {
          break; // no more lines to be rendered
        }
        paintLine( v, g, posY, doc );
      }

    } catch( BadLocationException ex ) {
      // A bad position is logged and the rest of this paint is skipped.
      logger.log( Level.INFO, "", ex );
    } finally {
      doc.readUnlock();
    }
  }

  /**
   * Paints the label of one line view.
   *
   * @param lineView view of the line
   * @param g graphics to paint to
   * @param posY top of the line
   * @param doc document of the component
   */
  protected void paintLine( View lineView, Graphics g, int posY, ViewerDocument doc ) {
    Font f;
    FontMetrics fm;
    String text = "";
    RichSequence seq = doc.getSequence();
    if( seq == null )
      return;
    // The label depends on the type of the leaf line at the view's start offset; types not matched
    // below return without drawing.
    ViewLine line = LineUtilities.getLeafLine( doc, lineView.getStartOffset() );
    Color c = foreColor;

    if( line instanceof SequenceLineRoot ) {
      text = "0";
      f = monospacedFont;
      c = foreColor;
    } else if( line instanceof SensLine ) {
      int start = line.getSequenceStart();
      text = String.valueOf( start );
      f = monospacedFont;
      c = foreColor;
    } else if( line instanceof CompLine ) {
      // Reverse-strand numbering: with a 100-base sequence and a line starting at 11, the label is
      // 100 - 11 + 1 = 90.
      int rStart = line.getSequenceStart();
      int rEnd = doc.getSequence().length() - rStart + 1;
      text = String.valueOf( rEnd );
      f = monospacedFont;
      c = foreColor;
    } else if( line instanceof TranslationLine ) {
      TranslationLine tl = (TranslationLine)line;
      // Frames 1 to 3 print as "+1" to "+3"; larger frames map to negatives, so 4 gives -1 and 6
      // gives -3.
      int f1 = tl.getFrame();
      if( f1 > 3 ) {
        f1 = -( f1 - 3 ); //should contains -1 - -3
        text = String.valueOf( f1 );
      } else {
        text = "+" + String.valueOf( f1 ); //NOI18N  //should contains +1 - +3
      }
      f = smallFont;
      c = translationColor;
    } else if( line instanceof CDSUniline ) {
      //draw truncated symbol
      CDSUniliner cdsLiner = (CDSUniliner)line.getContainer();
      // The strand comes from the container of the line's parent, while the CDS start comes from
      // the line's own container.
      CDSLiner cdsLiner_ = (CDSLiner)line.getParent().getContainer();
      if( cdsLiner_.getStrand().equals( RichLocation.Strand.POSITIVE_STRAND ) ) {
        //show arrow only when right ending hidden
        if( Math.abs( line.getSequenceStart() - cdsLiner.CDSStart() ) > line.width() ) {
          if( cdsLiner.CDSStart() != 1 ) {
            text = String.valueOf( BioFont.CDS_ARROW_FORWARD );
          } else if( line.getSequenceStart() + line.width() - 1 != seq.length() ) {
            text = String.valueOf( BioFont.CDS_ARROW_FORWARD );
          }
        } else {
          // Within one line width of the CDS start, an arrow is drawn only once the line starts
          // after the CDS start.
          if( line.getSequenceStart() > cdsLiner.CDSStart() ) {
            text = String.valueOf( BioFont.CDS_ARROW_FORWARD );
          }
        }
      } else {
        RichFeature rf = (RichFeature)cdsLiner.getRichFeature();
        //show arrow only when left ending hidden
        int rfStart = rf.getLocation().getMin();
        int cdsNumbering = cdsLiner.CDSStart();
        int lineStart = line.getSequenceStart();
        int lineCDSTermination = lineStart + line.width() - 1;
        // The backward arrow needs the whole line between the feature's minimum and the CDS start;
        // for example, minimum 50, CDS start 200, and a line of width 60 starting at 61 ends at
        // 120 and gets the arrow.
        if( lineStart >= rfStart && lineCDSTermination <= cdsNumbering ) {
          text = String.valueOf( BioFont.CDS_ARROW_BACKWARD );
        }
      }

      // If no arrow condition held, text stays empty and an empty string is drawn.
      f = bioFont;
      c = foreColor;
    } else {
      return; // draw no label
    }

    g.setFont( f );
    g.setColor( c );
    fm = FontMetricsCache.getFontMetrics( f, this );
    int digWidth = fm.stringWidth( text );
    // Shifts the baseline by the font size's difference from 12, so size 14 moves labels 2 pixels
    // down and size 10 moves them 2 pixels up.
    int y = posY + this.editorUI.getLineAscent() + ( currentFontSize - 12 );

    // Right-aligns the label with a 4-pixel gap before the separator.
    g.drawString( text, glyphGutterWidth - digWidth - 4, y );
  }

  @Override
  public String getToolTipText( MouseEvent evt ) {
    if( editorUI == null ) {
      return null;
    }
    // Both outcomes return null, so the gutter shows no tooltip text.
    int offset = lineOffsetAt( evt );
    if( offset == -1 ) {
      return null;
    }
    return null;
  }

  /**
   * Returns the start offset of the line at the mouse position, or -1.
   *
   * @param evt mouse event
   * @return line offset
   */
  private int lineOffsetAt( MouseEvent evt ) {
    int off = -1;
    if( editorUI != null ) {
      try {
        JTextComponent component = (JTextComponent)editorUI.getComponent();

        BaseTextUI btui = (BaseTextUI)component.getUI();
        // x is fixed at 0 so that only the mouse's y selects the line; the model position is then
        // reduced to the start offset of its line.
        Point p = new Point( 0, evt.getY() );
        int pos = btui.viewToModel( component, p );
        off = Utilities.getLineOffset( editorUI.getDocument(), pos );
      } catch( BadLocationException ex ) {
        logger.log( Level.INFO, ex.getMessage(), ex );
        return -1;
      }

    }
    return off;
  }

  @Override
  public JComponent createSideBar( JTextComponent tc ) {
    // Can be called on any instance, including one made by the no-arg constructor. Only a
    // ViewerEditorUI gets this gutter, registered through applyGlyphGutter; any other editor UI
    // gets the superclass's side bar.
    EditorUI eui = Utilities.getEditorUI( tc );

    if( eui == null ) {
      return null;
    }
    if( eui instanceof ViewerEditorUI ) {
      ViewerGlyphGutter gutter = new ViewerGlyphGutter( eui );
      ( (ViewerEditorUI)eui ).applyGlyphGutter( gutter );

      return gutter;
    }
    return super.createSideBar( tc );
  }

  /**
   * Tracks the editor UI and its component.
   */
  final class EditorUIListener implements PropertyChangeListener {

    private ViewerGlyphGutter gutter;

    EditorUIListener() {
      gutter = ViewerGlyphGutter.this;
    }

    @Override
    public final void propertyChange( PropertyChangeEvent evt ) {
      if( evt.getSource() instanceof EditorUI ) {
        // A null or "component" property with a null new value means the component was removed.
        // The listener then detaches from both sources and the settings, and nulls editorUI so
        // every gutter method becomes a no-op.
        if( ( evt.getPropertyName() == null || "component".equals( evt.getPropertyName() ) ) && ( evt.getNewValue() == null ) ) { // component removed
          gutter.editorUI.removePropertyChangeListener( this );
          if( evt.getOldValue() instanceof JTextComponent ) {
            ( (JTextComponent)evt.getOldValue() ).removePropertyChangeListener( this );
          }
          gutter.editorUI = null;
          //unregister listener for options
          ViewerSettings.getDefault().removePreferenceChangeListener( gutter.settingsListener );
        }
      } else if( evt.getSource() instanceof JTextComponent ) {
        // Document, zoom and font changes can alter the sequence length or the font size, so each
        // one reruns the full update, which resizes and repaints.
        if( evt.getPropertyName() == null || "document".equals( evt.getPropertyName() ) ) { // NOI18N
          gutter.update();
        } else if( "text-zoom".equals( evt.getPropertyName() ) ) {
          gutter.update();
        } else if( "font".equals( evt.getPropertyName() ) ) {
          gutter.update();
        }
      }
    }
  }
}
