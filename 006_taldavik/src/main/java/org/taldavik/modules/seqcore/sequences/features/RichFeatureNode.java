/*
 * Presents one sequence feature as a node in the NetBeans explorer tree, with an icon chosen by
 * feature type and strand, an HTML display name, a shared context menu and an editable property
 * sheet. The node also provides the feature's residues as a standalone sequence for the analysis
 * and export actions. Edits made in the property sheet are checked on the calling thread and then
 * handed to update tasks posted on the default RequestProcessor, so the feature changes off the UI
 * thread. A FeatureLiner listens to the feature, its annotation and each of its notes, and fires a
 * display name change whenever any of them change. Callers that build the node with the
 * one-argument constructor must call detachFeature before discarding it, so the listeners are
 * removed again.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.event.ActionEvent;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.mellavio.modules.biocore.actions.SequenceAnalysisContextAction;
import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.Annotatable;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.ParseException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.GenbankLocationParser;
import org.biojavax.ontology.ComparableTerm;
import org.taldavik.ibe.taldavik.cookies.SeeCookie;
import org.taldavik.ibe.seqcore.actions.ExportSequenceContextAction;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.SequenceProperties;
import org.taldavik.modules.seqcore.actions.colors.ColorFeatureSequenceAction;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.features.actions.CopyFeatureSequenceAction;
import org.taldavik.modules.seqcore.sequences.features.actions.EditFeatureAction;
import org.taldavik.modules.seqcore.sequences.features.actions.SelectRestrictionEnzymesAction;
import org.taldavik.modules.seqcore.sequences.physicalproperties.MeltingTemperature;
import org.taldavik.modules.seqformat.nodes.SeqElementNode;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.PropertiesAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/**
 * Tree node for a single RichFeature. It is also the RichFeatureCookie and SeqProvider for that
 * feature, so actions can find the feature and its residues from the node.
 */
public class RichFeatureNode extends AbstractNode implements SeqProvider, RichFeatureCookie
{
    private static final Logger LOG = Logger.getLogger(RichFeatureNode.class.getName());
    
    /**
     * Classpath resource paths of the node icons; the constructor picks one per node and passes it
     * to setIconBaseWithExtension.
     */
    static String featurePositiveIcon = "org/taldavik/modules/seqcore/resources/featurepositive.gif";
    static String featureNegativeIcon = "org/taldavik/modules/seqcore/resources/featurenegative.gif";
    static String sourceIcon = "org/taldavik/modules/seqcore/resources/source.gif";
    static String orfIcon = "org/taldavik/modules/seqcore/resources/orf.gif";
    static String orfNegativeIcon = "org/taldavik/modules/seqcore/resources/orfnegative.gif";
    static String genePositiveIcon = "org/taldavik/modules/seqcore/resources/genepositive.gif";
    static String geneNegativeIcon = "org/taldavik/modules/seqcore/resources/genenegative.gif";
    static String bindingIcon = "org/taldavik/modules/seqcore/resources/binding.gif";
    static String primerIcon = "org/taldavik/modules/seqcore/resources/primer.gif";
    static String primerNegativeIcon = "org/taldavik/modules/seqcore/resources/primernegative.gif";
    static String intronIcon = "org/taldavik/modules/seqcore/resources/intron.gif";
    static String exonIcon = "org/taldavik/modules/seqcore/resources/exon.gif";
    static String exonNegativeIcon = "org/taldavik/modules/seqcore/resources/exonnegative.gif";
    static String replicationIcon = "org/taldavik/modules/seqcore/resources/replication.gif";
    static String replicationNegativeIcon = "org/taldavik/modules/seqcore/resources/replicationnegative.gif";
    static String terminatorIcon = "org/taldavik/modules/seqcore/resources/terminator.gif";
    static String terminatorNegativeIcon = "org/taldavik/modules/seqcore/resources/terminatornegative.gif";
    static String promoterIcon = "org/taldavik/modules/seqcore/resources/promoter.gif";
    static String promoterNegativeIcon = "org/taldavik/modules/seqcore/resources/promoternegative.gif";
    static String differenceIcon = "org/taldavik/modules/seqcore/resources/difference.png";
    static String missignalIcon = "org/taldavik/modules/seqcore/resources/missignal.gif";
    static String operonIcon = "org/taldavik/modules/seqcore/resources/operon.gif";
    static String hairpinIcon = "org/taldavik/modules/seqcore/resources/hairpin.gif";
    static String trnaIcon = "org/taldavik/modules/seqcore/resources/trna.gif";
    static String rbsIcon = "org/taldavik/modules/seqcore/resources/rbs.gif";
    static String repeatIcon = "org/taldavik/modules/seqcore/resources/repeat.gif";
    static String recombinationIcon = "org/taldavik/modules/seqcore/resources/recombination.gif";
    static String modifiedIcon = "org/taldavik/modules/seqcore/resources/modified.gif";
    static String ssIcon = "org/taldavik/modules/seqcore/resources/ss.gif";
    static String ssNegativeIcon = "org/taldavik/modules/seqcore/resources/ssnegative.gif";
    
    static String bulletBlueIcon = "org/taldavik/modules/seqcore/resources/bulletblue.gif";
    static String bulletGreenIcon = "org/taldavik/modules/seqcore/resources/bulletgreen.gif";
    static String bulletOrangeIcon = "org/taldavik/modules/seqcore/resources/bulletorange.gif";
    
