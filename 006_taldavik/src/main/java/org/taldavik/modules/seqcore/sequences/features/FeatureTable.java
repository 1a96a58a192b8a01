/*
 * Holds the string names used for sequence features: feature keys, qualifier names, and a few
 * attribute names such as location, strand and type that belong to neither group. Everything is
 * static and the class cannot be instantiated. getFeatureKeys and getFeatureQualifiers build a new
 * list on each call from these constants. The is...Key methods sort a key into signal, RNA or
 * miscellaneous groups by exact, case-sensitive string matching, and getKey reads the key of a
 * feature so it can be passed to those tests. isFeaturetablecomponentsCharacter is a per-character
 * test that every key constant here passes, including those that start with a digit or a sign.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.List;

import org.biojavax.bio.seq.RichFeature;

/** Helper table listing feature keys and qualifier types.
 */
public class FeatureTable {
  /**
   * A private constructor stops instantiation, since the class only carries static constants and
   * helpers.
   */
  private FeatureTable() { }
  
  /**
   * These five attribute names are not feature keys or qualifiers, and neither getFeatureKeys nor
   * getFeatureQualifiers includes them, so a membership test against those lists will not find
   * them.
   */
  public static final String LOCATION = "location";
  public static final String STRAND = "strand";
  public static final String START = "start";
  public static final String END = "end";
  public static final String LENGTH = "length";

  /**
   * TYPE and CROSSREF are also left out of both lists built below.
   */
  public static final String TYPE = "type";
  public static final String CROSSREF = "crossref";

  // Feature keys
  public static final String KEY_C_REGION = "C_region";
  /**
   * KEY_C_REGION and these five segment and region keys are declared first but are appended last
   * by getFeatureKeys, after the keys that start with digits or signs.
   */
  public static final String KEY_D_SEGMENT = "D_segment";
  public static final String KEY_J_SEGMENT = "J_segment";
  public static final String KEY_N_REGION = "N_region";
  public static final String KEY_V_REGION = "V_region";
  public static final String KEY_V_SEGMENT = "V_segment";
  /**
   * From here to KEY_VARIATION the keys run alphabetically, ignoring case, and getFeatureKeys adds
   * them in this same order.
   */
  public static final String KEY_ATTENUATOR = "attenuator";
  public static final String KEY_CAAT_SIGNAL = "CAAT_signal";
  /**
   * The value is upper case, and all matching in this class uses String.equals, so a lower-case
   * "cds" matches neither this constant nor any classification method.
   */
  public static final String KEY_CDS = "CDS";
  public static final String KEY_CONFLICT = "conflict";
  /**
   * The hyphen in "D-loop" is one of the extra characters that isFeaturetablecomponentsCharacter
   * accepts, so the key passes that per-character test.
   */
  public static final String KEY_D_LOOP = "D-loop";
  public static final String KEY_ENHANCER = "enhancer";
  public static final String KEY_EXON = "exon";
  public static final String KEY_GAP = "gap";
  public static final String KEY_GC_SIGNAL = "GC_signal";
  public static final String KEY_GENE = "gene";
  public static final String KEY_IDNA = "iDNA";
  public static final String KEY_INTRON = "intron";
  public static final String KEY_LTR = "LTR";
  public static final String KEY_MAT_PEPTIDE = "mat_peptide";
  /**
   * Of the seven misc_ keys that isMiscellaneousKey accepts, only KEY_MISC_RNA is also accepted by
   * another group test (isRNAKey). KEY_MISC_SIGNAL is not treated as a signal key.
   */
  public static final String KEY_MISC_BINDING = "misc_binding";
  public static final String KEY_MISC_DIFFERENCE = "misc_difference";
  public static final String KEY_MISC_FEATURE = "misc_feature";
  public static final String KEY_MISC_RECOMB = "misc_recomb";
  /**
   * KEY_MISC_RNA is the only key for which both isRNAKey and isMiscellaneousKey return true, so
   * code that branches on these tests must choose which one to check first.
   */
  public static final String KEY_MISC_RNA = "misc_RNA";
  public static final String KEY_MISC_SIGNAL = "misc_signal";
  public static final String KEY_MISC_STRUCTURE = "misc_structure";
  public static final String KEY_MOBILE_ELEMENT = "mobile_element";
  public static final String KEY_MODIFIED_BASE = "modified_base";
  public static final String KEY_MRNA = "mRNA";
  public static final String KEY_NCRNA = "ncRNA";
  public static final String KEY_OLD_SEQUENCE = "old_sequence";
  public static final String KEY_OPERON = "operon";
  public static final String KEY_ORIT = "oriT";
  public static final String KEY_POLYA_SIGNAL = "polyA_signal";
  /**
   * polyA_site is not in the isSignalKey set, although polyA_signal is.
   */
  public static final String KEY_POLYA_SITE = "polyA_site";
  public static final String KEY_PRECURSOR_RNA = "precursor_RNA";
  public static final String KEY_PRIM_TRANSCRIPT = "prim_transcript";
  public static final String KEY_PRIMER_BIND = "primer_bind";
  public static final String KEY_PROMOTER = "promoter";
  public static final String KEY_PROTEIN_BIND = "protein_bind";
  public static final String KEY_RBS = "RBS";
  public static final String KEY_REPEAT_REGION = "repeat_region";
  /**
   * rep_origin is counted as a signal key by isSignalKey, even though its name contains no
   * "signal".
   */
  public static final String KEY_REP_ORIGIN = "rep_origin";
  public static final String KEY_RRNA = "rRNA";
  public static final String KEY_S_REGION = "S_region";
  public static final String KEY_SIG_PEPTIDE = "sig_peptide";
  public static final String KEY_SOURCE = "source";
  public static final String KEY_STEM_LOOP = "stem_loop";
  public static final String KEY_STS = "STS";
  public static final String KEY_TATA_SIGNAL = "TATA_signal";
  public static final String KEY_TERMINATOR = "terminator";
  public static final String KEY_TMRNA = "tmRNA";
  public static final String KEY_TRANSIT_PEPTIDE = "transit_peptide";
  public static final String KEY_TRNA = "tRNA";
  public static final String KEY_UNSURE = "unsure";
  public static final String KEY_VARIATION = "variation";
  // Keys starting with digits or signs
  public static final String KEY_3pUTR = "3'UTR";
  public static final String KEY_5pUTR = "5'UTR";
  public static final String KEY_n10_SIGNAL = "-10_signal";
  public static final String KEY_n35_SIGNAL = "-35_signal";
  
