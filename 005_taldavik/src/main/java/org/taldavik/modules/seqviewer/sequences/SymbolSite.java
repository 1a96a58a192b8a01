/*
 * Builds, once per instance, a line of font glyphs with one character per base, from the feature's
 * lowest to its highest coordinate. The feature type picks the drawing: large or small arrows,
 * exon and intron boxes, RNA marks, repeated single marks, or boxes carrying the display name.
 * Most builders fill the span with a background character, paint each block of the location, then
 * set a strand-dependent end glyph. When the drawing comes out empty, the type's key name is
 * shown, unless the feature carries a "label" note. isSymbolTitleDrawn is public, so LabelSite
 * applies the same room test.
 */
package org.taldavik.modules.seqviewer.sequences;

import java.awt.Color;
import java.util.Iterator;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqcore.sequences.ColorNames;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqviewer.BioFont;
import org.taldavik.modules.seqviewer.options.ViewerSettings;

public class SymbolSite extends FeatureSite
{
  /**
   * Cached result of getRepresentation; null until the first call, then reused even when empty.
   */
  private String symbol;
  /**
   * Read from the default viewer settings when the object is built; drawBoxedTitle uses it to
   * space repeated titles along long blocks.
   */
  private final int lineWidth = ViewerSettings.
          getDefault().getLineWidth();

  public SymbolSite(LineContainer container, RichFeature feature)
  {
    super(container, feature);
  }

  @Override
  public String getRepresentation()
  {
    if (symbol == null)
    {
      symbol = "";
      RichFeature feature = getFeature();
      final String type = feature.getType();
      RichLocation location = RichLocation.Tools.enrich(feature.getLocation());
      
      // features drawn with a white foreground only get the key label
      int colorIndex = ColorUtilities.getSymbolColor(feature);
      if (ColorUtilities.isValidColor(colorIndex) &&
           ColorNames.getForegroundColorValue(colorIndex).getRGB() == Color.WHITE.getRGB())
      {
        // With a "label" note the cached result stays empty, so neither glyphs nor the key name
        // are produced here.
        if (FeatureUtil.getNote(feature, "label") != null)
        {
          return symbol; // empty string!
        }
        symbol = buildKeyLabel(type, feature, location);
        return symbol;
      }

      // The first group returns an empty string at once, which also bypasses the key-name fallback
      // at the end; the types under default leave symbol empty and do reach that fallback.
      switch (type)
      {
        case "source":
        case "CDS":
        case "operon":
        case "prim_transcript":
          return symbol;
        case "C_region":
        case "D_segment":
        case "J_segment":
        case "N_region":
        case "V_region":
        case "gene":
        case "V_segment":
        case "D-loop":
        case "S_region":
          symbol = buildLargeArrow(feature, location);
          break;
        case "primer_bind":
          symbol = buildSmallArrow(feature, location);
          break;
        case "exon":
          symbol = buildMediumBox(feature, location);
          break;
        case "intron":
          symbol = buildIntronBox(feature, location);
          break;
        case "misc_RNA":
        case "mRNA":
        case "ncRNA":
        case "rRNA":
        case "tRNA":
        case "precursor_RNA":
        case "tmRNA":
          symbol = buildRnaSymbol(feature, location);
          break;
        case "misc_difference":
          // A limit of 0 selects repeatSymbol's default of 20 bases; repeat regions pass
          // Integer.MAX_VALUE, so only a split location suppresses them.
          symbol = repeatSymbol(BioFont.MISC_DIFFERENCE, feature, location, 0);
          break;
        case "repeat_region":
          symbol = repeatSymbol(BioFont.REPEAT_REGION, feature, location, Integer.MAX_VALUE);
          break;
        case "misc_recomb":
          symbol = repeatSymbol(BioFont.MISC_RECOMB, feature, location, 0);
          break;
        case "modified_base":
          symbol = repeatSymbol(BioFont.MODIFIED_BASE, feature, location, 0);
          break;
        case "gap":
        case "conflict":
        case "unsure":
        case "variation":
          symbol = repeatSymbol(BioFont.VARIATION, feature, location, 0);
          break;
        case "attenuator":
        case "CAAT_signal":
        case "enhancer":
        case "GC_signal":
        case "LTR":
        case "mobile_element":
        case "polyA_signal":
        case "polyA_site":
        case "3'UTR":
        case "5'UTR":
        case "-10_signal":
        case "-35_signal":
        case "promoter":
        case "RBS":
        case "rep_origin":
        case "TATA_signal":
        case "oriT":
        case "misc_signal":
        case "terminator":
        case "sig_peptide":
        case "mat_peptide":
        case "transit_peptide":
          symbol = buildBoxedTitle(feature, location, FeatureUtilities.getDisplayName(feature));
          break;
        case "protein_bind":
        case "misc_binding":
        case "misc_structure":
        case "stem_loop":
        {
          // The rounded box is empty for split or too short features; the boxed title then still
          // draws the name on any single block with room.
          String displayName = FeatureUtilities.getDisplayName(feature);
          symbol = buildRoundedBox(feature, location, displayName);
          if (symbol.isEmpty())
          {
            symbol = buildBoxedTitle(feature, location, displayName);
          }
          break;
        }
        case "iDNA":
        case "STS":
        case "misc_feature":
        case "old_sequence":
        default:
          break;
      }

      // A feature with a "label" note keeps the empty string; any other gets the key name.
      if (symbol == null || symbol.isEmpty())
      {
        symbol = FeatureUtil.getNote(feature, "label") != null ? symbol : buildKeyLabel(type, feature, location);
      }
    }

    return symbol;
  }
  