    /**
     * Icon for features of type misc_binding that restrictionSiteFilter accepts; these nodes
     * always get it, whatever the feature's strand.
     */
    private static String renodeNonselectedIcon = "org/taldavik/modules/seqcore/resources/renode_nonselected.gif";
    
    /**
     * Maps a feature type key to a two-entry array of icon paths: index 0 is used for positive or
     * unknown strand, index 1 for negative strand. Types with no entry fall back to
     * featurePositiveIcon or featureNegativeIcon.
     */
    private static final Map<String, String[]> featureIconMap = new FeatureIconMap();
    
    /**
     * One action array shared by every node and returned for any context; the null entries become
     * menu separators, and entry 0 is also the preferred action.
     */
    private static final Action[] menuActions;
    
    /**
     * Decides whether a misc_binding feature is a restriction site; both the icon choice and
     * getHtmlDisplayName use it.
     */
    private static FeatureFilter restrictionSiteFilter = RestrictionSiteFeatureFilter.getDefault();
    
    /**
     * The feature as passed in, which may be a FeatureShadow; getFeature unwraps it, while the
     * other members of this node read this field directly.
     */
    final RichFeature feature;
    
    /**
     * Feature type read once in the constructor; later changes to the feature's type do not reach
     * this field, so the icon, display name and sheet keep the old type.
     */
    private String type;   
    
    /**
     * Second lookup that getCookie searches only when the node's own lookup has no match; it may
     * be null.
     */
    private Lookup extraLookup;    
    
    /**
     * Non-null only for nodes built with the one-argument constructor, and only until
     * detachFeature runs.
     */
    private FeatureLiner featureLiner;
    
    static
    {
        // Built once when the class loads, so all nodes share the same action instances.
        menuActions = new Action[]
        {
                new SelectFeatureAction(),
                null,
                SystemAction.get(SequenceAnalysisContextAction.class),
                SystemAction.get(ExportSequenceContextAction.class),
                null,
                SystemAction.get(EditFeatureAction.class),
                SystemAction.get(ColorFeatureSequenceAction.class),
                SystemAction.get(SelectRestrictionEnzymesAction.class),
                null,
                SystemAction.get(CopyFeatureSequenceAction.class),
                new DeleteFeatureAction(),
                null,
                SystemAction.get(PropertiesAction.class)
        };
    }
    
    /**
     * Creates the node without a FeatureLiner, so the display name is not refreshed when the
     * feature changes. A contiguous location gives a leaf; any other location gets children that
     * LocationNode.FeatureChildren creates asynchronously, since the second argument of
     * Children.create is true.
     */
    public RichFeatureNode(RichFeature feature, Lookup lookup, Lookup lookupExtra)
    {
        super(feature.getLocation().isContiguous()
                ? Children.LEAF
                : Children.create(new LocationNode.FeatureChildren(feature), true),
            lookup);
        
        this.feature = feature;

        type = feature.getType();

        extraLookup = lookupExtra;

        // Where the parent sequence has a null or empty accession, the node name is the sequence
        // name followed by the feature name, so features from sequences without accessions get
        // distinct names (sequence "seqA" and feature "cds1" give "seqA_cds1" only if the feature
        // name itself starts with "_"; the two strings are joined with no separator).
        String featureName = feature.getName();
        Sequence seq = feature.getSequence();
        if(seq != null && seq instanceof RichSequence)
        {
            String accession = ((RichSequence) seq).getAccession();
            if(accession == null || accession.isEmpty())
            {
                featureName = seq.getName()+featureName;
            }
        }
        
        this.setName(featureName);
        
        // set nodes icon
        String icon;
        if(this.type.equals("misc_binding") && restrictionSiteFilter.accept(this.feature))
        {
            icon = renodeNonselectedIcon;
        }
        else
        {
            // enrich turns a plain Location into a RichLocation so the strand can be read; a
            // strand that is not NEGATIVE_STRAND, including an unknown one, selects the positive
            // icon.
            RichLocation richLocation = RichLocation.Tools.enrich(this.feature.getLocation());
            RichLocation.Strand featureStrand = richLocation.getStrand();

            String[] iconType = (String[]) featureIconMap.get(this.type);
            if (iconType == null)
            {
                icon = RichLocation.Strand.NEGATIVE_STRAND.equals(featureStrand)
                        ? featureNegativeIcon
                        : featurePositiveIcon;
            }
            else
            {
                icon = RichLocation.Strand.NEGATIVE_STRAND.equals(featureStrand)
                        ? iconType[1]
                        : iconType[0];
            }
        }
        
        this.setIconBaseWithExtension(icon);
    }
    
    /**
     * Only this constructor attaches a FeatureLiner. It listens to the unwrapped feature returned
     * by getFeature, not to the wrapper held in the field.
     */
    public RichFeatureNode(RichFeature richFeature)
    {
        this(richFeature, null, null);
        this.featureLiner = new FeatureLiner(this.getFeature());
    }
    
    /**
     * Removes every listener the FeatureLiner added and drops it. Calling it again, or on a node
     * that never had a liner, does nothing.
     */
    public void detachFeature()
    {
        if(featureLiner != null)
        {
            featureLiner.detach();
            featureLiner = null;
        }
    }
    