  // Qualifiers
  public static final String QUALIFIER_ALLELE = "allele";
  /**
   * Qualifier constants are declared in roughly alphabetical order, and getFeatureQualifiers adds
   * them in the same order.
   */
  public static final String QUALIFIER_ANTICODON = "anticodon";
  public static final String QUALIFIER_ARTIFICIAL_LOCATION = "artificial_location";
  public static final String QUALIFIER_BIO_MATERIAL = "bio_material";
  public static final String QUALIFIER_BOUND_MOIETY = "bound_moiety";
  public static final String QUALIFIER_CELL_LINE = "cell_line";
  public static final String QUALIFIER_CELL_TYPE = "cell_type";
  public static final String QUALIFIER_CHROMOSOME = "chromosome";
  public static final String QUALIFIER_CITATION = "citation";
  public static final String QUALIFIER_CLONE = "clone";
  public static final String QUALIFIER_CLONE_LIB = "clone_lib";
  public static final String QUALIFIER_CODON = "codon";
  public static final String QUALIFIER_CODON_START = "codon_start";
  public static final String QUALIFIER_COLLECTED_BY = "collected_by";
  public static final String QUALIFIER_COLLECTION_DATE = "collection_date";
  public static final String QUALIFIER_COMPARE = "compare";
  public static final String QUALIFIER_COUNTRY = "country";
  public static final String QUALIFIER_CULTIVAR = "cultivar";
  public static final String QUALIFIER_CULTURE_COLLECTION = "culture_collection";
  public static final String QUALIFIER_DB_XREF = "db_xref";
  public static final String QUALIFIER_DEV_STAGE = "dev_stage";
  public static final String QUALIFIER_DIRECTION = "direction";
  public static final String QUALIFIER_EC_NUMBER = "EC_number";
  public static final String QUALIFIER_ECOTYPE = "ecotype";
  public static final String QUALIFIER_ENVIRONMENTAL_SAMPLE = "environmental_sample";
  public static final String QUALIFIER_ESTIMATED_LENGTH = "estimated_length";
  public static final String QUALIFIER_EXPERIMENT = "experiment";
  public static final String QUALIFIER_FOCUS = "focus";
  public static final String QUALIFIER_FREQUENCY = "frequency";
  public static final String QUALIFIER_FUNCTION = "function";
  /**
   * "gene" is also the value of KEY_GENE, and "mobile_element" and "operon" likewise appear as
   * both key and qualifier. A bare string therefore does not show which of the two it is, so
   * callers must know the context.
   */
  public static final String QUALIFIER_GENE = "gene";
  public static final String QUALIFIER_GERMLINE = "germline";
  public static final String QUALIFIER_HAPLOGROUP = "haplogroup";
  public static final String QUALIFIER_HAPLOTYPE = "haplotype";
  public static final String QUALIFIER_HOST = "host";
  public static final String QUALIFIER_IDENTIFIED_BY = "identified_by";
  public static final String QUALIFIER_INFERENCE = "inference";
  public static final String QUALIFIER_ISOLATE = "isolate";
  public static final String QUALIFIER_ISOLATION_SOURCE = "isolation_source";
  public static final String QUALIFIER_LABEL = "label";
  public static final String QUALIFIER_LAB_HOST = "lab_host";
  public static final String QUALIFIER_LAT_LON = "lat_lon";
  public static final String QUALIFIER_LOCUS_TAG = "locus_tag";
  /**
   * Because of this order, "map" comes before "macronuclear", and "pop_variant" before "plasmid"
   * further down. Both the declarations and the list built from them are not strictly sorted, so
   * callers that need sorted output must sort it themselves.
   */
  public static final String QUALIFIER_MAP = "map";
  public static final String QUALIFIER_MACRONUCLEAR = "macronuclear";
  public static final String QUALIFIER_MATING_TYPE = "mating_type";
  public static final String QUALIFIER_MOBILE_ELEMENT = "mobile_element";
  public static final String QUALIFIER_MOBILE_ELEMENT_TYPE = "mobile_element_type";
  public static final String QUALIFIER_MOD_BASE = "mod_base";
  public static final String QUALIFIER_MOL_TYPE = "mol_type";
  public static final String QUALIFIER_NCRNA_CLASS = "ncRNA_class";
  public static final String QUALIFIER_NOTE = "note";
  public static final String QUALIFIER_NUMBER = "number";
  public static final String QUALIFIER_OLD_LOCUS_TAG = "old_locus_tag";
  public static final String QUALIFIER_OPERON = "operon";
  public static final String QUALIFIER_ORGANELLE = "organelle";
  public static final String QUALIFIER_ORGANISM = "organism";
  public static final String QUALIFIER_PARTIAL = "partial";
  public static final String QUALIFIER_PCR_CONDITIONS = "PCR_conditions";
  public static final String QUALIFIER_PCR_PRIMERS = "PCR_primers";
  public static final String QUALIFIER_PHENOTYPE = "phenotype";
  public static final String QUALIFIER_POP_VARIANT = "pop_variant";
  public static final String QUALIFIER_PLASMID = "plasmid";
  public static final String QUALIFIER_PRODUCT = "product";
  public static final String QUALIFIER_PROTEIN_ID = "protein_id";
  public static final String QUALIFIER_PROVIRAL = "proviral";
  public static final String QUALIFIER_PSEUDO = "pseudo";
  public static final String QUALIFIER_REARRANGED = "rearranged";
  public static final String QUALIFIER_REPLACE = "replace";
  public static final String QUALIFIER_RIBOSOMAL_SLIPPAGE = "ribosomal_slippage";
  public static final String QUALIFIER_RPT_FAMILY = "rpt_family";
  public static final String QUALIFIER_RPT_TYPE = "rpt_type";
  public static final String QUALIFIER_RPT_UNIT_RANGE = "rpt_unit_range";
  public static final String QUALIFIER_RPT_UNIT_SEQ = "rpt_unit_seq";
  public static final String QUALIFIER_SATELLITE = "satellite";
  public static final String QUALIFIER_SEGMENT = "segment";
  public static final String QUALIFIER_SEROTYPE = "serotype";
  public static final String QUALIFIER_SEROVAR = "serovar";
  public static final String QUALIFIER_SEX = "sex";
  public static final String QUALIFIER_SPECIMEN_VOUCHER = "specimen_voucher";
  public static final String QUALIFIER_STANDARD_NAME = "standard_name";
  public static final String QUALIFIER_STRAIN = "strain";
  public static final String QUALIFIER_SUB_CLONE = "sub_clone";
  public static final String QUALIFIER_SUB_SPECIES = "sub_species";
  public static final String QUALIFIER_SUB_STRAIN = "sub_strain";
  public static final String QUALIFIER_TAG_PEPTIDE = "tag_peptide";
  public static final String QUALIFIER_TISSUE_LIB = "tissue_lib";
  public static final String QUALIFIER_TISSUE_TYPE = "tissue_type";
  public static final String QUALIFIER_TRANSGENIC = "transgenic";
  public static final String QUALIFIER_TRANSLATION = "translation";
  public static final String QUALIFIER_TRANSL_EXCEPT = "transl_except";
  public static final String QUALIFIER_TRANSL_TABLE = "transl_table";
  public static final String QUALIFIER_TRANS_SPLICING = "trans_splicing";
  public static final String QUALIFIER_VARIETY = "variety";
  