  /**
   * Exon and intron get a strand arrow glyph appended and keep the normal font; other types are
   * trimmed and converted to the alternate font.
   */
  private static String buildKeyLabel(final String type, RichFeature feature, RichLocation location)
  {
    String keyTitle = FeatureUtilities.getFeatureKeyBundle(feature.getTypeTerm().getName());

    if (type.equals("exon") || type.equals("intron"))
    {
      if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
      {
        keyTitle += BioFont.KEY_RIGHT_ARROW;
      }
      else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
      {
        keyTitle += BioFont.KEY_LEFT_ARROW;
      }
    }
    else 
    {
      // For type names beginning with "misc_", everything up to and including the first space of
      // the key title is dropped, so "a b c" becomes "b c"; a title without a space is kept whole.
      int pos = feature.getTypeTerm().getName().indexOf("misc_");
      if (pos == 0)
      {
        int offset = keyTitle.indexOf(" ");
        if (offset >= 0)
        {
          keyTitle = keyTitle.substring(offset + 1);
        }
      }
      keyTitle = keyTitle.trim();
      keyTitle = BioFont.getAlternateFont(keyTitle);
    }
    return keyTitle;
  }

  /**
   * Indexes are coordinates minus the lowest coordinate. Blocks are painted with the arrow body
   * and gaps stay spaces, e.g. blocks 10..11 and 13..14 give body, body, space, body, body; then
   * the cell at the end offset gets a right or left head by strand.
   */
  private static String buildLargeArrow(RichFeature feature, RichLocation location)
  {
    final int start = feature.getLocation().getMin();
    final int length = feature.getLocation().getMax() - start + 1;

    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i++ < length; sb.append(' '));

    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();

