package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.SequenceTipLocationProvider;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.FeatureSiteHolder;

/**
 * Prepare a multiline view of restriction site symbols.  Overlapping
 * symbols are placed on separate lines to allow easier reading.
 */
public class SymbolLine extends BasicViewLine 
    implements SequenceTipLocationProvider, FeatureSiteHolder
{
   private List<FeatureSite> sites;
   
   private static StringBuffer createBlankBuffer(int len) {
      StringBuffer buf;
      char[] carray = new char[len];
      // Returns a buffer filled with len spaces, one per display column.
      for (int i = 0; i < len; ) {
         carray[i++] = ' ';
      }
      buf = new StringBuffer();
      buf.append(carray);
      return buf;
   }
   
   public SymbolLine(ViewLine parent, LineContainer cont,
         int startsAt)
   {
      super("SymbolView", parent, cont, false);
      setPosition(startsAt);
   }
   
   @Override
   public void setSites(List<FeatureSite> sites) {
      // Stores a copy of the list, so later changes to the caller's list do not affect getSites.
      this.sites = new ArrayList<FeatureSite>(sites);
      
      int wid = width();
      
      // Set the off-screen text so that we can use these width lines
      // to set and track the symbols of multiple overlapping sites.
      //
      int start = getSequenceStart();
      // y is the stagger level now being filled, starting at 1. row numbers only the non-blank
      // symbol lines that are created.
      int y = 1;
      int row = 1;
      List<FeatureSite> todo = new ArrayList<FeatureSite>(sites);
      // Each pass builds one text row from the sites still waiting. Sites that overlap an already
      // placed symbol wait for a later pass.
      for (; !todo.isEmpty(); y++) {
         // populate line, staggering multiple symbols.
         StringBuffer buf = createBlankBuffer(wid);
         Iterator<FeatureSite> i = todo.iterator();
         int ys = 0;
         List<FeatureSite> placedItems = new ArrayList<FeatureSite>();
         for (; i.hasNext(); ) {
            FeatureSite site = i.next();
            int nextStart = site.getPosition() - start;
            String str = site.getRepresentation();
            // A site that started on an earlier line is only handled while nothing has yet been
            // placed on this row. Its visible tail is put at column 0.
            if (nextStart < 0 && ys == 0) {
               // Site symbols are always placed at a position that is
               // left-justified.  Need to make sure that partial sites
               // are placed at the beginning.
               // Placement is processed L-> R.  Once we hit one
               // left side partial site, the rest are placed incrementally
               // at this level.
               int level = site.getLevel();
               assert LineUtilities.catchAssert(level >= y);
               // A split site given a level on the previous line waits until that same level is
               // reached, so its two halves line up.
               if (level != 0 && level != y) {
                  continue;
               }
               // Probably symbol name is smaller than the site name w/ the 
               // start of the word in the wrong sequence #0 place.  
               // Tale off beginning...
               buf.insert(0, str.substring(-nextStart, 
                     str.length()));
               // prepare for the next guy.
               ys = nextStart + str.length() + 1;
               i.remove();
               placedItems.add(site);
               continue;
            }
            // Skips sites that would touch the previous symbol; one blank column is always kept
            // between symbols.
            if (nextStart < ys) {
               continue;
            }
            if (nextStart + str.length() < wid) {
               buf.insert(nextStart, str);
               // prepare for the next guy.
               ys = nextStart + str.length() + 1;
               i.remove();
               placedItems.add(site);
            } else {
               // We saved a symbol that falls ove the line boundary
               // For next line, add a left justified symbol.
               // Note that this was saved, once found, for the next line.

               // This guy at least is starting this line.  Calc how much
               // would fall off edge.
               buf.insert(nextStart, str.substring(0, wid - nextStart));
               // mark the level, never going to the sequence
               site.setLevel(y);
               i.remove();
               placedItems.add(site);
               break;
            }
         }
         // If line is composed of blanks, i.e. we could not place any 
         // symbols, we are probably done.
         boolean lineEmpty = true;
         for (int x = 0; x < wid; x++) {
            if (buf.charAt(x) != ' ') {
               lineEmpty = false;
               break;
            }
         }
         if (!lineEmpty) {
            ViewLine symbolLine =
                  new SymbolSiteLine(this, 
                  getContainer(), -2000 + -1 * row++, placedItems);
            // For a row of symbols with a negative coordinate,
            // add the row BEFORE the main line
            symbolLine.setViewText(buf.substring(0, wid));
            this.insertLine(symbolLine, true);
         }
      }
   }
   
   @Override
   public List<FeatureSite> getSites() {
      return sites;
   }
   
   @Override
   public FeatureSite getFeatureSiteAtOffset(int offset) {
      int start = getStartOffset();
      int loc = getSequenceStart();
      for (FeatureSite site : sites) {
         int thisStart;
         int thisEnd = (thisStart = (start + site.getPosition() - loc)) 
               + site.getRepresentation().length();
         if (offset >= thisStart && offset < thisEnd) {
            return site;
         }
      }
      return null;
   }

   @Override
   public RichLocation getTipLocation(int offset) {
      FeatureSite fs;
      if ((fs = getFeatureSiteAtOffset(offset)) != null) {
         return (RichLocation) fs.getFeature().getLocation();
      }
      return null;
   }
}
