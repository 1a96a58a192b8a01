/*
 * Computes, once per instance, the label text shown for a feature. The text comes from the
 * feature's "label" note. A note wrapped in '-' becomes a bar with end arrows, and one wrapped in
 * '_' becomes an underscore run, each with the inner text centred. Without a note, the feature
 * type's key name is used. SymbolSite.isSymbolTitleDrawn decides when boxed feature types leave
 * this label empty.
 */
package org.taldavik.modules.seqviewer.sequences;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.biojavax.Note;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqviewer.BioFont;

public class LabelSite extends FeatureSite
{
  /**
   * Cached result of getRepresentation; null until the first call and never recomputed after it,
   * so later changes to the feature's notes are not picked up.
   */
  private String label;

  public LabelSite(LineContainer container, RichFeature feature)
  {
    super(container, feature);
  }

  /**
   * Blanks the cells just before and just after the inner text, then copies the text without its
   * first and last delimiter characters from pos on; the trailing blank uses the label field,
   * which holds the same string as text when called from getRepresentation.
   */
  private void writeLabelText(StringBuilder sb, String text, int pos)
  {
    sb.setCharAt(pos - 1, ' ');
    sb.setCharAt(pos + label.length() - 2, ' ');
    for (int i = 0; i < text.length() - 2; ++i)
    {
      sb.setCharAt(pos + i, text.charAt(i + 1));
    }
  }

  @Override
  public String getRepresentation()
  {
    if (label == null)
    {
      label = "";
      RichFeature richFeature = getFeature();

      Note note = FeatureUtil.getNote(richFeature, "label");
      if (note != null)
      {
        label = note.getValue();
      }

      if (!label.isEmpty())
      {
        String blackText = label;
        RichLocation location = RichLocation.Tools.enrich(richFeature.getLocation());

        String text = blackText;
        // A decorated label needs a contiguous location and at least one character between its two
        // delimiters.
        if (!location.isContiguous() || text.length() < 3)
        {
          text = "";
        }
        else
        {
          int featureLength = location.getMax() - location.getMin() + 1;
          int labelLength = text.length() + 2;
          if (labelLength > featureLength)
          {
            text = "";
          }
          else if (text.charAt(0) == '-' && text.charAt(text.length() - 1) == '-')
          {
            StringBuilder sb = new StringBuilder(featureLength);
            for (int i = 0; i++ < featureLength; sb.append('-'));
            sb.setCharAt(0, '<');
            sb.setCharAt(featureLength - 1, '>');

            // Centres the inner text, moving it one cell right when enough room remains; e.g.
            // "-abc-" on an 11-base feature: pos is 5 - 1 = 4, and 11 - 5 = 6 exceeds 4, so pos
            // becomes 5, giving "<--- abc -->".
            int pos = featureLength / 2 - (text.length() - 2) / 2;
            if (featureLength - text.length() > pos)
            {
              pos++;
            }
            writeLabelText(sb, text, pos);
            text = sb.toString();
          }
          else if (text.charAt(0) == '_' && text.charAt(text.length() - 1) == '_')
          {
            StringBuilder sb = new StringBuilder(featureLength);
            for (int i = 0; i++ < featureLength; sb.append(BioFont.LARGE_UNDERSCORE));

            int pos = featureLength / 2 - (text.length()) / 2;
            writeLabelText(sb, text, pos);
            text = sb.toString();
          }
          else
          {
            text = "";
          }
        }

        // A decorated result replaces the note text; an undecorated note keeps its raw text unless
        // the next branch empties it.
        if (!text.isEmpty())
        {
          label = text;
        }
        else if (SymbolSite.isSymbolTitleDrawn(richFeature, label))
        {
          // These are the types SymbolSite draws as boxed or rounded titles; when a block can hold
          // the label, the result is cached empty and this early return also skips the alternate
          // font step.
          switch (richFeature.getType())
          {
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
            case "protein_bind":
            case "misc_binding":
            case "misc_structure":
            case "stem_loop":
            {
              label = "";
              return label;
            }
            default:
              break;
          }
        }
      }

      // Reached with no note or an empty note value; the type's key name is used instead.
      if (label.isEmpty())
      {
        label = richFeature.getTypeTerm().getName();
        label = FeatureUtilities.getFeatureKeyBundle(label);
      }

      label = BioFont.getAlternateFont(label);
    }

    return label;
  }
}
