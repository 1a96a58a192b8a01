/*
 * Provides static helpers for biojavax RichFeature objects. They find restriction enzymes through
 * REBASE cross references, recompute the translation qualifier of CDS features, and build display
 * names and HTML tooltips. They also store extra features as "FT " lines inside a sequence comment
 * and read them back. writeExtraFeatures produces those lines, removeExtraFeaturesFromComments
 * strips them from a single comment, and generateExtraFeaturesFromComment splits a comment, turns
 * it into key/value pairs with readExtraFeatureSection, and builds features from the pairs with
 * SimpleFeatureBuilder. The only shared state is the static logger, the restriction-site filter
 * and the compiled db_xref pattern.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.biojava.bio.BioException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.io.ParseException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.CrossRef;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleComment;
import org.biojavax.SimpleCrossRef;
import org.biojavax.SimpleRankedCrossRef;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.GenbankLocationParser;
import org.biojavax.ontology.ComparableTerm;
import org.biojavax.utils.StringTools;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.ibe.seqcore.sequences.io.SimpleFeatureBuilder;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Holds only static members; the private constructor keeps the class from being instantiated.
 */
public class FeatureUtilities {

    /**
     * Failures caught by the methods below are written here at INFO or FINE level and are not
     * rethrown.
     */
    private final static Logger logger =
            Logger.getLogger(FeatureUtilities.class.getName());

    private FeatureUtilities()
    {
    }

    /**
     * Resolves the enzyme by taking the accession of the feature's REBASE cross reference and
     * asking the registered RestrictionEnzymeProvider for it.
     */
    public static RestrictionEnzyme extractREFromFeature(RichFeature feature){

        //It's assumed that the restriction name is saved in a cross reference.

        String restrictionCrossref = null;
        // Cross references are scanned in their ranked order and the first one whose database name
        // is exactly "REBASE" wins; the comparison is case-sensitive.
        for (RankedCrossRef rankedRef : feature.getRankedCrossRefs()){

            CrossRef crossRef = rankedRef.getCrossRef();
            if (crossRef.getDbname().equals("REBASE")) {
                restrictionCrossref = crossRef.getAccession();
                break;
            }
        }
        // If no restriction enzyme has been found return
        if (restrictionCrossref == null) {
            // Features without any REBASE cross reference give null, so callers must check for
            // null before using the enzyme.
            return null;
        }


        // The provider comes from the NetBeans default Lookup, and the result is whatever that
        // provider returns for the accession.
        RestrictionEnzymeProvider enzymeProvider =
                Lookup.getDefault().lookup(RestrictionEnzymeProvider.class);
        return enzymeProvider.getEnzyme(restrictionCrossref);
    }