  /**
   * This is the only qualifier without the QUALIFIER_ prefix, and getFeatureQualifiers appends it
   * as the last entry.
   */
  public static final String QUALIFIERX_COLOR = "color";

  /** Gets the key (type term name) of the feature. */
  public static String getKey(RichFeature feature) {
    return feature.getTypeTerm().getName();
  }

  /** Lists all feature keys. */
  public static List<String> getFeatureKeys() {
    // Builds a new ArrayList on each call, so a caller may sort or edit the result without
    // affecting later calls. Each KEY_ constant is added once: first the alphabetical block, then
    // the four digit or sign keys, then the six region and segment keys.
    List<String> list = new ArrayList<String>();
    list.add(KEY_ATTENUATOR);
    list.add(KEY_CAAT_SIGNAL);
    list.add(KEY_CDS);
    list.add(KEY_CONFLICT);
    list.add(KEY_D_LOOP);
    list.add(KEY_ENHANCER);
    list.add(KEY_EXON);
    list.add(KEY_GAP);
    list.add(KEY_GC_SIGNAL);
    list.add(KEY_GENE);
    list.add(KEY_IDNA);
    list.add(KEY_INTRON);
    list.add(KEY_LTR);
    list.add(KEY_MAT_PEPTIDE);
    list.add(KEY_MISC_BINDING);
    list.add(KEY_MISC_DIFFERENCE);
    list.add(KEY_MISC_FEATURE);
    list.add(KEY_MISC_RECOMB);
    list.add(KEY_MISC_RNA);
    list.add(KEY_MISC_SIGNAL);
    list.add(KEY_MISC_STRUCTURE);
    list.add(KEY_MOBILE_ELEMENT);
    list.add(KEY_MODIFIED_BASE);
    list.add(KEY_MRNA);
    list.add(KEY_NCRNA);
    list.add(KEY_OLD_SEQUENCE);
    list.add(KEY_OPERON);
    list.add(KEY_ORIT);
    list.add(KEY_POLYA_SIGNAL);
    list.add(KEY_POLYA_SITE);
    list.add(KEY_PRECURSOR_RNA);
    list.add(KEY_PRIM_TRANSCRIPT);
    list.add(KEY_PRIMER_BIND);
    list.add(KEY_PROMOTER);
    list.add(KEY_PROTEIN_BIND);
    list.add(KEY_RBS);
    list.add(KEY_REPEAT_REGION);
    list.add(KEY_REP_ORIGIN);
    list.add(KEY_RRNA);
    list.add(KEY_S_REGION);
    list.add(KEY_SIG_PEPTIDE);
    list.add(KEY_SOURCE);
    list.add(KEY_STEM_LOOP);
    list.add(KEY_STS);
    list.add(KEY_TATA_SIGNAL);
    list.add(KEY_TERMINATOR);
    list.add(KEY_TMRNA);
    list.add(KEY_TRANSIT_PEPTIDE);
    list.add(KEY_TRNA);
    list.add(KEY_UNSURE);
    list.add(KEY_VARIATION);
    list.add(KEY_3pUTR);
    list.add(KEY_5pUTR);
    list.add(KEY_n10_SIGNAL);
    list.add(KEY_n35_SIGNAL);
    list.add(KEY_C_REGION);
    list.add(KEY_D_SEGMENT);
    list.add(KEY_J_SEGMENT);
    list.add(KEY_N_REGION);
    list.add(KEY_V_REGION);
    list.add(KEY_V_SEGMENT);
    return list;
  }