    /**
     * Builds HTML of the form type label, optional name, optional label note, then the location in
     * grey brackets. Restriction sites show the enzyme name, genes show their "gene" note and CDS
     * features show their "product" note.
     */
    @Override
    public String getHtmlDisplayName() 
    {               
        String featureNodeName = "";
        
        // check type
        if(this.type.equals("misc_binding") && restrictionSiteFilter.accept(this.feature))
        {
            String featureTypeLabel = "Restriction Site: ";
            String featureTypeColorTag = "#7d694a";

            featureNodeName += "<font color="+featureTypeColorTag+"> "+featureTypeLabel+"</font>";

            // find out what the restriction is
            RestrictionEnzyme enzyme = FeatureUtilities.extractREFromFeature(this.feature);
            // A palindromic enzyme cuts the same way on both strands, so only a non-palindromic
            // one gets a direction marker: ">" on the positive strand and "<" on the negative
            // strand. On any other strand the plain name is used.
            String enzymeLabel = enzyme.getName();

            if(!enzyme.isPalindromic())
            {
                RichLocation richLocation = RichLocation.Tools.enrich(this.getFeature().getLocation());
                if(richLocation.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
                    enzymeLabel = ">"+enzyme.getName();
                else if(richLocation.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
                    enzymeLabel = "<"+enzyme.getName();
            }

            // The markers are HTML-escaped because the text is rendered as HTML. Only the first
            // "<" and the first ">" are replaced; for example "<Abc" becomes "&lt;Abc" and ">Abc"
            // becomes "&gt;Abc".
            int ltInd = enzymeLabel.indexOf('<');
            if(ltInd != -1)
            {
                String start = enzymeLabel.substring(0, ltInd);
                String end = enzymeLabel.substring(ltInd+1, enzymeLabel.length());
                enzymeLabel = start+"&lt;"+end;
            }

            int gtInd = enzymeLabel.indexOf('>');
            if(gtInd != -1)
            {
                String start = enzymeLabel.substring(0, gtInd);
                String end = enzymeLabel.substring(gtInd+1, enzymeLabel.length());
                enzymeLabel = start+"&gt;"+end;
            }

            featureNodeName += "<font color=#000000>"+enzymeLabel+"</font>";
        }
        else if(this.type.equals("gene"))
        {
            String featureTypeLabel = FeatureUtilities.getFeatureKeyBundle(this.type);
            featureNodeName += "<font color=#7d694a>"+featureTypeLabel+"</font>";
            
            Note note = FeatureUtil.getNote(this.feature, "gene");
            if (note != null)
            {
                String name = note.getValue();
                if (name != null && !name.isEmpty())
                {
                    featureNodeName += ": <font color=#4a4a4a><Strong>"+name+"</strong></font>";
                }
            }
        }
        else if(this.type.equals("CDS"))
        {
            String featureTypeLabel = FeatureUtilities.getFeatureKeyBundle(this.type);
            featureNodeName += "<font color=#7d694a>"+featureTypeLabel+"</font>";
            
            Note note = FeatureUtil.getNote(this.feature, "product");
            if (note != null)
            {
                String name = note.getValue();
                if (name != null && !name.isEmpty())
                {
                    featureNodeName += ": <font color=#4a4a4a><Strong>"+name+"</strong></font>";
                }
            }
        }
        else
        {
            // The other types use the bundle label for the type, and the raw type key when the
            // bundle has no entry for it.
            try
            {
                String featureTypeLabel = FeatureUtilities.getFeatureKeyBundle(type);
                featureNodeName += "<font color=#7d694a>"+featureTypeLabel+"</font>";
            }
            catch (MissingResourceException ex)
            {
                featureNodeName += "<font color=#7d694a>"+type+"</font>";
            }
        }
        
        // A "label" note is appended for every type, including genes and CDS features, so a node
        // can show both a gene name and a label.
        Note note = FeatureUtil.getNote(this.feature, "label");
        if (note != null)
        {
            featureNodeName += "<font color=#7d694a>: </font>";
            
            String name = note.getValue();
            featureNodeName += "<font color=#4a4a4a><Strong>"+name+"</strong></font>";
        }
        
        // add location
        String descriptionFeature = FeatureUtilities.LocationDescription(this.feature);
        // Produces, for example, "... - [12..340]" if LocationDescription returns "12..340"; the
        // bracketed part is whatever that method returns.
        featureNodeName += "<font color=#8a8a8a> - ["+descriptionFeature+"]</font>";

        // compose and return string
        return featureNodeName;
    }

    @Override
    public String getShortDescription()
    {
        // return description
        return FeatureUtilities.getShortDescription(feature);
    }    
    
    /**
     * Returns this node for any requested type that RichFeatureCookie can be assigned to, so a
     * request for Node.Cookie or RichFeatureCookie gets the node itself. Other types are searched
     * first in the node lookup and then in extraLookup.
     */
    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type)
    {           
            if(type.isAssignableFrom(RichFeatureCookie.class))
            {
                return type.cast(this);
            }

            T cookie = super.getLookup().lookup(type);

            if(cookie == null && extraLookup != null)
            {

                // extraLookup is looked up twice: once to check that the result is a Node.Cookie
                // and once to cast it. A null result fails the isInstance check and leaves cookie
                // null.
                if(Node.Cookie.class.isInstance(extraLookup.lookup(type)))
                {
                    cookie = type.cast(extraLookup.lookup(type));
                }
            }

            return cookie;
    }    

    
    @Override
    public Action[] getActions(boolean context)
    {
        return menuActions;
    }

    @Override
    public Action getPreferredAction()
    {
        return menuActions[0];
    }
    
    /**
     * Builds the Properties set: type, location, strand, start, end and length first, then one
     * entry per cross reference, then GC content and Tm for DNA primer_bind features, and finally
     * one entry per note. The sheet is built from the feature's state at the time the method runs.
     */
    @Override
    protected Sheet createSheet()
    {

        final Sheet sheet = Sheet.createDefault();
        final Sheet.Set props = sheet.get(Sheet.PROPERTIES);

        //--- type

        props.put(
            new TypeProperty(this, "type", String.class,
                NbBundle.getMessage(RichFeatureNode.class, "PROP_type"),
                NbBundle.getMessage(RichFeatureNode.class, "HINT_type")));

        props.put(
            new LocationProperty("location",
                NbBundle.getMessage(RichFeatureNode.class, "PROP_location"),
                NbBundle.getMessage(RichFeatureNode.class, "HINT_location")));
                
        props.put(
            new StrandProperty(this, "strand", String.class,
                NbBundle.getMessage(RichFeatureNode.class, "PROP_strand"),
                NbBundle.getMessage(RichFeatureNode.class, "HINT_strand")));
        
        props.put(
            new StartProperty(this, "start", String.class,
                NbBundle.getMessage(RichFeatureNode.class, "PROP_start"),
                NbBundle.getMessage(RichFeatureNode.class, "HINT_start")));
        
        props.put(
            new EndProperty(this, "end", String.class,
                NbBundle.getMessage(RichFeatureNode.class, "PROP_end"),
                NbBundle.getMessage(RichFeatureNode.class, "HINT_end")));
        
        props.put(
            new LengthProperty(this, "length", String.class,
                NbBundle.getMessage(RichFeatureNode.class, "PROP_length"),
                NbBundle.getMessage(RichFeatureNode.class, "HINT_length")));
        
        Set<RankedCrossRef> crossRefs = feature.getRankedCrossRefs();
        for(RankedCrossRef crossRef : crossRefs)
        {
            String dbname = crossRef.getCrossRef().getDbname();
            String accession = crossRef.getCrossRef().getAccession();
            
            // Cross references all use the base name "crossref", so freeName gives them
            // "crossref", "crossref_2", "crossref_3" and so on, and none replaces another in the
            // set.
            props.put(
                new CrossRefProperty(this, freeName(props, "crossref"), String.class,
                    NbBundle.getMessage(RichFeatureNode.class, "PROP_crossref"),
                    NbBundle.getMessage(RichFeatureNode.class, "HINT_crossref"),
                    dbname,
                    accession
                ));
        }
        
        // primers additional sequence properties
        if(this.type.equals("primer_bind"))
        {
            // This cast assumes the parent of a primer_bind feature is a RichSequence.
            RichSequence parentSequence = (RichSequence) this.feature.getParent();
            int featureStart = FeatureUtil.getFeatureLocationStart(this.feature);
            int featureEnd = FeatureUtil.getFeatureLocationEnd(this.feature);
            
            // Swaps the ends so subList gets ascending positions; for example start 80 and end 61
            // become 61..80.
            if(featureStart > featureEnd)
            {
                int initialStart = featureStart;
                featureStart = featureEnd;
                featureEnd = initialStart;
            }
            
            // use feature location in sequence
            SymbolList seqList = (SymbolList) parentSequence.subList(featureStart, featureEnd);
            
            // check if DNA to add proper physical properties
            if(SeqType.isDNA(parentSequence))
            {
                props.put(
                    new GcContentProperty(this, "seqgccontent", String.class,
                        NbBundle.getMessage(SequenceProperties.class, "PROP_seqgccontent"),
                        NbBundle.getMessage(SequenceProperties.class, "HINT_seqgccontent"),
                        seqList));
                
                props.put(
                    new TmProperty(this, "seqtm", String.class,
                        NbBundle.getMessage(SequenceProperties.class, "PROP_seqTm"),
                        NbBundle.getMessage(SequenceProperties.class, "HINT_seqTm"),
                        seqList));
            }
        }        
        
        Set<Note> notes = feature.getNoteSet();
        for(Note note : notes)
        {
            ComparableTerm term = note.getTerm();
            
            // Terms are compared with ==, so a note matches only when FeatureUtil.getTerm returns
            // the very instance the note holds. These two qualifiers get their own editors and are
            // not also added as plain NoteProperty entries.
            if(term == FeatureUtil.getTerm("codon_start"))
            {
                props.put(new CodonStartProperty("codon_start",
                        getBundleText("codon_start", "PROP"),
                        getBundleText("codon_start", "HINT")));
                continue;
            }
            
            if(term == FeatureUtil.getTerm("transl_table"))
            {
                props.put(new TranslTableProperty("transl_table",
                        getBundleText("transl_table", "PROP"),
                        getBundleText("transl_table", "HINT")));
                continue;
            }            
            
            // Other qualifiers are named after their term. A repeated qualifier such as a second
            // "note" becomes "note_2", and its label and hint come from getBundleText.
            props.put(
                new NoteProperty(
                    freeName(props, term.getName()),
                    getBundleText(term.getName(), "PROP"),
                    getBundleText(term.getName(), "HINT"), note));
        }
        
        return sheet;
    }

    /**
     * The name itself, or, where the set already holds a property of that name, the name with
     * "_2", "_3", ... appended, so repeated cross references and qualifiers all show.
     */
    private static String freeName(Sheet.Set props, String name)
    {
        String free = name;
        for(int i = 2; props.get(free) != null; i++)
        {
            free = name + "_" + i;
        }
        return free;
    }
    
    /**
     * Get the % of nucleotide residues in the sequence that are G or C.
     *
     * @param seqList  the <code>SymbolList</code> to process
     * @return  GC content as a percentage string
     */
    protected String SeqGCContent(final SymbolList seqList)
    {
        double value = SeqUtilities.GCContent(seqList);
        value = Math.rint(10.0 * 100.0 * value);

        return String.valueOf(value / 10.0) + "%";
    }

    /**
     * Get the approximate PCR Tm (Melting Temperature) of the oligonucleotide sequence.
     *
     * @param seqList  the <code>SymbolList</code> to process
     * @return  tm value in degrees Celsius, or a message if the sequence is not an oligo
     */
    protected String SeqTm(final SymbolList seqList)
    {
        String result;

        if((seqList.length() < 8) || (seqList.length() > 100))
        {
            result = NbBundle.getMessage(SeqElementNode.class, "LB_notoligo");
        }
        else
        {
            double value = MeltingTemperature.getPCRTm(seqList);
            result = String.valueOf(value) + "\u00b0C [PCR]";
        }

        return result;
    }


    /**
     * Looks up "<attribute>_<text>" in this class's bundle. A missing HINT key falls back to the
     * PROP key, a missing PROP or other key is logged and returns the raw text, and a missing
     * ERROR key rethrows. For a qualifier "gene": HINT_gene is tried, then PROP_gene, then "gene"
     * itself.
     */
    private String getBundleText(String text, String attribute)
    {
        String key = text;
        
        try
        {
            return NbBundle.getMessage(RichFeatureNode.class, attribute+"_"+key);
        }
        catch (MissingResourceException ex)
        {
            String subattr;
            switch(attribute)
            {
                case "ERROR":
                    throw ex;
                case "HINT":
                    subattr = "PROP";
                    break;
                default:
                    LOG.log(Level.INFO, "Missing feature resource for key: {0}", key);
                    return key;
            }
            
            return getBundleText(text, subattr);
        }
    }
    
    /**
     * Unwraps a FeatureShadow through getShadow and returns any other feature as stored.
     */
    @Override
    public RichFeature getFeature()
    {
        if (feature instanceof FeatureShadow)
        {
            return ((FeatureShadow)feature).getShadow();
        }
        return feature;
    }

    /**
     * Returns a single new RichSequence holding the feature's symbols and a description of the
     * form "Feature: <label> at position <min> on <parent name>". A restriction site gets
     * "Restriction Enzyme <name>" in place of the Feature part. The result is an empty array when
     * getSymbols throws IllegalArgumentException.
     */
    @Override
    public Sequence[] getSequences()
    {
        final Sequence[] returnSequences = new Sequence[0];
        final RichFeature richFeature = feature;
        
        SymbolList symbolList;
        try
        {
            symbolList = richFeature.getSymbols();
        }
        catch(IllegalArgumentException iarg)
        {
            // no symbols available for this feature
            return returnSequences;
        }
        
        String description = "";
        
        RichIdentifier key = RichIdentifier.createFromName(richFeature.getName());

        // Unlike the earlier step, this part needs a parent; it casts the parent to RichSequence
        // without checking.
        RichSequence parentSeq = (RichSequence) richFeature.getParent();
        String parentName = parentSeq.getName();

        RestrictionEnzyme enzyme;

        if ((enzyme = FeatureUtilities.extractREFromFeature(richFeature)) != null)
        {
            description += "Restriction Enzyme " + enzyme.getName();
        } 
        else
        {
            // The label note takes priority; without one, the label is the bundle text for the
            // feature's type term.
            String label;
            Note note = FeatureUtil.getNote(richFeature, "label");
            if(note != null)
            {
                label = note.getValue();
            }
            else
            {
                String featureType = richFeature.getTypeTerm().getName();
                label = FeatureUtilities.getFeatureKeyBundle(featureType);
            }
            
            description += "Feature: " + label;
        }
        // getMin is the lowest position of the location, so a negative-strand or split feature is
        // reported by its leftmost base.
        description += " at position " + richFeature.getLocation().getMin() + " on " + parentName;
        
        // configure and produce
        key.setDescription(description);
        Sequence seq = RichSequenceFactory.createSimpleRichSequence(key, symbolList);
        
        return new Sequence[]{seq};
    }

    /**
     * A fixed value that is the same for every feature node and does not depend on the feature.
     */
    @Override
    public int getSeqPosition()
    {
        return 300;
    }
    
    /**
     * Menu action that deletes every feature in the global selection.
     */
    static class DeleteFeatureAction extends AbstractAction
    {
        public DeleteFeatureAction()
        {
            this.putValue(AbstractAction.NAME, NbBundle.getMessage(RichFeatureNode.class, "LBL_delete"));
            this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/seqcore/resources/delete.gif")));
        }

        /**
         * Every selected RichFeatureCookie is passed to DeleteFeaturesTask, but the sequence comes
         * from the first cookie's feature only. The task runs on the default RequestProcessor, not
         * on the event thread.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            final Lookup contextActions = Utilities.actionsGlobalContext();
            final Collection<? extends RichFeatureCookie> richFeatureCookies = contextActions.lookupAll(RichFeatureCookie.class);
            if(richFeatureCookies.isEmpty()) return;

            final Iterator<? extends RichFeatureCookie> richFeatureCookieIt = richFeatureCookies.iterator();
            if (!richFeatureCookieIt.hasNext()) return;

            final RichFeatureCookie richFeatureCookie = richFeatureCookieIt.next();
            final RichFeature feature = richFeatureCookie.getFeature();
            final RichSequence richSequence = (RichSequence) feature.getParent();

            Runnable deletionTask = new DeleteFeaturesTask(this, richFeatureCookies, richSequence);

            RequestProcessor.getDefault().post(deletionTask);
        }
    }

    /**
     * Menu action, also the node's preferred action, that shows the parent sequence and then
     * selects the chosen features in its viewer.
     */
    static class SelectFeatureAction extends AbstractAction
    {
        public SelectFeatureAction()
        {
            this.putValue(AbstractAction.NAME, NbBundle.getMessage(RichFeatureNode.class, "LBL_viewerselect"));
            this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/seqcore/resources/feature.gif")));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final Lookup contextActions = Utilities.actionsGlobalContext();
            final Collection<? extends RichFeatureCookie> richFeatureCookies = contextActions.lookupAll(RichFeatureCookie.class);
            if(richFeatureCookies.isEmpty()) return;

            final Iterator<? extends RichFeatureCookie> richFeatureCookieIt = richFeatureCookies.iterator();
            if (!richFeatureCookieIt.hasNext()) return;

            final RichFeatureCookie richFeatureCookie = richFeatureCookieIt.next();
            final RichFeature feature = richFeatureCookie.getFeature();
            final RichSequence richSequence = (RichSequence) feature.getParent();
            // The viewer is opened first through the SeeCookie of an AtomicModifiable sequence.
            // Selection is queued with invokeLater so it runs on the event thread after the view
            // call returns; a sequence of any other kind skips the view step and is still
            // selected.
            if (richSequence instanceof AtomicModifiable)
            {
                SeeCookie seeCookie = ((AtomicModifiable)richSequence).getCookie(SeeCookie.class);
                if(seeCookie != null) seeCookie.view();
            }
            
            SwingUtilities.invokeLater(new SelectFeaturesTask(this, richFeatureCookies, richSequence));
        }
    }

    /**
     * Listens to one feature and refreshes the owning node's display name after any change to its
     * location, its annotation, or the term or value of any of its notes.
     */
    final class FeatureLiner implements ChangeListener
    {
        private final RichFeature feature;
        private RichFeatureNode owner;
        
        /**
         * Registers for location and annotation changes, then for the term and value of every
         * existing note. Notes added later are picked up in postChange.
         */
        private FeatureLiner(RichFeature feature)
        {
            this.owner = RichFeatureNode.this;
            
            this.feature = feature;
            this.feature.addChangeListener(this, RichFeature.LOCATION);
            RichAnnotation annotation = this.feature.getRichAnnotation();

            annotation.addChangeListener(this, Annotatable.ANNOTATION);
            // add all pairs
            Set<Note> noteSet = this.feature.getNoteSet();
            for(Note note : noteSet)
            {
                this.attachNote(note);
            }
        }
        
        /**
         * Removes the same listeners the constructor added, using the notes present at detach
         * time; notes that were removed earlier already lost their listeners in postChange.
         */
        public final void detach()
        {
            this.feature.removeChangeListener(this, RichFeature.LOCATION);
            RichAnnotation annotation = this.feature.getRichAnnotation();
            annotation.removeChangeListener(this, Annotatable.ANNOTATION);
            // remove pairs
            Set<Note> noteSet = this.feature.getNoteSet();
            for(Note note : noteSet)
            {
                this.detachNote(note);
            }
        }
        
        private void attachNote(Note note)
        {
            note.addChangeListener(this, Note.TERM);
            note.addChangeListener(this, Note.VALUE);
        }
        
        private void detachNote(Note note)
        {
            note.removeChangeListener(this, Note.TERM);
            note.removeChangeListener(this, Note.VALUE);
        }
        
        /**
         * Does nothing and never throws, so this listener never vetoes a change.
         */
        @Override
        public final void preChange (final ChangeEvent event)
            throws ChangeVetoException
        {
            // bypass and do nothing
        }

        /**
         * For an annotation event, a new note with no previous note is an addition and gets
         * listeners; a previous note with no new note is a removal and loses them; a replacement,
         * with both set, changes no listeners. Every event, of any type, ends with a display name
         * refresh.
         */
        @Override
        public final void postChange (final ChangeEvent e)
        {
            
            ChangeEvent event = e;
            ChangeType type = event.getType();
            if(Annotatable.ANNOTATION == type)
            { 
                LOG.log(Level.FINE, "FeatureLiner: Feature annotation change: {0}", ((event.getChange() == null) ? "null" : event.getChange().toString()));

                Note newNote =  (Note) event.getChange();
                Note oldNote =  (Note) event.getPrevious();
                
                if((newNote != null) && (oldNote == null))
                {
                    attachNote(newNote);
                }
                else if((newNote == null) && (oldNote != null))
                {
                    detachNote(oldNote);
                }
            }
            else if(Note.TERM ==  type)
            {
                LOG.fine("FeatureLiner: Note term change");
            }
            else if(Note.VALUE == type)
            {
                LOG.fine("FeatureLiner: Note value change");
            }
            
            // refresh the node's display name
            owner.fireDisplayNameChange(null, owner.getDisplayName());
        }
    }

    /**
     * Editable property for one note's value. Reads go straight to the note, and writes are done
     * by NoteUpdateTask.
     */
    final class NoteProperty extends PropertySupport<String>
    {
        private RichFeatureNode owner;

        public NoteProperty(String name, String displayName, String shortDescription, Note note)
        {
            super(name, String.class, displayName, shortDescription, true, true);

            this.owner = RichFeatureNode.this;
            this.note = note;
        }

        final Note note;

        private String getNoteValue() throws IllegalAccessException, InvocationTargetException
        {
            return note.getValue();
        }


        /**
         * A value equal to the current one, or a feature whose parent is not a RichSequence,
         * leaves everything unchanged. Otherwise the update task is posted to the default
         * RequestProcessor.
         */
        @Override
        public final void setValue (String value)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
            if(value.equals(getNoteValue())) return;

            Object parent = owner.feature.getParent();
            if(parent == null || !(parent instanceof RichSequence)) return;

            final RichSequence richSequence = (RichSequence) parent;

            Runnable updateTask = new NoteUpdateTask(this, value, richSequence);

            RequestProcessor.getDefault().post(updateTask);
        }
        
        @Override
        public final String getValue()
            throws IllegalAccessException, InvocationTargetException {
            return getNoteValue();
        }
    }


    /**
     * Editable property for the transl_table qualifier, shown through TranslationTableEditor.
     */
    final class TranslTableProperty extends PropertySupport<String>
    {
        public TranslTableProperty(String name, String displayName, String shortDescription)
        {
            super(name, String.class, displayName, shortDescription, true, true);
        }

        /**
         * Reads the table number from the note and defaults to 1 when there is none; a non-numeric
         * note value makes Integer.parseInt throw NumberFormatException. The number is turned into
         * its display text by TranslationTableEditor.getTable.
         */
        private String getTranslTable() throws IllegalAccessException, InvocationTargetException
        {
            int tableValue = 1;
            Note note = FeatureUtil.getNote(feature, "transl_table");
            if(note != null)
            {
                tableValue = Integer.parseInt(note.getValue());
            }

            return TranslationTableEditor.getTable(tableValue);
        }


        @Override
        public final PropertyEditor getPropertyEditor()
        {
            return new TranslationTableEditor();
        }

        /**
         * Works only when the feature already has a transl_table note and a RichSequence parent.
         * An unchanged value returns at once. TranslationTableEditor.getTableNumber returning 0
         * counts as an invalid choice and shows ERROR_transltable; any other number goes to
         * TranslationNoteUpdateTask on the default RequestProcessor.
         */
        @Override
        public final void setValue (String value)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException
        {
            Note note = FeatureUtil.getNote(feature, "transl_table");
            if(note == null) return;

            final RichFeatureNode featureNode = outerNode();
            final Object parent = featureNode.feature.getParent();
            if(parent == null || !(parent instanceof RichSequence)) return;

            final RichSequence richSequence = (RichSequence) parent;
            if(value.equals(getTranslTable())) return;
            
            int table = TranslationTableEditor.getTableNumber(value);
            if(table == 0)
            {
                NotifyDescriptor descriptor = new NotifyDescriptor.Message(NbBundle.getMessage(RichFeatureNode.class, "ERROR_transltable"),
                        NotifyDescriptor.Message.INFORMATION_MESSAGE);

                DialogDisplayer.getDefault().notify(descriptor);
                return;
            }

            Runnable updateTask = new TranslationNoteUpdateTask(this, note, table, richSequence);

            RequestProcessor.getDefault().post(updateTask);
        }

        RichFeatureNode outerNode()
        {
            return RichFeatureNode.this;
        }

        @Override
        public final String getValue()
            throws IllegalAccessException, InvocationTargetException {
            return getTranslTable();
        }
    }


    /**
     * Editable Integer property for the codon_start qualifier.
     */
    final class CodonStartProperty extends PropertySupport<Integer>
    {
        public CodonStartProperty(String name, String displayName, String shortDescription)
        {
            super(name, Integer.class, displayName, shortDescription, true, true);
        }

        /**
         * Defaults to 1 when there is no codon_start note, and parses the note's value otherwise.
         */
        private Integer getCodonStart() throws IllegalAccessException, InvocationTargetException
        {
            Note note;

            int codonStart = 1;
            note = FeatureUtil.getNote(feature, "codon_start");
            if(note != null) codonStart = Integer.parseInt(note.getValue());

            return codonStart;
        }

        /**
         * Accepts only 1, 2 or 3, and only when a codon_start note and a RichSequence parent
         * exist. For example, 4 or 0 shows ERROR_codon_start and changes nothing, and the current
         * value returns silently. The checks run in that order, so an unchanged value is never
         * reported as invalid.
         */
        @Override
        public final void setValue (Integer value)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException
        {
            final Note note = FeatureUtil.getNote(RichFeatureNode.this.feature, "codon_start");
            if(note == null) return;

            final RichFeatureNode featureNode = outerNode();
            final Object parent = featureNode.feature.getParent();
            if(parent == null || !(parent instanceof RichSequence)) return;

            final RichSequence richSequence = (RichSequence) parent;
            final int intValue = value.intValue();


            if(intValue == getCodonStart()) return;
            if ((intValue <= 0) || (intValue > 3))
            {
                NotifyDescriptor descript = new NotifyDescriptor.Message(NbBundle.getMessage(RichFeatureNode.class, "ERROR_codon_start"),
                        NotifyDescriptor.Message.INFORMATION_MESSAGE);

                DialogDisplayer.getDefault().notify(descript);
                return;
            }

            Runnable updateTask = new TranslationNoteUpdateTask(outerNode(), note, intValue, richSequence);

            RequestProcessor.getDefault().post(updateTask);
        }

        RichFeatureNode outerNode()
        {
            return RichFeatureNode.this;
        }

        @Override
        public final Integer getValue()
            throws IllegalAccessException, InvocationTargetException {
            return getCodonStart();
        }
    }

    /**
     * Editable property that shows the feature location as a GenBank location string, such as
     * "complement(10..50)", and parses edits back into a RichLocation.
     */
    final class LocationProperty extends PropertySupport<String>
    {
        public LocationProperty(String name,
                                String displayName,
                                String shortDescription)
        {
            super(name, String.class, displayName, shortDescription, true, true);
        }

        /**
         * Checks the new location in this order: it must parse, its parts must be in the order
         * LocationUtil.verifyLocationOrder requires, its maximum must not exceed the parent
         * sequence length, and it must differ from the current location. Every failed check except
         * the last shows the same ERROR_location message.
         */
        @Override
        public final void setValue (final String value)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException
        {
            final RichLocation newLoc;

            // parse the new location
            try
            {
                newLoc = GenbankLocationParser.parseLocation(RichObjectFactory.getDefaultNamespace(), "", value);
            }
            catch (ParseException ex)
            {
                NotifyDescriptor descriptor = new NotifyDescriptor.Message(NbBundle.getMessage(RichFeatureNode.class, "ERROR_location"),
                        NotifyDescriptor.Message.INFORMATION_MESSAGE);

                DialogDisplayer.getDefault().notify(descriptor);
                return;
            }

            final RichFeatureNode fnode = outerNode();
            final FeatureHolder parent = fnode.feature.getParent();
            RichSequence richSequence;
            if (parent instanceof RichSequence)
            {
                richSequence = (RichSequence) parent;
                // A circular parent gives the parsed location the sequence length as its circular
                // length before the order and equality checks, so these checks see the location in
                // its final form.
                if (richSequence.getCircular())
                {
                    newLoc.setCircularLength(richSequence.length());
                }
            }
            
            // check location order
            if(!LocationUtil.verifyLocationOrder(newLoc, true))
            {
                NotifyDescriptor descriptor = new NotifyDescriptor.Message(NbBundle.getMessage(RichFeatureNode.class, "ERROR_location"),
                        NotifyDescriptor.Message.INFORMATION_MESSAGE);

                DialogDisplayer.getDefault().notify(descriptor);
                return;
            }
            
            // location must not exceed the sequence length
            if(fnode.feature.getParent() instanceof Sequence)
            {
                if(newLoc.getMax() > ((Sequence) fnode.feature.getParent()).length())
                {
                    NotifyDescriptor descriptor = new NotifyDescriptor.Message(NbBundle.getMessage(RichFeatureNode.class, "ERROR_location"),
                            NotifyDescriptor.Message.INFORMATION_MESSAGE);

                    DialogDisplayer.getDefault().notify(descriptor);
                    return;
                }
            }
            
            // check if different that current value
            if(RichLocation.Tools.enrich(fnode.feature.getLocation()).equals(newLoc)) return;

            // Only a RichSequence parent gets the update; a location whose parent is any other
            // holder passes the checks but is dropped here without a message.
            if((newLoc == null) || (parent == null) || (!(parent instanceof RichSequence)))
            {
                return;
            }

            Runnable updateTask = new LocationUpdateTask(this, newLoc, parent);

            RequestProcessor.getDefault().post(updateTask);
        }

        RichFeatureNode outerNode()
        {
            return RichFeatureNode.this;
        }

        /**
         * Enriches the current location before writing it, so a plain Location is also shown in
         * GenBank syntax.
         */
        @Override
        public final String getValue()
            throws IllegalAccessException, InvocationTargetException
        {
            return GenbankLocationParser.writeLocation(RichLocation.Tools.enrich(feature.getLocation()));
        }
    }


}