    /**
     * Applies the same REBASE test as extractREFromFeature but skips the provider lookup, so it
     * answers true even when no enzyme would be found for the accession.
     */
    public static boolean isRestrictionEnzyme(RichFeature feature)
    {
        // Look for a REBASE cross reference
        for (RankedCrossRef rankedRef : feature.getRankedCrossRefs()){
            CrossRef crossRef = rankedRef.getCrossRef();
            if (crossRef.getDbname().equals("REBASE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the protein string of a CDS feature from its parent sequence and stores it in the
     * feature's existing translation note. Any case that does not fit, or any alphabet failure,
     * returns early and leaves the note as it was.
     */
    public static void setTranslation(RichFeature feature)
    {
        // Only features whose type term is the CDS term are translated.
        if (!feature.getTypeTerm().equals(FeatureUtil.getTerm("CDS"))) {
            return;
        }
        // The nucleotides are read from the parent, so a feature without a RichSequence parent
        // cannot be translated.
        if ((feature.getParent() == null) || !(feature.getParent() instanceof RichSequence)) {
            return;
        }
        // Only an existing translation note is updated; a feature without one is left alone and no
        // note is added.
        Note translationNote = FeatureUtil.getNote(feature, "translation");
        if (translationNote == null) {
            return;
        }
        int codonStart = 1;
        Note codonStartNote = FeatureUtil.getNote(feature, "codon_start");
        // codon_start defaults to 1 and must be 1, 2 or 3; any other number returns without a
        // change. A non-numeric value makes Integer.parseInt throw NumberFormatException out of
        // this method.
        if ((codonStartNote != null) && (((codonStart = Integer.parseInt(codonStartNote.getValue())) <= 0) || (codonStart > 3))) {
            return;
        }
        int translTable = 1;
        Note translTableNote = FeatureUtil.getNote(feature, "transl_table");
        // transl_table defaults to 1 and must lie between 1 and 11; values outside that range
        // return without a change.
        if ((translTableNote != null) && (((translTable = Integer.parseInt(translTableNote.getValue())) <= 0) || (translTable > 11))) {
            return;
        }

        // Collect the location symbols
        RichSequence sequence = (RichSequence) feature.getParent();
        Location l = feature.getLocation();
        List<Symbol> ls = new ArrayList<Symbol>();
        // Each block of the location is read in iterator order and appended, so a joined location
        // yields the spliced sequence with its gaps left out.
        Iterator i = l.blockIterator();
        while (i.hasNext()) {
            Location l2 = (Location) i.next();
            SymbolList sl = l2.symbols(sequence);
            ls.addAll(sl.toList());
        }

        // Use biojava machinery to compute the translation
        String t = null;
        SymbolList proValues = null;
        // The sublist skips codonStart-1 leading bases and drops the leftover bases that do not
        // fill a codon. For example, 10 bases with codonStart 1 end at 10-(10-1+1)%3 = 9, giving 3
        // codons. With codonStart 2 the end is 10-(9%3) = 10, giving bases 2..10, which is also 3
        // codons.
        try {

            // Use the feature location to calculate translation
            Alphabet alpha = sequence.getAlphabet();
            // Create a list containing the location sequence
            proValues =
                    new SimpleSymbolList(alpha, ls.subList(codonStart - 1,
                    ls.size() - (ls.size() - codonStart + 1) % 3));
            // Transcript to RNA
            SymbolList rnaValues =
                    DNATools.toRNA(proValues);
            // Make codon windows
            SymbolList rnaCodonValues = SymbolListViews.windowedSymbolList(rnaValues, 3);
            // Translate the RNA codons to proteins
            proValues = SymbolListViews.translate(rnaCodonValues,
                    RNATools.getGeneticCode(translTable));
        } catch (IllegalAlphabetException ex) {
            // Raised for example when the parent alphabet is not DNA and toRNA rejects it; the
            // translation note is kept unchanged.
            logger.log(Level.FINE, null, ex);
            return;
        } catch (IllegalSymbolException ex) {
            // A symbol the genetic code cannot handle also ends the method with the note
            // untouched.
            logger.log(Level.FINE, null, ex);
            return;
        }
        try {
            // The "token" tokenization of the protein alphabet writes each amino acid as a single
            // character.
            SymbolTokenization proCharParser =
                    ProteinTools.getTAlphabet().getTokenization("token"); // NON-NLS
            StringBuilder transString = new StringBuilder();
            transString.append(proCharParser.tokenizeSymbolList(proValues));
            t = transString.toString();
        } catch (BioException ex) {
            logger.log(Level.FINE, null, ex);
            return;
        }

        // The note is overwritten only after translation and tokenization have both succeeded.
        translationNote.setValue(t);
    }

    /**
     * Return the display name of a GenBank feature key, taken from the resource bundle.
     * If no bundle entry is found, the key itself is returned.
     * @param key the feature key
     * @return the display name of the feature key.
     */
    public static String getFeatureKeyBundle(String key)
    {
        // Starts from the key itself, so a missing bundle entry returns the raw feature key.
        String s = key;
        try {
            // The bundle entry name is the key with a "KEY_" prefix, for example "CDS" becomes
            // "KEY_CDS", looked up in the bundle that belongs to RichFeatureNode.
            s = NbBundle.getMessage(RichFeatureNode.class, "KEY_" + key);
        } catch (MissingResourceException ex) {
            logger.log(Level.INFO, "Missing bundle resource for key: {0}", key);
        }
        return s;
    }

    /**
     * Return the display name of a GenBank feature qualifier, taken from the resource bundle.
     * If no bundle entry is found, the qualifier name is returned.
     * @param key the qualifier name
     * @return the display name of the qualifier. If no bundle is found, the qualifier name is returned.
     */
    public static String getFeatureQualifierBundle(String key)
    {
        String s = key;
        try {
            // Qualifier entries use a "PROP_" prefix instead, so "gene" is looked up as
            // "PROP_gene"; a missing entry leaves the qualifier name as the result.
            s = NbBundle.getMessage(RichFeatureNode.class, "PROP_" + key);
        } catch (MissingResourceException ex) {
            logger.log(Level.INFO, "Missing feature resource for key: {0}", key);
        }
        return s;
    }


    /**
     * Returns the display name of a feature: its label, the gene name for genes,
     * or else the display name of the feature type.
     * @param aFeature Feature from where to get the name.
     * @return The display name, at most 32 characters long.
     */
    public static String getDisplayName(RichFeature aFeature)
    {
        // Starts empty so that each fallback below runs only while no name has been found yet.
        String featureName = ""; // NON-NLS

        // If the feature has a label qualifier, use the label.
        Note labelNote = FeatureUtil.getNote(aFeature,
                "label");
        if (labelNote != null) {
            featureName = labelNote.getValue();
        }
        // replace _ with spaces
        featureName = featureName.replace('_', ' '); // NON-NLS
        if (featureName.isEmpty()) {
            // The gene qualifier is consulted only for features of type "gene" and only when the
            // label gave nothing.
            if (isGene(aFeature)) {
                Note gene = FeatureUtil.getNote(aFeature, "gene");
                if (gene != null) {
                    featureName = gene.getValue();
                }
            }
        }
        // If the feature does not have a name, use the type
        if (featureName.isEmpty()) {
            // As a last resort the type term name is turned into its bundle display name, or used
            // as it is if the bundle has no entry.
            featureName = aFeature.getTypeTerm().getName();
            featureName = getFeatureKeyBundle(featureName);
        }

        // Longer names are cut to their first 32 characters; for example a 40-character label
        // keeps characters 0 to 31.
        if (featureName.length() > 32) {
            featureName = featureName.substring(0, 32);
        }
        return featureName;
    }    
    /**
     * Shared by all calls of getShortDescription to decide whether a misc_binding feature is shown
     * as a restriction site.
     */
    private static RestrictionSiteFeatureFilter restrictionSiteFilter =
            RestrictionSiteFeatureFilter.getDefault();

    /**
     * Builds an HTML tooltip for a feature. Restriction sites get an enzyme summary, and every
     * other feature gets its type, location, strand, cross references and qualifiers.
     */
    public static String getShortDescription(RichFeature aFeature)
    {
        StringBuilder buffer = new StringBuilder(128);
        buffer.append("<html>"); // NON-NLS
        buffer.append("<body>"); // NON-NLS

        // The enzyme layout is used only when the type is exactly "misc_binding" and the
        // restriction-site filter also accepts the feature.
        if (aFeature.getType().equals("misc_binding")
                && restrictionSiteFilter.accept(aFeature)) {

            // The enzyme is looked up from the feature's REBASE cross reference; its name drives
            // the recognition site, isoschizomer and supplier lookups below.
            RestrictionEnzyme enzyme = FeatureUtilities.extractREFromFeature(aFeature);
            //Start building the html description

            buffer.append("<strong>").append(enzyme.getName()).append("</strong>"); // NON-NLS
            buffer.append("&nbsp;"); // NON-NLS
            //generate the tooltip

            int location = FeatureUtil.getFeatureLocationStart(aFeature);
            // The start position of the feature is shown in parentheses after the enzyme name.
            buffer.append("(").append(String.valueOf(location)).append(")"); // NON-NLS
            buffer.append("&nbsp;"); // NON-NLS

            buffer.append(RestrictionEnzymeManager.getRecognitionSequence(enzyme.getName())).append("<br>"); // NON-NLS

            String cutsize;
            // Whole cut sizes are written without a fraction: a size of 4.0 becomes "4", while 4.5
            // stays "4.5".
            int s = (int) enzyme.getCuttingSize();
            if (enzyme.getCuttingSize() - s == 0) {
                cutsize = Integer.toString(s);
            } else {
                cutsize = Double.toString(enzyme.getCuttingSize());
            }
            buffer.append("<font color=#959595>Cut Size: ").append("</font>").append(cutsize); // NON-NLS

            if (enzyme.isPalindromic()) {
                buffer.append("<font color=#959595> - Palindrome").append("</font>"); // NON-NLS
            }

            buffer.append("<br>"); // NON-NLS
            buffer.append("<br>");// NON-NLS

            //add the isoschizomers list
            Set isos = RestrictionEnzymeManager.getIsoschizomers(enzyme.getName());
            StringBuilder isoschizomers = new StringBuilder();

            // Isoschizomer names are joined with single spaces and have no trailing separator.
            Iterator it = isos.iterator();
            while (it.hasNext()) {
                isoschizomers.append(((RestrictionEnzyme) it.next()).getName());
                if (it.hasNext()) {
                    isoschizomers.append(' ');
                }
            }
            String strIso = isoschizomers.toString();
            // The isoschizomer line is left out when the enzyme has none.
            if ((strIso != null) && (!strIso.isEmpty())) {
                buffer.append("<font color=#959595>Isoschizomers: ").append("</font>").append(strIso).append("<br>"); // NON-NLS
            }
            //Add the list of suppliers to the feature
            buffer.append("<font color=#959595>Suppliers: ").append("</font>").append(RestrictionEnzymeManager.getSuppliers(enzyme)); // NON-NLS

        } else {

            // Non-restriction features start with the bundle display name of their type.
            buffer.append("<strong>").append(getFeatureKeyBundle(aFeature.getType())).append("</strong><br>"); // NON-NLS

            int featureLength = FeatureUtil.getFeatureLength(aFeature);

            // A one-base feature shows only its location in parentheses. A feature with a nonzero
            // length adds "- N bp". A zero length shows only the location.
            if (featureLength == 1) {

                buffer.append("(").append(LocationDescription(aFeature)).append(")"); // NON-NLS
                buffer.append("&nbsp;"); // NON-NLS

            } else if (featureLength != 0) {

                buffer.append(LocationDescription(aFeature));
                buffer.append("&nbsp;-&nbsp;"); // NON-NLS
                buffer.append(String.valueOf(featureLength));
                buffer.append(" bp,"); // NON-NLS
                buffer.append("&nbsp;"); // NON-NLS

            } else {
                buffer.append(LocationDescription(aFeature));
                buffer.append("&nbsp;"); // NON-NLS
            }
            // The location is enriched so that its strand can be read; any strand other than
            // positive or negative is shown as "unknown".
            RichLocation rl = RichLocation.Tools.enrich(aFeature.getLocation());

            if (rl.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND)) {
                buffer.append("<font color=#959595> strand ").append("</font>").append("+").append(" "); // NON-NLS
            } else if (rl.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                buffer.append("<font color=#959595> strand ").append("</font>").append("-").append(" "); // NON-NLS
            } else {
                buffer.append("<font color=#959595> strand ").append("</font>").append("unknown").append(" "); // NON-NLS               
            }

            buffer.append("<br>");
            buffer.append("<br>");

            // Every cross reference is listed as database:accession on its own line.
            for (RankedCrossRef rankedCrossRef : aFeature.getRankedCrossRefs()) {
                String db = rankedCrossRef.getCrossRef().getDbname();
                String accession = rankedCrossRef.getCrossRef().getAccession();
                buffer.append("<font color=#959595>Database: ").append("</font>").append(db).append(":").append(accession).append("<br>"); // NON-NLS
            }

            for (Note note : aFeature.getNoteSet()) {
                ComparableTerm term = note.getTerm();
                String tName = getFeatureQualifierBundle(term.getName());
                // The translation and color qualifiers are left out of the tooltip; every other
                // note is listed under its bundle display name.
                if (term != FeatureUtil.getTerm("translation") && (term != FeatureUtil.getTerm("color"))) {
                    buffer.append("<font color=#959595>").append(tName).append(": </font>").append(note.getValue()).append("<br>"); // NON-NLS
                }
            }
        }
        buffer.append("</body>");
        buffer.append("</html>");
        return buffer.toString();
    }

    /**
     * Writes the feature location in GenBank syntax and escapes the fuzzy-boundary markers so they
     * survive inside the HTML tooltip.
     */
    public static String LocationDescription(RichFeature aRichFeature)
    {
        String s = GenbankLocationParser.writeLocation(RichLocation.Tools.enrich(aRichFeature.getLocation()));
        // The first '<' becomes "&lt;" and the first '>' becomes "&gt;", so "<1..>200" turns into
        // "&lt;1..&gt;200".
        int f1pos = s.indexOf('<');
        if (f1pos != -1) {
            String pre = s.substring(0, f1pos);
            String post1 = s.substring(f1pos + 1, s.length());
            s = pre + "&lt;" + post1; // NON-NLS
        }

        int f2pos = s.indexOf('>');
        if (f2pos != -1) {
            String pre = s.substring(0, f2pos);
            String post1 = s.substring(f2pos + 1, s.length());
            s = pre + "&gt;" + post1; // NON-NLS
        }
        return s;
    }

    /**
     * Compares the type string exactly, so a different letter case does not count as a primer.
     */
    public static boolean isPrimer(RichFeature feature)
    {
        String type = feature.getType();
        return (type.equals("primer_bind"));
    }

    public static boolean isGene(RichFeature feature)
    {
        String type = feature.getType();
        return (type.equals("gene"));
    }
    /**
     * Splits a db_xref value at its first colon: "taxon:9606" gives the database "taxon" and the
     * accession "9606". The accession may contain further colons but no whitespace.
     */
    private static final Pattern dbXrefPattern =
            Pattern.compile("^([^:]+):(\\S+)$");

    /**
     * Creates a comment string containing the provided set of features.
     * @param features The <tt>Feature</tt>s to write.
     * @return A <tt>String</tt> that looks similar to the entire FEATURES section
     * of a flat file.
     */
    public static String writeExtraFeatures(Set<RichFeature> features)
    {
        // An empty set returns an empty string at once.
        if (features.isEmpty()) {
            return ""; // NON-NLS
        }

        StringBuffer sb = new StringBuffer();
        for (RichFeature feature : features) {
            // Features whose location is the shared EMPTY_LOCATION instance are skipped, since
            // they have nothing to write.
            if (feature.getLocation() != RichLocation.EMPTY_LOCATION) {
                // Every line starts with the three characters "FT ", which readExtraFeatureSection
                // strips with substring(3).
                sb.append("FT ");
                sb.append(feature.getTypeTerm().getName());
                sb.append('\n');
                String temp = GenbankLocationParser.writeLocation((RichLocation) feature.getLocation());
                // Long locations are wrapped at commas to about 64 characters, and each piece gets
                // its own FT line; the reader joins the trimmed pieces back into one location.
                String[] parts = StringTools.wordWrap(temp, ",", 64);
                for (int i = 0; i < parts.length; i++) {
                    sb.append("FT ");
                    sb.append(parts[i]);
                    sb.append('\n');
                }
                for (Note note : feature.getNoteSet()) {
                    sb.append("FT ");
                    sb.append("/");
                    sb.append(note.getTerm().getName());
                    // A null or empty value is written as a bare "/name", which the reader takes
                    // as a qualifier with an empty value.
                    if (note.getValue() != null && note.getValue().length() > 0) {
                        sb.append("=\"").append(note.getValue()).append("\"");
                    }
                    sb.append('\n');
                }
                // Generate string for Ranked CrossRefs
                for (RankedCrossRef r : feature.getRankedCrossRefs()) {
                    CrossRef x = r.getCrossRef();
                    sb.append("FT ");
                    // Cross references are written as db_xref qualifiers in database:accession
                    // form, which generateExtraFeaturesFromComment turns back into cross
                    // references through dbXrefPattern.
                    sb.append("/db_xref=\"").append(x.getDbname()).append(":").append(x.getAccession()).append("\"");
                    sb.append('\n');
                }
            }
        }
        // Removes the final newline, if any feature was written.
        if (sb.length() > 0) {
            // Only the final newline is removed, so the result never ends in a line break.
            sb.deleteCharAt(sb.length() - 1); // remove last \n
        }
        return sb.toString();
    }

    public static Set<RichFeature> generateExtraFeaturesFromComment(RichSequence seq, Comment c)
    {
        // The alternation lists "\r\n" first so that a Windows line break counts as one separator
        // instead of producing an empty line.
        String [] lines = c.getComment().split("\\r\\n|\\n|\\r");
                
        return generateExtraFeaturesFromComment(seq, lines);

    }

    /**
     * Takes the lines of a comment that may contain extra features and returns them as a Set<RichFeature>
     * @param seq   The RichSequence
     * @param lines The lines of the comment
     * @return  Set<RichFeature>, the Set contains the features in the Comment
     */
    public static Set<RichFeature> generateExtraFeaturesFromComment(RichSequence seq, String [] lines)
    {

        // Each pair holds a key and a value. Keys that start with "/" are qualifiers; any other
        // key is a feature type whose value is its location.
        List<String[]> l = readExtraFeatureSection(lines);

        boolean noExceptions = true;

        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder();

        boolean startedFeature = false;
        // Cross reference ranks count from 1 within each feature and are reset when a new feature
        // starts.
        int refRank = 0;

        try {
            for (int i = 0; i < l.size(); i++) {
                String type = (String) (l.get(i))[0];
                String val = (String) (l.get(i))[1];
                if (type.startsWith("/")) { // property
                    // Qualifier pairs that come before the first feature are ignored.
                    if (startedFeature) {
                        String propertyKey = type.substring(1);
                        String value = val;
                        // Line breaks and the whitespace around them collapse into one space
                        // before the value is trimmed.
                        value = value.replaceAll("\\s*[\\n\\r]+\\s*", " ");
                        value = value.trim();
                        //If the value string starts with a '"', the first and last characters are removed
                        if (value.startsWith("\"")) {
                            // A value that starts with a quote loses its first and last characters
                            // whatever the last one is; for example "\"abc\"" becomes abc.
                            value = value.substring(1, value.length() - 1);
                        }

                        if (propertyKey.equalsIgnoreCase("db_xref")) { // NON-NLS
                            Matcher m = dbXrefPattern.matcher(value);
                            // Only values that fully match database:accession become cross
                            // references.
                            if (m.matches()) {
                                String dbname = m.group(1);
                                String dbref = m.group(2);
                                try{
                                // The cross reference is obtained from RichObjectFactory with
                                // version 0 and then wrapped with the next rank.
                                CrossRef crossRef = (CrossRef)
                                    RichObjectFactory.getObject(SimpleCrossRef.class,
                                        new Object[]{dbname,dbref,new Integer(0)});
                                // The rank is incremented before use, so the first db_xref of a
                                // feature gets rank 1.
                                SimpleRankedCrossRef ref = new SimpleRankedCrossRef(crossRef,++refRank);
                                featureBuilder.getCurrentFeature().addRankedCrossRef(ref);
                            } catch (ChangeVetoException ce) {
                                String mess = ParseException.newMessage(seq.getClass(),
                                        seq.getAccession(),
                                        "not set", "",
                                        formatExtraFeatureLines(l));
                                logger.log(Level.INFO, "", new ParseException(ce,mess));
                            }
                            } else {
                                // A db_xref that does not match the pattern is logged with the
                                // whole pair list and is not added.
                                String mess = ParseException.newMessage(seq.getClass(),
                                        seq.getAccession(),
                                        "not set", "Bad db_xref found",
                                        formatExtraFeatureLines(l));
                                logger.log(Level.INFO, mess);
                            }
                        } else {
                            // Any other qualifier is stored under a term taken from, or created
                            // in, the default ontology.
                            featureBuilder.addFeatureProperty(
                                    RichObjectFactory.getDefaultOntology().getOrCreateTerm(propertyKey), value);
                        }
                    }
                } else { // not a property => a new feature
                    // A new feature key closes the feature currently being built before the next
                    // one starts.
                    if (startedFeature) {
                        featureBuilder.endFeature(); // finalize the current feature
                    }
                    // The template starts with an empty annotation, empty relationship and cross
                    // reference sets, the term from SeqUtilities as its source and the pair key as
                    // its type.
                    RichFeature.Template annotation = new RichFeature.Template();
                    annotation.annotation = new SimpleRichAnnotation();
                    annotation.sourceTerm = SeqUtilities.getTaldavikTerm();
                    annotation.typeTerm =
                                RichObjectFactory.getDefaultOntology().getOrCreateTerm(type);
                    annotation.featureRelationshipSet = new TreeSet();
                    annotation.rankedCrossRefs = new TreeSet();
                    // strip whitespace from the location string

                    String temp = val.replaceAll("\\s+", "");
                    RichLocation loc = null;
                    try{
                        // Whitespace is removed first, so a wrapped "join(1..10, 20..30)" is
                        // parsed as "join(1..10,20..30)" in the sequence's namespace and
                        // accession.
                        loc = GenbankLocationParser.parseLocation(
                            seq.getNamespace(), seq.getAccession(), temp);
                    }catch (ParseException pe) {
                        logger.log(Level.INFO, "Error in pair: key= " + type + " val= " + val);
                        logger.log(Level.INFO, "ParseException in creating extrafeatures", pe);
                        // When a location cannot be parsed, the pair is logged and skipped, and no
                        // new feature is started for it.
                        continue;
                    }
                    // Locations whose blocks are not in order are reordered through LocationUtil
                    // before use.
                    if (!LocationUtil.verifyLocationOrder(loc,false))
                        loc = LocationUtil.orderLocation(loc);
                    annotation.location = loc;
                    featureBuilder.startFeature(annotation);
                    startedFeature = true;
                    refRank = 0;  // reset rank count
                }
            }
            //finally end the last feature
            if (startedFeature) {
                // The last feature has no following key to close it, so it is ended here.
                featureBuilder.endFeature(); // finalize the current feature
            }
        } catch (ParseException pe) {
            // A ParseException from the builder discards every feature, and the method returns an
            // empty set.
            noExceptions = false;
            logger.log(Level.INFO, "ParseException in creating extrafeatures", pe);
        }
        if (noExceptions) {
            // adopt each feature to the parents Namespace
            Set<RichFeature> features = featureBuilder.getFeatures();
            // Each built feature is attached to the sequence and named accession#rank; for
            // example, rank 2 of accession X gives "X#2".
            for (Iterator<RichFeature> j = features.iterator();j.hasNext();) {
                RichFeature f = j.next();
                f.setParent(seq);
                f.setName(seq.getAccession() + "#" + f.getRank());
            }
            return features;
        }
        
        // Callers get an empty set, never null, when parsing failed.
        return new TreeSet<RichFeature>();
    }

    /**
     * Rebuilds the parsed pairs as text for log messages: each key is followed by three spaces and
     * its value, and no separator is placed between pairs.
     */
    private static String formatExtraFeatureLines(List lines)
    {
        // recreate the whole feature table
        StringBuilder temp = new StringBuilder();
        for (Iterator it = lines.listIterator(); it.hasNext();) {
            String[] pair = (String[]) it.next();
            for (int i = 0; i < pair.length; ++i) {
                temp.append(pair[i]);
                if (i == 0) {
                    temp.append("   ");
                }
            }
        }
        return temp.toString();
    }

    public static List<String[]> readExtraFeatureSection(String[] extraFeatures)
    {
        // Turns "FT " lines into key/value pairs with a small state machine. The first state waits
        // for a feature key. The open state collects location text. The newKey state collects a
        // qualifier value until its quotes are balanced.
        List<String[]> contents = new ArrayList<String[]>();
        // The section starts at the first line that begins with "FT "; lines before it are
        // ignored.
        boolean inFT = false;
        String key = null;
        StringBuffer value = null;
        boolean open = false; // is the value still open to receiving more lines?
        boolean newKey = false; // have we found a new key yet?
        // When status is 1 at the end, the caller receives an empty list instead of partial
        // results.
        int status = 0;     //Status of the parsing status variable.
        //0 = no errors
        //1 = parse exception

        try {
            for (int i = 0; i < extraFeatures.length; i++) {
                if (inFT || ((extraFeatures[i]).startsWith("FT "))) {
                    inFT = true;
                    if ((extraFeatures[i]).startsWith("FT ")) {
                        if ((extraFeatures[i]).length() < 3) {
                            status = 1;
                            break;
                        }
                        // Drops the three-character "FT " prefix.
                        String line = (extraFeatures[i]).substring(3);
                        // In the waiting state the trimmed line is a feature key, and the
                        // following lines are read as its location.
                        if (!newKey && !open) {
                            // line containing a new key
                            key = line.trim();
                            value = new StringBuffer();
                            open = true;
                        } else if (open) {
                            // A line starting with "/" closes the location: the feature pair is
                            // stored, and the line is read as the first qualifier.
                            if (line.startsWith("/")) {
                                contents.add(new String[]{key, value.toString()});
                                value = new StringBuffer();
                                open = false;
                                newKey = true;
                                // The key keeps its leading "/" and takes the text before '='; the
                                // value starts with the text after it.
                                int eqsign = line.indexOf('=');
                                // A qualifier line without '=' is a bare qualifier with an
                                // empty value.
                                if (eqsign >= 0) {
                                    key = line.substring(0, eqsign);
                                    value.append(line.substring(eqsign + 1));
                                } else {
                                    key = line.trim();
                                }
                            } else {
                                // more value
                                value.append(line.trim());
                            }
                        } else if (newKey) {
                            // check whether the current value is complete
                            int pos = value.indexOf("\"");
                            // A qualifier value is complete when it has no quote or has at least
                            // two. "\"abc\"" is complete, while "\"ab" still waits for more lines.
                            int pos2 = -1;
                            if (pos != -1) {
                                pos2 = value.indexOf("\"", pos + 1);
                            }
                            if (pos == -1 || pos2 != -1) {
                                //End of value => add the key and value pair to contents
                                contents.add(new String[]{key, value.toString()});
                                newKey = false;
                            }
                            // A line without "/" starts a new feature key when the pending
                            // qualifier was complete; otherwise it is a continuation, appended
                            // trimmed with no separator.
                            if (!line.startsWith("/")) {
                                if (!newKey) {
                                    key = line.trim();
                                    value = new StringBuffer();
                                    newKey = false;
                                    open = true;
                                } else {
                                    // more value
                                    value.append(line.trim());
                                }
                            } else {
                                // a new qualifier
                                value = new StringBuffer();
                                // A new qualifier restarts the value and stays pending until a
                                // later line or the end of the input decides whether it is
                                // complete.
                                newKey = true;
                                int eqsign = line.indexOf('=');
                                if (eqsign >= 0) {
                                    key = line.substring(0, eqsign);
                                    value.append(line.substring(eqsign + 1));
                                } else {
                                    key = line.trim();
                                }
                            }

                        } else {
                            // unexpected parser state
                            status = 1;
                            // Any other state marks the whole section as failed.
                            break;
                        }
                    } else {
                        // A line without "FT " ends the section and resets all state, so a later
                        // FT line starts fresh with a new feature key.
                        inFT = false;
                        status = 0;
                        newKey = false;
                        open = false;
                        key = null;
                        value = null;
                    }
                }
            }
            // finally add the last pair to contents
            if (newKey) {
                // The trailing qualifier is still pending when the loop ends. For example, "FT
                // gene", "FT 1..100" and "FT /gene=\"abc\"" give the pairs gene/1..100 and
                // /gene/"abc", and the second pair is added here.
                contents.add(new String[]{key, value.toString()});
            }

        } catch (Exception e) {
            // Any runtime failure, such as a null value, is logged and treated as a parse error.
            logger.log(Level.INFO, "Exception during parsing of extrafeatures", e);
            status = 1;
        }

        if (status == 1) {
            // The list is cleared so that a failed parse never returns partial pairs.
            contents.clear();
            logger.info("Error in parsing extrafeatures");
        }

        return contents;
    }

    /**
     * Remove the features from the comments.
     * This method assumes that the comment Set has only one comment;
     * every line of it that starts with "FT " is removed.
     * @param comments <code>Set</code> containing the comment
     * @return Set, comments without the features
     */
    public static Set<Comment> removeExtraFeaturesFromComments(Set<Comment> comments)
    {
        // A null set, an empty set, or a set with more than one comment is returned as it is.
        if ((comments == null) || (comments.isEmpty()) || (comments.size() > 1)) {
            return comments;
        }
        Iterator it = comments.iterator();
        Comment c = (Comment)it.next();
        // The comment is split on CRLF, LF or CR, the same way generateExtraFeaturesFromComment
        // splits it.
        String [] lines = c.getComment().split("\\r\\n|\\n|\\r");
        
        boolean isComments = false;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < lines.length; i++) {
            // Every line that does not start with "FT " is kept and ends with a newline.
            if (!lines[i].startsWith("FT ")) {
                sb.append(lines[i]);
                sb.append('\n');
                isComments = true;
            }
        }
        if (isComments) {
            // Only the last newline is removed; if every line was an FT line, the new comment text
            // is empty.
            sb.deleteCharAt(sb.length() - 1); // remove last \n
        }
        String t = sb.toString();
         
        TreeSet ts = new TreeSet<Comment>();
        // The original Comment is left as it is; a new set holding one SimpleComment with rank 1
        // takes its place.
        ts.add(new SimpleComment(t,1));
        return ts;
    }
}