  /** Lists all feature qualifiers. */
  public static List<String> getFeatureQualifiers() {
    // Builds a new mutable list on each call, in declaration order, and ends with
    // QUALIFIERX_COLOR. The list does not include the attribute names LOCATION through CROSSREF.
    List<String> list = new ArrayList<String>();
    list.add(QUALIFIER_ALLELE);
    list.add(QUALIFIER_ANTICODON);
    list.add(QUALIFIER_ARTIFICIAL_LOCATION);
    list.add(QUALIFIER_BIO_MATERIAL);
    list.add(QUALIFIER_BOUND_MOIETY);
    list.add(QUALIFIER_CELL_LINE);
    list.add(QUALIFIER_CELL_TYPE);
    list.add(QUALIFIER_CHROMOSOME);
    list.add(QUALIFIER_CITATION);
    list.add(QUALIFIER_CLONE);
    list.add(QUALIFIER_CLONE_LIB);
    list.add(QUALIFIER_CODON);
    list.add(QUALIFIER_CODON_START);
    list.add(QUALIFIER_COLLECTED_BY);
    list.add(QUALIFIER_COLLECTION_DATE);
    list.add(QUALIFIER_COMPARE);
    list.add(QUALIFIER_COUNTRY);
    list.add(QUALIFIER_CULTIVAR);
    list.add(QUALIFIER_CULTURE_COLLECTION);
    list.add(QUALIFIER_DB_XREF);
    list.add(QUALIFIER_DEV_STAGE);
    list.add(QUALIFIER_DIRECTION);
    list.add(QUALIFIER_EC_NUMBER);
    list.add(QUALIFIER_ECOTYPE);
    list.add(QUALIFIER_ENVIRONMENTAL_SAMPLE);
    list.add(QUALIFIER_ESTIMATED_LENGTH);
    list.add(QUALIFIER_EXPERIMENT);
    list.add(QUALIFIER_FOCUS);
    list.add(QUALIFIER_FREQUENCY);
    list.add(QUALIFIER_FUNCTION);
    list.add(QUALIFIER_GENE);
    list.add(QUALIFIER_GERMLINE);
    list.add(QUALIFIER_HAPLOGROUP);
    list.add(QUALIFIER_HAPLOTYPE);
    list.add(QUALIFIER_HOST);
    list.add(QUALIFIER_IDENTIFIED_BY);
    list.add(QUALIFIER_INFERENCE);
    list.add(QUALIFIER_ISOLATE);
    list.add(QUALIFIER_ISOLATION_SOURCE);
    list.add(QUALIFIER_LABEL);
    list.add(QUALIFIER_LAB_HOST);
    list.add(QUALIFIER_LAT_LON);
    list.add(QUALIFIER_LOCUS_TAG);
    list.add(QUALIFIER_MAP);
    list.add(QUALIFIER_MACRONUCLEAR);
    list.add(QUALIFIER_MATING_TYPE);
    list.add(QUALIFIER_MOBILE_ELEMENT);
    list.add(QUALIFIER_MOD_BASE);
    list.add(QUALIFIER_MOL_TYPE);
    list.add(QUALIFIER_NCRNA_CLASS);
    list.add(QUALIFIER_NOTE);
    list.add(QUALIFIER_NUMBER);
    list.add(QUALIFIER_OLD_LOCUS_TAG);
    list.add(QUALIFIER_OPERON);
    list.add(QUALIFIER_ORGANELLE);
    list.add(QUALIFIER_ORGANISM);
    list.add(QUALIFIER_PARTIAL);
    list.add(QUALIFIER_PCR_CONDITIONS);
    list.add(QUALIFIER_PCR_PRIMERS);
    list.add(QUALIFIER_PHENOTYPE);
    list.add(QUALIFIER_POP_VARIANT);
    list.add(QUALIFIER_PLASMID);
    list.add(QUALIFIER_PRODUCT);
    list.add(QUALIFIER_PROTEIN_ID);
    list.add(QUALIFIER_PROVIRAL);
    list.add(QUALIFIER_PSEUDO);
    list.add(QUALIFIER_REARRANGED);
    list.add(QUALIFIER_REPLACE);
    list.add(QUALIFIER_RIBOSOMAL_SLIPPAGE);
    list.add(QUALIFIER_RPT_FAMILY);
    list.add(QUALIFIER_RPT_TYPE);
    list.add(QUALIFIER_RPT_UNIT_RANGE);
    list.add(QUALIFIER_RPT_UNIT_SEQ);
    list.add(QUALIFIER_SATELLITE);
    list.add(QUALIFIER_SEGMENT);
    list.add(QUALIFIER_SEROTYPE);
    list.add(QUALIFIER_SEROVAR);
    list.add(QUALIFIER_SEX);
    list.add(QUALIFIER_SPECIMEN_VOUCHER);
    list.add(QUALIFIER_STANDARD_NAME);
    list.add(QUALIFIER_STRAIN);
    list.add(QUALIFIER_SUB_CLONE);
    list.add(QUALIFIER_SUB_SPECIES);
    list.add(QUALIFIER_SUB_STRAIN);
    list.add(QUALIFIER_TAG_PEPTIDE);
    list.add(QUALIFIER_TISSUE_LIB);
    list.add(QUALIFIER_TISSUE_TYPE);
    list.add(QUALIFIER_TRANSGENIC);
    list.add(QUALIFIER_TRANSLATION);
    list.add(QUALIFIER_TRANSL_EXCEPT);
    list.add(QUALIFIER_TRANSL_TABLE);
    list.add(QUALIFIER_TRANS_SPLICING);
    list.add(QUALIFIER_VARIETY);
    list.add(QUALIFIERX_COLOR);
    return list;
  }