      for (int i = part.getMin() - start; i < part.getMax() - start + 1; ++i)
      {
        sb.setCharAt(i, BioFont.LARGE_ARROW_BASE3);
      }
    }

    final int end = FeatureUtil.getFeatureLocationEnd(feature);
    if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
    {
      sb.setCharAt(end - start, BioFont.LARGE_ARROW_RIGHT3);
    }
    else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
    {
      sb.setCharAt(end - start, BioFont.LARGE_ARROW_LEFT3);
    }

    return sb.toString();
  }
  
  /**
   * Same layout as buildLargeArrow with the small glyphs; the head is skipped when the end offset
   * is negative.
   */
  private static String buildSmallArrow(RichFeature feature, RichLocation location)
  {
    final int start = feature.getLocation().getMin();
    final int length = feature.getLocation().getMax() - start + 1;

    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i++ < length; sb.append(' '));

    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();

      for (int i = part.getMin() - start; i < part.getMax() - start + 1; ++i)
      {
        sb.setCharAt(i, BioFont.SMALL_ARROW_BASE2);
      }
    }

    final int end = FeatureUtil.getFeatureLocationEnd(feature);
    int pos = end - start;
    if (pos >= 0)
    {
      if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
      {
        sb.setCharAt(pos, BioFont.SMALL_ARROW_RIGHT2);
      }
      else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
      {
        sb.setCharAt(pos, BioFont.SMALL_ARROW_LEFT2);
      }
    }

    return sb.toString();
  }
  
  /**
   * True when at least one block is at least four bases longer than the name, e.g. a
   * three-character name needs a seven-base block; blocks are tested one at a time, so short
   * blocks never add up.
   */
  public static boolean isSymbolTitleDrawn(RichFeature feature, String name)
  {
    final int nameLength = name.length();

    boolean drawLabel = false;

    RichLocation location = RichLocation.Tools.enrich(feature.getLocation());
    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();
      final int partStart = part.getMin();
      final int partLength = part.getMax() - partStart + 1;

      if (partLength >= nameLength + 4)
      {
        drawLabel = true;
        break;
      }
    }

    return drawLabel;
  }

  /**
   * Returns empty when no block can hold the name. Otherwise the span starts as box filler, which
   * the gaps between blocks keep; blocks get the arrow-base glyph, the end a strand arrow and the
   * start a matching cap, and the boxed-font name is drawn into each block.
   */
  private String buildBoxedTitle(RichFeature feature, RichLocation location, String name)
  {
    if (!isSymbolTitleDrawn(feature, name))
    {
      return "";
    }
    
    final int start = feature.getLocation().getMin();
    final int end = feature.getLocation().getMax();
    final int length = end - start + 1;
    
    final int nameLength = name.length();

    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i++ < length; sb.append(BioFont.LARGE_BOX_MIDDLE));

    final int arrowStart = FeatureUtil.getFeatureLocationStart(feature);
    final int arrowEnd = FeatureUtil.getFeatureLocationEnd(feature);

    if (location.getStrand() == RichLocation.Strand.NEGATIVE_STRAND)
    {
      for (int i = arrowStart; i < arrowEnd; ++i)
      {
        sb.setCharAt(i, ' ');
      }
    }
    else
    {
      for (int i = arrowEnd; i < arrowStart; ++i)
      {
        sb.setCharAt(i, ' ');
      }
    }

    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();
      final int partStart = part.getMin() - start;
      final int partEnd = part.getMax() - start + 1;

      for (int i = partStart; i < partEnd; ++i)
      {
        sb.setCharAt(i, BioFont.LARGE_BOX_ARROW_BASE);
      }
    }
    
    if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
    {
      sb.setCharAt(arrowEnd - start, BioFont.LARGE_BOX_ARROW_RIGHT);
      sb.setCharAt(arrowStart - start, BioFont.LARGE_BOX_START_LEFT);
    }
    else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
    {
      sb.setCharAt(arrowEnd - start, BioFont.LARGE_BOX_ARROW_LEFT);
      sb.setCharAt(arrowStart - start, BioFont.LARGE_BOX_START_RIGHT);
    }
    
    final String title = BioFont.getBoxedFont(name);

    // Runs after the arrows are set, so titles are written over the body; each call gets the
    // block's offset within the span.
    iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();
      final int partStart = part.getMin();

      drawBoxedTitle(sb, part, title, partStart - start);
    }

    return sb.toString();
  }

  // boxed title with rounded ends, only for contiguous features long enough for the name
  private String buildRoundedBox(RichFeature feature, RichLocation location, String name)
  {
    if (!location.isContiguous())
    {
      return "";
    }
    // Needs four cells beyond the name, the same test isSymbolTitleDrawn applies to the single
    // block of a contiguous location.
    if (feature.getLocation().getMax() - feature.getLocation().getMin() + 1 < name.length() + 4)
    {
      return "";
    }

    String title = buildBoxedTitle(feature, location, name);
    if (title != null && !title.isEmpty())
    {
      StringBuilder sb = new StringBuilder(title);
      final int start = feature.getLocation().getMin();
      final int end = feature.getLocation().getMax();
      // Overwrites the strand arrow and start cap set by buildBoxedTitle with rounded ends.
      sb.setCharAt(0, BioFont.LARGE_BOX_ROUND_START);
      sb.setCharAt(end - start, BioFont.LARGE_BOX_ROUND_END);
      title = sb.toString();
    }
    return title;
  }

  /**
   * Blocks longer than lineWidth get titles at offset 3 and then every 2 * lineWidth cells while
   * the title and two caps fit; e.g. lineWidth 60, a 200-base block and a 5-character title give
   * titles at 3 and 123. Shorter blocks get one centred title: 11 bases and 3 characters give pos
   * 4 - 1 = 3, so caps at 3 and 7 and the text at 4 to 6.
   */
  private void drawBoxedTitle(StringBuilder sb, RichLocation part, String text, int start)
  {
    final int partStart = part.getMin();
    final int partEnd = part.getMax();
    final int partLength = partEnd - partStart + 1;
    final int labelLength = text.length();

    if (partLength > lineWidth)
    {
      int pos = 3;
      drawRoundedLabel(sb, start + pos, text);
      pos += lineWidth * 2;
      while (pos + labelLength + 2 < partLength)
      {
        drawRoundedLabel(sb, start + pos, text);
        pos += lineWidth * 2;
      }
    }
    else
    {
      int pos = (partLength - labelLength) / 2;
      pos -= 1;

      drawRoundedLabel(sb, start + pos, text);
    }
  }

  /**
   * Writes a left cap at pos, the text after it and a right cap right after the text; nothing is
   * drawn when pos is negative or the right cap would fall past the buffer, so a title is drawn
   * whole or not at all.
   */
  private static void drawRoundedLabel(StringBuilder sb, int pos, String text)
  {
    if (pos < 0 || pos + text.length() + 1 >= sb.length())
    {
      return;
    }

    sb.setCharAt(pos++, BioFont.LARGE_BOX_ROUND2_LEFT);
    int length = Math.min(sb.length() - pos, text.length());
    for (int i = 0; i < length; ++i)
    {
      sb.setCharAt(pos + i, text.charAt(i));
    }
    sb.setCharAt(pos + text.length(), BioFont.LARGE_BOX_ROUND2_RIGHT);
  }

  /**
   * Blocks get the plain medium box, gaps stay spaces, and no strand mark is added.
   */
  private static String buildMediumBox(RichFeature feature, RichLocation location)
  {
    final int start = feature.getLocation().getMin();
    final int length = feature.getLocation().getMax() - start + 1;

    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i++ < length; sb.append(' '));

    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();

      for (int i = part.getMin() - start; i < part.getMax() - start + 1; ++i)
      {
        sb.setCharAt(i, BioFont.MEDIUM_BOX_PLAIN);
      }
    }

    return sb.toString();
  }

  /**
   * Each block becomes clear box cells with a left cap on its first cell and a right cap on its
   * last; a one-base block shows only the right cap, since that is written last.
   */
  private static String buildIntronBox(RichFeature feature, RichLocation location)
  {
    final int start = feature.getLocation().getMin();
    final int length = feature.getLocation().getMax() - start + 1;

    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i++ < length; sb.append(' '));

    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();

      for (int i = part.getMin() - start; i < part.getMax() - start + 1; ++i)
      {
        sb.setCharAt(i, BioFont.MEDIUM_BOX_CLEAR);
      }

      sb.setCharAt(part.getMin() - start, BioFont.MEDIUM_BOX_LEFT);
      sb.setCharAt(part.getMax() - start, BioFont.MEDIUM_BOX_RIGHT);
    }

    return sb.toString();
  }
    
  /**
   * Same layout as buildSmallArrow with RNA glyphs, the head set only when the end offset is not
   * negative.
   */
  private static String buildRnaSymbol(RichFeature feature, RichLocation location)
  {
    final int start = feature.getLocation().getMin();
    final int length = feature.getLocation().getMax() - start + 1;

    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i++ < length; sb.append(' '));

    Iterator iterator = location.blockIterator();
    while (iterator.hasNext())
    {
      RichLocation part = (RichLocation) iterator.next();

      for (int i = part.getMin() - start; i < part.getMax() - start + 1; ++i)
      {
        sb.setCharAt(i, BioFont.RNA_BASE);
      }
    }

    final int end = FeatureUtil.getFeatureLocationEnd(feature);
    int pos = end - start;
    if (pos >= 0)
    {
      if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
      {
        sb.setCharAt(pos, BioFont.RNA_RIGHT);
      }
      else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
      {
        sb.setCharAt(pos, BioFont.RNA_LEFT);
      }
    }

    return sb.toString();
  }
  
  /**
   * Repeats the mark once per base for a contiguous feature no longer than maxLength, where 0
   * means 20; e.g. a 25-base variation gives an empty string, which sends getRepresentation to its
   * key-name fallback.
   */
  private static String repeatSymbol(char symbol, RichFeature feature, RichLocation location, int maxLength)
  {
    if (maxLength == 0)
    {
      maxLength = 20;
    }

    String text = "";

    final int start = feature.getLocation().getMin();
    final int length = feature.getLocation().getMax() - start + 1;

    if (location.isContiguous() && length <= maxLength)
    {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i++ < length; sb.append(symbol));
      text = sb.toString();
    }

    return text;
  }  
}
