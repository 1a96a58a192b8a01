/*
 * Makes feature sites in the viewer document act as hyperlinks. The span lookup finds the leaf
 * line at the offset and, when it is a SiteLine, finds the feature site there, asks the site's
 * container for its bindings, and returns the first binding range that holds the offset. That
 * lookup also stores the found site in currentSite, which performClickAction reads later, so a
 * click acts on the site from the most recent span lookup. Clicking a restriction site opens a web
 * search for its enzyme name, and the tooltip shows the feature's short description.
 */
package org.taldavik.modules.seqviewer;

import java.net.URL;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.features.FeatureSiteBindingProvider;
import org.taldavik.modules.seqviewer.features.SiteLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.RestrictionSite;
import org.netbeans.api.editor.EditorRegistry;
import org.netbeans.lib.editor.hyperlink.spi.HyperlinkProviderExt;
import org.netbeans.lib.editor.hyperlink.spi.HyperlinkType;
import org.openide.awt.HtmlBrowser;
import org.valnetra.modules.starview.browser.IUtil;

/**
 * Viewer's Hyperlink Provider
 *
 */
public class ViewerHyperLinkProvider implements HyperlinkProviderExt {

  private static final Logger logger = Logger.getLogger( ViewerHyperLinkProvider.class.getName() );
  /** Feature site found by the last span lookup */
  private FeatureSite currentSite;

  @Override
  public Set<HyperlinkType> getSupportedHyperlinkTypes() {
    return EnumSet.of( HyperlinkType.GO_TO_DECLARATION );
  }

  @Override
  public boolean isHyperlinkPoint( Document document, int offset,
      HyperlinkType type ) {
    // Goes through the same span lookup, so it also updates currentSite.
    int[] span = getHyperlinkSpan( document, offset, type );
    if( span != null ) {
      return true;
    }

    return false;
  }

  @Override
  public int[] getHyperlinkSpan( Document document, int offset,
          HyperlinkType type ) {
    return findFeatureSpan( document, offset );
  }

  private int[] findFeatureSpan( Document document, int offset ) {
    // The document must be a ViewerDocument; the cast fails for any other type.
    ViewerDocument doc = (ViewerDocument)document;
    ViewLine line = doc.getCachedLeafLine( 0, offset );

    //check char
    char chars[];

    try {
      // A single character is read at the offset; a bad offset yields no span.
      chars = doc.getChars( offset, 1 );
    } catch( BadLocationException ex ) {
      logger.log( Level.INFO, ex.getMessage(), ex );
      return null;
    }

    // Whitespace and line breaks are never links, and for them currentSite is left as it was.
    if( chars != null && ( !Character.isWhitespace( chars[0] ) && chars[0] != '\n' && chars[0] != '\r' ) ) {

      if( line instanceof SiteLine ) {
        SiteLine siteLine = (SiteLine)line;
        currentSite = siteLine.getFeatureSiteAtOffset( offset );
        if( currentSite != null ) {
          LineContainer lc = currentSite.getContainer();
          if( lc instanceof FeatureSiteBindingProvider ) {
            FeatureSiteBindingProvider bp = (FeatureSiteBindingProvider)lc;
            // Bindings are tried in list order, and the first whose range holds the offset wins.
            List<FeatureBinding> binds = bp.getFeatureSiteBinding( currentSite );
            for( Iterator<FeatureBinding> it = binds.iterator(); it.hasNext(); ) {
              FeatureBinding bind = it.next();
              //return binding ranges
              int start = bind.getStartOffset();
              int end = bind.getEndOffset();

              //check deactive
              int deactive_end = line.getStartOffset() + line.width();
              if( deactive_end < end ) {
                end = deactive_end;
              }

              // Both ends are inclusive.
              if( offset >= start && offset <= end ) {
                //check offset
                return new int[]{start, end};
              }
            }
          }
        }
      }

      // Cleared when no binding matches, so a later click does not act on an earlier site.
      currentSite = null;
      return null;
    }

    return null;
  }

  @Override
  public void performClickAction( Document document, int offset,
      HyperlinkType type ) {
    switch( type ) {
    case GO_TO_DECLARATION:
      // Only restriction sites respond; a click on any other feature site does nothing.
      if( currentSite != null && currentSite instanceof RestrictionSite ) {
        RestrictionSite site = (RestrictionSite)currentSite;
        final String enzymeName = site.getEnzyme().getName();
        Runnable r = new Runnable() {

          @Override
          public final void run() {
            final String url = "https://www.google.com/?#q=restriction+enzyme+" + enzymeName;
            // The search URL is built and shown later on the event dispatch thread; nothing is
            // shown if it cannot be turned into a URL.
            URL finalUrl = IUtil.getURLFromString( url );
            if( finalUrl != null ) {
              HtmlBrowser.URLDisplayer
                  .getDefault()
                  .showURL( finalUrl );
            }
          }
        };
        SwingUtilities.invokeLater(r);
      }
      break;
    case ALT_HYPERLINK: {
      JTextComponent active = EditorRegistry.focusedComponent();

      // The caret moves only when the focused editor shows this same document.
      if( active != null && active.getDocument() == document ) {
        active.setCaretPosition( offset );
      }
    }
    break;
    }
  }

  @Override
  public String getTooltipText( Document document, int offset,
      HyperlinkType type ) {
    if( document instanceof ViewerDocument ) {
      ViewerDocument doc = (ViewerDocument)document;
      // Does its own site lookup and leaves currentSite unchanged; an empty string means no
      // tooltip.
      ViewLine line = doc.getCachedLeafLine( 0, offset );
      //check char
      char chars[];

      try {
        chars = doc.getChars( offset, 1 );
      } catch( BadLocationException ex ) {
        logger.log( Level.INFO, ex.getMessage(), ex );
        return "";
      }

      if( chars != null && ( !Character.isWhitespace( chars[0] ) && chars[0] != '\n' && chars[0] != '\r' ) ) {

        //check features
        if( line instanceof SiteLine ) {
          SiteLine siteLine = (SiteLine)line;
          FeatureSite site = siteLine.getFeatureSiteAtOffset( offset );

          if( site != null ) {
            return FeatureUtilities.getShortDescription( site.getFeature() );
          }
        }
      }

    }
    return "";
  }
}