  /** Tells whether the key denotes a signal feature. */
  public static boolean isSignalKey(String s) {
    // The argument is the receiver of equals, so a null key throws NullPointerException instead of
    // returning false. Twelve keys match. For example, "promoter" gives true, while "misc_signal",
    // "polyA_site" and "Promoter" give false.
    return s.equals(KEY_ATTENUATOR) || s.equals(KEY_CAAT_SIGNAL) || s.equals(KEY_ENHANCER)
        || s.equals(KEY_GC_SIGNAL) || s.equals(KEY_POLYA_SIGNAL) || s.equals(KEY_PROMOTER)
        || s.equals(KEY_RBS) || s.equals(KEY_REP_ORIGIN) || s.equals(KEY_TATA_SIGNAL)
        || s.equals(KEY_TERMINATOR) || s.equals(KEY_n10_SIGNAL) || s.equals(KEY_n35_SIGNAL);
  }

  /** Tells whether the key denotes an RNA feature. */
  public static boolean isRNAKey(String s) {
    // Matches seven exact key strings. "mRNA" gives true, but "MRNA" or "mrna" give false because
    // the comparison is case-sensitive. As in isSignalKey, a null argument throws.
    return s.equals(KEY_MISC_RNA) || s.equals(KEY_MRNA) || s.equals(KEY_NCRNA)
        || s.equals(KEY_PRECURSOR_RNA) || s.equals(KEY_RRNA) || s.equals(KEY_TMRNA)
        || s.equals(KEY_TRNA);
  }

  /** Tells whether the key denotes a miscellaneous feature. */
  public static boolean isMiscellaneousKey(String s) {
    // Matches exactly the seven misc_ keys, so it returns true for "misc_RNA" just as isRNAKey
    // does. A null argument throws NullPointerException.
    return s.equals(KEY_MISC_BINDING) || s.equals(KEY_MISC_DIFFERENCE) || s.equals(KEY_MISC_FEATURE)
        || s.equals(KEY_MISC_RECOMB) || s.equals(KEY_MISC_RNA) || s.equals(KEY_MISC_SIGNAL)
        || s.equals(KEY_MISC_STRUCTURE);
  }

  /** Tells whether the character may appear in a feature table component name. */
  public static boolean isFeaturetablecomponentsCharacter(char c) {
    // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. Apart from
    // letters and digits, only underscore, hyphen, apostrophe and asterisk pass, so '-', '1' and
    // '0' in "-10_signal" pass while a space or '/' fails.
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '\'' || c == '*';
  }
}
