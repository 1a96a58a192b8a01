/*
 * Shows one restriction site on a sequence as a node whose property sheet describes the enzyme
 * that cuts there. The constructor stores the enzyme and uses its name as both node name and
 * display name. createSheet takes the inherited sheet, drops its generic location entries and adds
 * read-only entries for name, position, recognition sequence, cutting size, palindrome flag,
 * isoschizomers and suppliers. Each entry computes its value when getValue is called, reading the
 * enzyme, the feature or RestrictionEnzymeManager, so nothing is stored on the node beyond the
 * enzyme itself.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;
import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.biojavax.bio.seq.RichFeature;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

public class RestrictionSiteNode extends RichFeatureNode {
    
    public static final String PROP_RENAME = "siterename"; // NOI18N
    public static final String PROP_SITE = "siteposition"; // NOI18N
    public static final String PROP_RECSEQ = "siterecseq"; // NOI18N
    public static final String PROP_CUTTINGSIZE = "sitesize"; // NOI18N
    public static final String PROP_PALINDROME = "sitepalindrome"; // NOI18N
    public static final String PROP_ISOSCHIZO = "siteisochizomer"; // NOI18N
    public static final String PROP_SUPPLIERS = "sitesuppliers"; // NOI18N
    
    /**
     * Set once in the constructor and read by every property getter in createSheet;
     * package-private, so other classes in this package can reach it too.
     */
    RestrictionEnzyme enzyme;
    
    static {
        Logger.getLogger(RestrictionSiteNode.class.getName());
    }
    
    public RestrictionSiteNode(RichFeature feature, RestrictionEnzyme enzyme,
            Lookup actionContext, Lookup nodeLookup){
        // The superclass is built first, so the feature is in place before the enzyme is stored
        // and the node is renamed.
        super(feature, actionContext, nodeLookup);
        this.enzyme = enzyme;
        // A null enzyme throws NullPointerException here, before the node is fully set up.
        setName(enzyme.getName());
        setDisplayName(enzyme.getName());
    }
    
    public RestrictionSiteNode(RichFeature feature, RestrictionEnzyme enzyme){
        // Convenience form for callers with no action context or node lookup; both are passed on
        // as null.
        this(feature, enzyme, null, null);
    }
    
    public RestrictionEnzyme getRE() {
        return enzyme;
    }
    
    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();
        // Works on the inherited properties set: the location, strand, start and end entries are
        // removed and replaced by a single position entry plus enzyme data.
        Sheet.Set set = sheet.get(Sheet.PROPERTIES);
        
        //remove generic props
        set.remove("location");
        set.remove("strand");
        set.remove("start");
        set.remove("end");
        
        
        //Add custom stuff
        
        //name
        set.put(new PropertySupport.ReadOnly<String>(
                PROP_RENAME, 
                String.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_name"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_name")) {

            @Override
            public final String getValue() throws
                    IllegalAccessException, InvocationTargetException {
                return enzyme.getName();
            }
        });
        
        //position
        set.put(new PropertySupport.ReadOnly<Integer>(
                PROP_SITE, 
                int.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_position"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_position")) {

            @Override
            public final Integer getValue() throws
                    IllegalAccessException, InvocationTargetException {
                // Position is the start of the feature's location as FeatureUtil computes it; the
                // property type is int.class while the value is boxed to Integer.
                return FeatureUtil.getFeatureLocationStart(getFeature());
            }
        });
        
        //REbase recognition sequence
        set.put(new PropertySupport.ReadOnly<String>(
                PROP_RECSEQ, 
                String.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_cutsite"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_cutsite")) {

            @Override
            public final String getValue() throws
                    IllegalAccessException, InvocationTargetException {
                // Looked up through the manager by enzyme name rather than read from the enzyme
                // instance.
                return RestrictionEnzymeManager.getRecognitionSequence(enzyme.getName());
            }
        });

        // cutting size displayed as integer if it is one,
        // otherwise as double
        set.put(new PropertySupport.ReadOnly<String>(
                PROP_CUTTINGSIZE, 
                String.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_cuttingsize"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_cuttingsize")) {

            @Override
            public final String getValue() throws
                    IllegalAccessException, InvocationTargetException {
                // workaround for inability of RE to return cutting size as an integer
                // and thus display it as one
                double d = enzyme.getCuttingSize();
                // Truncating cast; comparing the remainder against zero tells whole numbers apart.
                // For example, 4.0 gives i = 4 and a remainder of 0, so "4" is shown; 4.5 gives a
                // remainder of 0.5, so "4.5" is shown.
                int i = (int) d;
                if ( d - i == 0 ) {
                    return Integer.toString(i);
                }
                return Double.toString( d );
            }
        });

        //REbase pallidrome
        set.put(new PropertySupport.ReadOnly<Boolean>(
                PROP_PALINDROME, 
                Boolean.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_palindrome"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_palindrome")) {

            @Override
            public final Boolean getValue() throws
                    IllegalAccessException, InvocationTargetException {
                return enzyme.isPalindromic();
            }
        });
        
        //REbase isoschizomers
        set.put(new PropertySupport.ReadOnly<String>(
                PROP_ISOSCHIZO, 
                String.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_isoschizo"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_isoschizo")) {

            @Override
            public final String getValue() throws
                    IllegalAccessException, InvocationTargetException {
                // Raw Set from the manager; each element is cast to RestrictionEnzyme below, so a
                // non-enzyme element would throw ClassCastException.
                Set isoschizomers = RestrictionEnzymeManager.getIsoschizomers(enzyme.getName());
                StringBuilder sb = new StringBuilder();
                for(Iterator i = isoschizomers.iterator(); i.hasNext(); ){
                    sb.append(((RestrictionEnzyme) i.next()).getName());
                    // The space goes only between names, so {A, B} becomes "A B" with no trailing
                    // space.
                    if(i.hasNext())
                        sb.append(' ');
                }
                String s = sb.toString();
                // An enzyme with no isoschizomers leaves the builder empty, and the localized
                // placeholder message is shown instead of a blank cell.
                if (s == null || s.isEmpty()) {
                    s = NbBundle.getMessage(RestrictionSiteNode.class, "VAL_noisoschiz");
                }
                return s;
            }
        });
        
        //REbase suppliers
        set.put(new PropertySupport.ReadOnly<String>(
                PROP_SUPPLIERS, 
                String.class,
                NbBundle.getMessage(RestrictionSiteNode.class, "PROP_suppliers"),
                NbBundle.getMessage(RestrictionSiteNode.class, "HINT_suppliers")) {

            @Override
            public final String getValue() throws
                    IllegalAccessException, InvocationTargetException {
                // Supplier text comes straight from the manager for this enzyme, unformatted.
                return RestrictionEnzymeManager.getSuppliers(enzyme) ;
            }
        });  
        // Returns the inherited sheet, modified in place.
        return sheet;
    }
}
