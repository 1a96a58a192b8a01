package org.taldavik.modules.seqcore.sequences.export;

import java.util.prefs.PreferenceChangeListener;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Settings for exporting nodes.
 */
public class ExportSettings {
    
    /**
     * Keys for values stored in this module's NbPreferences node; renaming one orphans any value
     * already saved under the old key.
     */
    public static final String PROP_EXPORTDNAAPPEN="exportdnaappen";
    public static final String PROP_DNAEXPORTFORMAT="dnaexportformat";
    public static final String PROP_ALLDNAEXPORTFORMAT="alldnamexportformat";
    public static final String PROP_EXPORTPROTEINAPPEN="exportproteinappen";
    public static final String PROP_PROTEINEXPORTFORMAT="proteinexportformat";
    public static final String PROP_ALLPROTEINEXPORTFORMAT="allproteinexportformat";
    public static final String PROP_ALLEXPORTAPPEN="allexportappen";
    
    /**
     * Only these names pass the DNA format setters; the template and extension getters test for
     * "FASTA" and "EMBL" and treat anything else as GenBank.
     */
    static final String[] dnaFormats = {"FASTA","GenBank","EMBL"};
    /**
     * Only these names pass the protein format setters; the template and extension getters test
     * for "GenPept" and "UniProt" and treat anything else as FASTA.
     */
    static final String[] proteinFormats = {"FASTA","GenPept","UniProt"};
    
    /**
     * Created eagerly at class load; holds no state, since every value is read from and written to
     * preferences on each call.
     */
    private static ExportSettings instance = new ExportSettings();
    
    public static ExportSettings getDefault() {
        return instance;
    }
    
    /**
     * Listeners are attached to the module's preferences node, so they also fire for changes made
     * through any other handle on that node.
     */
    public void addPreferenceChangeListener(PreferenceChangeListener listener) {
        NbPreferences.forModule(ExportSettings.class).addPreferenceChangeListener(listener);
    }
    
    public void removePreferenceChangeListener(PreferenceChangeListener listener) {
        NbPreferences.forModule(ExportSettings.class).removePreferenceChangeListener(listener);
    }
    
    public String displayName() {
        return NbBundle.getMessage(ExportSettings.class, "CTL_Export_Option");
    }
    
    public HelpCtx getHelpCtx() {
        return new HelpCtx(ExportSettings.class);
    }
    
    /**
     * Set the seminal appendix for an exported DNA sequence.
     */
    public void setExportDNAAppendix(String appendix) {
        NbPreferences.forModule(ExportSettings.class).put(PROP_EXPORTDNAAPPEN,appendix);
    }
    
    /**
     * Get the seminal appendix for an exported DNA sequence.
     */
    public String getExportDNAAppendix() {
        // Returns "_sub" until a value has been stored.
        return NbPreferences.forModule(ExportSettings.class).get(PROP_EXPORTDNAAPPEN,"_sub");
    }
    
    /**
     * Get the DNA export template path
     */
    public String getDNAExportTemplate() {
        // Must stay in step with getDNAExportExtension: FASTA gives "fasta", EMBL gives "embl",
        // and GenBank or any other stored value gives "gb".
        String format = getDNAExportFormat();
        if (format.equals("FASTA"))
            return "/Templates/Sequences/untitled.fasta";
        if (format.equals("EMBL"))
            return "/Templates/Sequences/untitled.embl";
        return "/Templates/Sequences/untitled.gb";        
    }
    
    /**
     * Get the distinct all DNA export template path
     */
    public String getAllDNAExportTemplate() {
        // Uses the folder-wide format, which defaults to FASTA, not the single-sequence one, which
        // defaults to GenBank.
        String format = getAllDNAExportFormat();
        if (format.equals("FASTA"))
            return "/Templates/Sequences/untitled.fasta";
        if (format.equals("EMBL"))
            return "/Templates/Sequences/untitled.embl";
        return "/Templates/Sequences/untitled.gb";        
    }
    
    /**
     * Get the DNA export template extension
     */
    public String getDNAExportExtension() {
        // Extension without a leading dot, matching the suffix of the path from
        // getDNAExportTemplate.
        String format = getDNAExportFormat();
        if (format.equals("FASTA"))
            return "fasta";
        if (format.equals("EMBL"))
            return "embl";
        return "gb";
    }
    
    /**
     * Set the prefered export format.
     */
    public void setDNAExportFormat(String format) {
        // Linear search of dnaFormats with a case-sensitive match; a null or unknown name throws
        // IllegalArgumentException before anything is stored.
        int i = 0;
        boolean found = false;
        while (i<ExportSettings.dnaFormats.length) {
            if (ExportSettings.dnaFormats[i].equals(format)) {
                found = true;
                break;
            }
            i++;
        }
        if (!found)
            throw new IllegalArgumentException();
                    
        NbPreferences.forModule(ExportSettings.class).put(PROP_DNAEXPORTFORMAT, format);
    }
    
    /**
     * Get the prefered export format.
     */
    public String getDNAExportFormat() {
        // Default "GenBank" when nothing is stored; the value is not checked again on read.
        return NbPreferences.forModule(ExportSettings.class).get(PROP_DNAEXPORTFORMAT, "GenBank");
    }
    
    /**
     * Set the prefered distinct all (folder) export format.
     */
    public void setAllDNAExportFormat(String format) {
        int i = 0;
        boolean found = false;
        while (i<ExportSettings.dnaFormats.length) {
            if (ExportSettings.dnaFormats[i].equals(format)) {
                found = true;
                break;
            }
            i++;
        }
        if (!found)
            throw new IllegalArgumentException();
        NbPreferences.forModule(ExportSettings.class).put(PROP_ALLDNAEXPORTFORMAT, format);
    }
    
    /**
     * Get the prefered all (folder) export format.
     */
    public String getAllDNAExportFormat() {
        // Default "FASTA", which differs from the single-sequence DNA default.
        return NbPreferences.forModule(ExportSettings.class).get(PROP_ALLDNAEXPORTFORMAT, "FASTA");
    }
    
    /**
     * Set the seminal appendix for an exported protein sequence.
     */
    public void setExportProteinAppendix(String appendix) {
        NbPreferences.forModule(ExportSettings.class).put(PROP_EXPORTPROTEINAPPEN,appendix);
    }
    
    /**
     * Get the seminal appendix for an exported protein sequence.
     */
    public String getExportProteinAppendix() {
        // Returns "_pro" until a value has been stored.
        return NbPreferences.forModule(ExportSettings.class).get(PROP_EXPORTPROTEINAPPEN,"_pro");
    }

    /**
     * Get the Protein export template path
     */
    public String getProteinExportTemplate() {
        // Must stay in step with getProteinExportExtension: GenPept gives "gp", UniProt gives
        // "pro", and anything else gives "fasta".
        String format = getProteinExportFormat();
        if (format.equals("GenPept"))
            return "/Templates/Sequences/untitled.gp";
        if (format.equals("UniProt"))
            return "/Templates/Sequences/untitled.pro";
        return "/Templates/Sequences/untitled.fasta";        
    }    
    
    /**
     * Get the distinct all folder Protein export template path
     */
    public String getAllProteinExportTemplate() {
        String format = getAllProteinExportFormat();
        if (format.equals("GenPept"))
            return "/Templates/Sequences/untitled.gp";
        if (format.equals("UniProt"))
            return "/Templates/Sequences/untitled.pro";
        return "/Templates/Sequences/untitled.fasta";        
    }
    
    /**
     * Get the Protein export extension
     */
    public String getProteinExportExtension() {
        String format = getProteinExportFormat();
        if (format.equals("GenPept"))
            return "gp";
        if (format.equals("UniProt"))
            return "pro";
        return "fasta";
    }     

    /**
     * Set the prefered protein export format.
     */
    public void setProteinExportFormat(String format) {
        // Same check as setDNAExportFormat, but against proteinFormats; "GenBank" and "EMBL" are
        // rejected here.
        int i = 0;
        boolean found = false;
        while (i<ExportSettings.proteinFormats.length) {
            if (ExportSettings.proteinFormats[i].equals(format)) {
                found = true;
                break;
            }
            i++;
        }
        if (!found)
            throw new IllegalArgumentException();
                    
        NbPreferences.forModule(ExportSettings.class).put(PROP_PROTEINEXPORTFORMAT, format);
    }
    
    /**
     * Get the prefered protein export format.
     */
    public String getProteinExportFormat() {
        // Default "GenPept", while the folder-wide protein default is "FASTA".
        return NbPreferences.forModule(ExportSettings.class).get(PROP_PROTEINEXPORTFORMAT, "GenPept");
    }
    
    /**
     * Set the prefered distinct all (folder) export format for proteins.
     */
    public void setAllProteinExportFormat(String format) {
        int i = 0;
        boolean found = false;
        while (i<ExportSettings.proteinFormats.length) {
            if (ExportSettings.proteinFormats[i].equals(format)) {
                found = true;
                break;
            }
            i++;
        }
        if (!found)
            throw new IllegalArgumentException();
        NbPreferences.forModule(ExportSettings.class).put(PROP_ALLPROTEINEXPORTFORMAT, format);
    }
    
    /**
     * Get the prefered all (folder) export format for proteins.
     */
    public String getAllProteinExportFormat() {
        return NbPreferences.forModule(ExportSettings.class).get(PROP_ALLPROTEINEXPORTFORMAT, "FASTA");
    }    
    
    /**
     * Set the seminal appendix for an exported all folder path.
     */
    public void setExportAllAppendix(String appendix) {
        NbPreferences.forModule(ExportSettings.class).put(PROP_ALLEXPORTAPPEN,appendix);
    }
    
    /**
     * Get the seminal appendix for an exported all (folder) path.
     */
    public String getExportAllAppendix() {
        // Returns "_all" until a value has been stored.
        return NbPreferences.forModule(ExportSettings.class).get(PROP_ALLEXPORTAPPEN,"_all");
    }
    
}
