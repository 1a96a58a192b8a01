/*
 * Builds a plain-text protein report for each selected sequence and writes it to an output tab.
 * Each sequence is trimmed of one trailing stop and checked for internal stops. Only stop-free
 * sequences get the residue count, molecular weight, isoelectric point, composition,
 * charged-residue totals, extinction coefficients, absorbance, aliphatic index and GRAVY. A single
 * pass fills a symbol-to-count map that feeds every later figure. The hydropathicity sum and the
 * per-residue counters are filled as side effects of printing the composition, and the molecular
 * weight is reused for absorbance, so these sections must run in this order.
 */
package org.taldavik.modules.seqcore.actions.properties;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mellavio.modules.biocore.actions.SeqPROTEINAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.IsoelectricPointCalc;
import org.biojava.bio.proteomics.MassCalc;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolPropertyTable;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.ibe.taldavik.util.NumberFormat;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

/**
 * The <code>ProteinPropertiesAction</code> class is an action which
 * calculates most useful properties of a protein.
 * It calculates : <br>
 * - molecular weight of the sequence
 * - isoelectric point of the sequence
 * - the amino acid composition of the sequence
 * - number of acidic and basic amino acids
 * - extinction coefficient of the sequence
 * - absorbance of the sequence
 * - aliphatic index of the sequence
 * - gravy value of the sequence
 */

public class ProteinPropertiesAction extends SeqPROTEINAction {

    /**
     * Reports 5 as the minimum sequence length to the inherited protein action.
     */
    protected int getMinLength() {
        return 5;
    }

    /**
     * No dedicated help topic; the platform default help context is returned.
     */
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * The menu label comes from the bundle key LBL_ProteinProperties, so it can be localised
     * without code changes.
     */
    public String getName() {
        return(NbBundle.getMessage(ProteinPropertiesAction.class, 
                                   "LBL_ProteinProperties"));
    }

    /**
     * Returns the fixed mode value 7 to the inherited action.
     */
    protected int mode() {
        return 7;
    }

    /**
     * Classpath-relative resource path of the icon shown for this action.
     */
    protected String iconResource() {
        return("org/taldavik/modules/seqcore/resources/properties.gif");
    }

    /**
     * Writes one report block per supported sequence into a single output tab, all through one
     * shared printer. The writer is closed when the loop ends, whether it finishes normally or
     * throws.
     */
    protected void performSeqAction(Node node, 
            Sequence[] seqs,
            boolean multiSelection) {
        
        // With a single selection the tab is named after the node, otherwise after the first
        // sequence, so seqs must hold at least one element in the multi-selection case.
        String filedesc = (!multiSelection) 
                            ? node.getName() 
                            : seqs[0].getName();
        String name = windowTitle(filedesc);
        String descriptionstub = NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                  "LBL_properties");
        String description = name + " (" + descriptionstub + ")";
        // The tab title combines the window title with the localised "properties" label.
        InputOutput io = IOProviderex.getDefault().getIO(description, false);
        // The tab is brought to the front but keyboard focus stays where it was.
        io.select();
        io.setFocusTaken(false);

        PrintWriter out = io.getOut();

        // The finally block below closes the writer even if a runtime exception escapes the loop.
        try {

            // One summary printer serves every sequence, so all reports go to the same writer one
            // after another.
            SeqPrinter printer = SeqPrinterFactory.MakeSummarySeqPrinter(out);

            for (int i = 0; i < seqs.length; i++) {
                // Sequences the base action does not accept are skipped without any output.
                if (!isSupported(seqs[i])) {
                    continue;
                }
                // The sequence is rewrapped so that it carries the display name of its identifier,
                // which the printer shows in the header.
                RichIdentifier ri = RichIdentifier.create(seqs[i]);
                Sequence s = new SimpleSequence(
                        seqs[i], null, ri.getDisplayName(), null);

                // BioJava positions are 1-based and subList bounds are inclusive. For "MKV*" of
                // length 4, subList(1, 3) keeps "MKV", so exactly one trailing stop is dropped.
                if(s.symbolAt(s.length()) == ProteinTools.ter()){
                    s = new SimpleSequence(s.subList(1, s.length()-1), null,
                                            ri.getDisplayName(),null);
                }
            
                // Scans positions 1 to length-1 for a stop. With the trailing stop already
                // removed, a hit means a stop inside the chain.
                boolean isStarred = false;
                AtomicSymbol stop = ProteinTools.ter();
                for(int j = 1; j < s.length(); j++){
                    if(s.symbolAt(j) == stop) {
                        isStarred = true;
                        break;
                    }
                }

                // A SeqPrinterInterruptException raised anywhere in this block ends the output for
                // the current sequence only; the outer loop moves on to the next one.
                try {
                    String prop = NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                      "LBL_properties");
                    // The description is set before each print so that every sequence header
                    // carries the same label.
                    printer.setDescription(prop);
                    printer.print(s);

                    // A sequence with an internal stop gets only its header, one message line and
                    // a blank line; no further values are computed for it.
                    if (isStarred == true){
                        printer.println(NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                            "LBL_properties"));
                        printer.println("");
                        continue;
                    }

                    // The residue count is taken after trimming, so a removed trailing stop is not
                    // counted.
                    int size = s.length();
                    String strsize = NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                         "MES_numberAA")
                                    + String.valueOf(size);
                    printer.println(strsize);

                    double molWeight = 0.0D;

                    try{

                        // The weight is kept in molWeight because the absorbance lines later
                        // divide the extinction coefficient by it.
                        molWeight = MassCalc.getMolecularWeight(s);
                        String molW = NumberFormat.format(molWeight, 1, -3);
                        String strmw = NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                           "MES_mw");
                        // The weight is formatted by the project's NumberFormat helper before
                        // printing.
                        printer.println(strmw + molW);

                    } catch (org.biojava.bio.symbol.IllegalSymbolException e) {
                        printer.println(NbBundle
                                .getMessage(ProteinPropertiesAction.class, 
                                "ERR_mw"));
                    }

                    try{
                        double isoelectric = 0.0D;
                        // Both exception types caught below lead to the same localised error line,
                        // and the report continues.
                        isoelectric = IsoelectricPointCalc.getIsoelectricPoint(s);
                        String isoelectricPoint = NumberFormat.format(
                            isoelectric, 2, -4);
                        String stric = NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                           "MES_theopi");
                        printer.println(stric + isoelectricPoint);

                    } catch (IllegalAlphabetException e) {
                        printer.println(NbBundle.getMessage(ProteinPropertiesAction.class, 
                                "ERR_theopi"));
                    } catch (BioException e) {
                        printer.println(NbBundle.getMessage(ProteinPropertiesAction.class, 
                                "ERR_theopi"));
                    }

                    printer.println("");

                    // g will hold the sum of count times hydropathicity over the twenty standard
                    // residues; it is divided by the length to give GRAVY.
                    double g = 0.0;

                    Iterator itg = s.iterator();

                    // One pass counts each symbol: a repeated symbol increments its Integer, a new
                    // one starts at 1. Every later count is read from this map.
                    Map m = new HashMap();
                    while (itg.hasNext()) {
                        Symbol sym = (Symbol) itg.next();
                        Integer n;
                        if ((n = (Integer)m.get(sym)) != null) {
                            m.put(sym, new Integer(n.intValue() + 1));
                        }
                        else {
                            m.put(sym, new Integer(1));
                        }
                    }


                    String aacomp = NbBundle.getMessage(ProteinPropertiesAction.class, 
                                                        "MES_aacomp");
                    printer.println(aacomp);
                    // seqlength is the denominator for each percentage. For example, 3 Ala in 60
                    // residues prints 3 * 100 / 60 = 5.0%.
                    int seqlength = s.length();

                    // The protein alphabet is needed later to parse the ambiguity codes B, Z and
                    // X.
                    Alphabet p = ProteinTools.getAlphabet();
                    // These counters are filled during the composition pass: cc Cys, nd Asp, kr
                    // Arg, ed Glu, wc Trp, yc Tyr, cc1 Val, ga Ala, kc Lys, ic Ile, lc Leu. They
                    // feed the charge, extinction and aliphatic sections.
                    int cc = 0;
                    int nd = 0;
                    int kr = 0;
                    int ed = 0;
                    int wc = 0;
                    int yc = 0;
                    int cc1 = 0;
                    int ga = 0;
                    int kc = 0;
                    int ic = 0;
                    int lc = 0;
                    // Hydropathicity values per amino acid, used to weight each residue count that
                    // is added to g.
                    SymbolPropertyTable spt = ProteinTools.getSymbolPropertyTable(
                        "hydropathicity");

                    g = 0.0;
                    try {

                        // Each residue block follows the same pattern. It reads the count, or 0.0
                        // if the symbol never occurs, and prints a line only when the count is
                        // non-zero. It then adds count times hydropathicity to g even when the
                        // count is zero.
                        Integer aa = null;
                        double am = 0.0D;
                        am = ((aa = (Integer)m.get(ProteinTools.a())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(am != 0){
                            // ga is assigned only inside the non-zero branch; it starts at 0, so
                            // an absent Ala still leaves 0.
                            ga = (int) am;
                            printer.println("  Ala (A) " + NumberFormat.decimalFormat((int) am, 
                                    "###", 5) + " " + NumberFormat.format(am *
                                    100 / seqlength, 1, 5) + "%");
                        }
                        g += am * spt.getDoubleValue(ProteinTools.a());
                        double rm = 0.0D;
                        rm = ((aa = (Integer)m.get(ProteinTools.r())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Arg count goes into kr, which is used for the positive-residue
                        // total.
                        kr = (int) rm;
                        if(rm != 0){
                        printer.println("  Arg (R) " + NumberFormat.decimalFormat((int) rm, 
                                "###", 5) + " " + NumberFormat.format(rm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += rm * spt.getDoubleValue(ProteinTools.r());
                        double nm = 0.0D;
                        nm = ((aa = (Integer)m.get(ProteinTools.n())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(nm != 0){
                        printer.println("  Asn (N) " + NumberFormat.decimalFormat((int) nm, 
                                "###", 5) + " " + NumberFormat.format(nm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += nm * spt.getDoubleValue(ProteinTools.n());
                        double dm = 0.0D;
                        dm = ((aa = (Integer)m.get(ProteinTools.d())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Asp count goes into nd, which is used for the negative-residue
                        // total.
                        nd = (int) dm;
                        if(dm != 0){
                        printer.println("  Asp (D) " + NumberFormat.decimalFormat((int) dm, 
                                "###", 5) + " " + NumberFormat.format(dm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += dm * spt.getDoubleValue(ProteinTools.d());
                        double cm = 0.0D;
                        cm = ((aa = (Integer)m.get(ProteinTools.c())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(cm != 0){
                            // cc is set only when Cys is present; the zero test on cc later
                            // selects the extinction branch.
                            cc = (int) cm;
                        printer.println("  Cys (C) " + NumberFormat.decimalFormat((int) cm, 
                                "###", 5) + " " + NumberFormat.format(cm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += cm * spt.getDoubleValue(ProteinTools.c());
                        double qm = 0.0D;
                        qm = ((aa = (Integer)m.get(ProteinTools.q())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(qm != 0){
                        printer.println("  Gln (Q) " + NumberFormat.decimalFormat((int) qm, 
                                "###", 5) + " " + NumberFormat.format(qm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += qm * spt.getDoubleValue(ProteinTools.q());
                        double em = 0.0D;
                        em = ((aa = (Integer)m.get(ProteinTools.e())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Glu count goes into ed, the second half of the negative-residue
                        // total.
                        ed = (int) em;
                        if(em != 0){
                        printer.println("  Glu (E) " + NumberFormat.decimalFormat((int) em, 
                                "###", 5) + " " + NumberFormat.format(em * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += em * spt.getDoubleValue(ProteinTools.e());
                        double gm = 0.0D;
                        gm = ((aa = (Integer)m.get(ProteinTools.g())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(gm != 0){
                        printer.println("  Gly (G) " + NumberFormat.decimalFormat((int) gm, 
                                "###", 5) + " " + NumberFormat.format(gm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += gm * spt.getDoubleValue(ProteinTools.g());
                        double hm = 0.0D;
                        hm = ((aa = (Integer)m.get(ProteinTools.h())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(hm != 0){
                        printer.println("  His (H) " + NumberFormat.decimalFormat((int) hm, 
                                "###", 5) + " " + NumberFormat.format(hm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += hm * spt.getDoubleValue(ProteinTools.h());
                        double im = 0.0D;
                        im = ((aa = (Integer)m.get(ProteinTools.i())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Ile count in ic and the Leu count in lc are summed in the aliphatic
                        // index.
                        ic = (int) im;
                        if(im != 0){
                        printer.println("  Ile (I) " + NumberFormat.decimalFormat((int) im, 
                                "###", 5) + " " + NumberFormat.format(im * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += im * spt.getDoubleValue(ProteinTools.i());
                        double lm = 0.0D;
                        lm = ((aa = (Integer)m.get(ProteinTools.l())) != null
                                    ? aa.doubleValue() : 0.0D);
                        lc = (int) lm;
                        if(lm != 0){
                        printer.println("  Leu (L) " + NumberFormat.decimalFormat((int) lm, 
                                "###", 5) + " " + NumberFormat.format(lm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += lm * spt.getDoubleValue(ProteinTools.l());
                        double km = 0.0D;
                        km = ((aa = (Integer)m.get(ProteinTools.k())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Lys count goes into kc. The if below has no braces, so it guards
                        // only the println, and the g update still runs on every pass.
                        kc = (int) km;
                        if(km != 0)
                        printer.println("  Lys (K) " + NumberFormat.decimalFormat((int) km, 
                                "###", 5) + " " + NumberFormat.format(km * 100 /
                                seqlength, 1, 5) + "%");
                        g += km * spt.getDoubleValue(ProteinTools.k());
                        double mm = 0.0D;
                        mm = ((aa = (Integer)m.get(ProteinTools.m())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(mm != 0){
                        printer.println("  Met (M) " + NumberFormat.decimalFormat((int) mm, 
                                "###", 5) + " " + NumberFormat.format(mm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += mm * spt.getDoubleValue(ProteinTools.m());
                        double fm = 0.0D;
                        fm = ((aa = (Integer)m.get(ProteinTools.f())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(fm != 0){
                        printer.println("  Phe (F) " + NumberFormat.decimalFormat((int) fm, 
                                "###", 5) + " " + NumberFormat.format(fm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += fm * spt.getDoubleValue(ProteinTools.f());
                        double prom = 0.0D;
                        prom = ((aa = (Integer)m.get(ProteinTools.p())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(prom != 0){
                        printer.println("  Pro (P) " + NumberFormat.decimalFormat((int) prom, 
                                "###", 5) + " " + NumberFormat.format(prom * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += prom * spt.getDoubleValue(ProteinTools.p());
                        double sm = 0.0D;
                        sm = ((aa = (Integer)m.get(ProteinTools.s())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(sm != 0){
                        printer.println("  Ser (S) " + NumberFormat.decimalFormat((int) sm, 
                                "###", 5) + " " + NumberFormat.format(sm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += sm * spt.getDoubleValue(ProteinTools.s());
                        double tem = 0.0D;
                        tem = ((aa = (Integer)m.get(ProteinTools.t())) != null
                                    ? aa.doubleValue() : 0.0D);
                        if(tem != 0){
                        printer.println("  Thr (T) " + NumberFormat.decimalFormat((int) tem, 
                                "###", 5) + " " + NumberFormat.format(tem * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += tem * spt.getDoubleValue(ProteinTools.t());
                        double ww = 0.0D;
                        ww = ((aa = (Integer)m.get(ProteinTools.w())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Trp count goes into wc, which is used for the extinction coefficient
                        // and to choose the error margin text.
                        wc = (int) ww;
                        if(ww != 0){
                        printer.println("  Trp (W) " + NumberFormat.decimalFormat((int) ww, 
                                "###", 5) + " " + NumberFormat.format(ww * 100 /
                                seqlength, 1, 5) + "%");
                    }
                        g += ww * spt.getDoubleValue(ProteinTools.w());
                        double ym = 0.0D;
                        ym = ((aa = (Integer)m.get(ProteinTools.y())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Tyr count goes into yc, which is used for every extinction
                        // coefficient formula.
                        yc = (int) ym;
                        if(ym != 0){
                        printer.println("  Tyr (Y) " + NumberFormat.decimalFormat((int) ym, 
                                "###", 5) + " " + NumberFormat.format(ym * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += ym * spt.getDoubleValue(ProteinTools.y());
                        double vm = 0.0D;
                        vm = ((aa = (Integer)m.get(ProteinTools.v())) != null
                                    ? aa.doubleValue() : 0.0D);
                        // The Val count is stored in cc1, which enters the aliphatic index with
                        // weight 2.9.
                        cc1 = (int) vm;
                        if(vm != 0){
                        printer.println("  Val (V) " + NumberFormat.decimalFormat((int) vm, 
                                "###", 5) + " " + NumberFormat.format(vm * 100 /
                                seqlength, 1, 5) + "%");
                        }
                        g += vm * spt.getDoubleValue(ProteinTools.v());
                    } catch (IllegalSymbolException e){
                        // The assertion only fires when assertions are enabled. Otherwise the
                        // exception is swallowed, and g holds only the residues added before the
                        // failing lookup.
                        assert false : "An IllegalSymbolException occured";
                        // Should never occur as only protein
                        // sequences are processed
                    }

                    printer.println("");

                    // The ambiguity codes B, Z and X are parsed from the default tokenization and
                    // looked up in the same count map. They are printed but never added to g or to
                    // any counter, although they still count in seqlength.
                    try {
                        Integer count = null;
                        double am;
                        SymbolTokenization tokens = p.getTokenization("default");
                        am = ((count = (Integer)m.get(tokens.parseToken("B"))) != null
                              ? count.doubleValue() : 0.0D);
                        if(am != 0)
                        printer.println("  Asx (B) " + NumberFormat.decimalFormat((int) am, 
                                "###", 5) + " " + NumberFormat.format(am * 100 /
                                seqlength, 1, 5) + "%");
                        am = ((count = (Integer)m.get(tokens.parseToken("Z"))) != null
                              ? count.doubleValue() : 0.0D);
                        if(am != 0)
                        printer.println("  Glx (Z) " + NumberFormat.decimalFormat((int) am, 
                                "###", 5) + " " + NumberFormat.format(am * 100 /
                                seqlength, 1, 5) + "%");
                        am = ((count = (Integer)m.get(tokens.parseToken("X"))) != null
                              ? count.doubleValue() : 0.0D);
                        if(am != 0)
                        printer.println("  Xaa (X) " + NumberFormat.decimalFormat((int) am, 
                                "###", 5) + " " + NumberFormat.format(am * 100 /
                                seqlength, 1, 5) + "%");
                    } catch (BioException e) {
                        // As with the block above, a parse failure is silent unless assertions are
                        // enabled, and the remaining ambiguity lines are then skipped.
                        assert false : "A bioexception occured";
                        // These conditions should never occur as the tokens 
                        // should always parse
                    }


                    // Negatively charged residues are counted as Asp plus Glu.
                    String nega = NbBundle.getMessage(
                            ProteinPropertiesAction.class, "MES_negaa") 
                            + String.valueOf(nd + ed);
                    printer.println(nega);
                    // Positively charged residues are counted as Arg plus Lys; His is not
                    // included.
                    String posa = NbBundle.getMessage(
                            ProteinPropertiesAction.class, "MES_posaa") 
                            + String.valueOf(kr + kc);
                    printer.println(posa);
                    printer.println("");

                    String exco = NbBundle.getMessage(
                            ProteinPropertiesAction.class, "MES_extcoeff");
                    printer.println(exco);

                    // One of three branches runs. With no Cys, Trp or Tyr there is only a message.
                    // With no Cys a single coefficient is given. Otherwise the oxidised value is
                    // printed and then the reduced value.
                    int excoeff = 0;
                    // In this branch nothing absorbs, so no EC or Abs line is printed and excoeff
                    // stays 0.
                    if((cc == 0) && (wc == 0) && (yc == 0)){
                        String noabs = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "ERR_noabs");
                        printer.println(noabs);
                    }else if((cc == 0)){
                        // For example, 2 Tyr and 1 Trp give 2 * 1490 + 1 * 5500 = 8480.
                        excoeff = (int) (yc * 1490 + wc * 5500);
                        String ec1 = String.valueOf(excoeff);
                        String eco1 = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_ecvalue");
                        String plusminus = "";
                        // The +/-10% margin text is added only when there is no Trp.
                        if(wc == 0)
                            plusminus = "+/-" + "10% ";
                        printer.println("EC = " + ec1 + " " + 
                                        plusminus + eco1);

                        // excoeff is an int, but the division by the double molWeight is done in
                        // floating point. For example, 8480 / 10000.0 gives 0.848.
                        double absorbance = (excoeff / molWeight);
                        String absor = NumberFormat.decimalFormat(
                            absorbance, "#.###", -5);
                        String absv = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_absvalue");
                        // The absorbance margin is 10% without Trp and 0.1% with it.
                        plusminus = (wc == 0) ? "+/-" + "10% " : "+/-" + 
                                                "0.1% ";
                        printer.println("Abs = " + absor + " " + 
                                        plusminus + absv);
                    }else{
                        // cc/2 is integer division, so only whole Cys pairs count. For example, 2
                        // Tyr, 1 Trp and 5 Cys give 2980 + 5500 + 2 * 125 = 8730.
                        excoeff = (int) (yc * 1490 + wc * 5500 + cc/2 * 125);
                        String ec = String.valueOf(excoeff);
                        String eco = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_ecvalue");
                        String cysoxyd = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_cysoxid");
                        String plusminus = "";
                        if(wc == 0)
                        plusminus = "+/-" + "10% ";
                        // This first pair of lines is labelled with the oxidised-cysteine message.
                        printer.println("EC = " + ec + " " + 
                                plusminus + eco + " " + cysoxyd);

                        double absorbance = excoeff / molWeight;
                        String absor = NumberFormat.decimalFormat(
                            absorbance, "#.###", -5);
                        String absv = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_absvalue");
                        plusminus = (wc == 0) ? "+/-" + "10% " : "+/-" + 
                                "0.1% ";
                        printer.println("Abs = " + absor + " " + plusminus + 
                                absv);

                        // The reduced form drops the cysteine term. In the example above it falls
                        // back to 8480, and that value is used for the second absorbance line.
                        excoeff = (int) (yc * 1490 + wc * 5500);
                        ec = String.valueOf(excoeff);
                        eco = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_ecvalue");
                        String cysreduc = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_cysreduc");
                        plusminus = "";
                        if(wc == 0)
                            plusminus = "+/-" + "10% ";
                        // This second pair of lines is labelled with the reduced-cysteine message.
                        printer.println("EC = " + ec + " " + 
                                eco + " " + plusminus + cysreduc);

                        absorbance = excoeff / molWeight;
                        absor = NumberFormat.decimalFormat(
                            absorbance, "#.###", -5);
                        absv = NbBundle.getMessage(
                                ProteinPropertiesAction.class, "MES_absvalue");
                        plusminus = (wc == 0) ? "+/-" + "10% " : "+/-" + 
                                                "0.1% ";
                        printer.println("Abs = " + absor + " " + 
                                        plusminus + absv);
                    }
                    printer.println("");

                    // Ala, Val and Ile+Leu are taken as fractions of the length, weighted 1, 2.9
                    // and 3.9, and scaled by 100. For example, with 100 residues, 10 Ala, 5 Val, 4
                    // Ile and 6 Leu: 100 * (0.10 + 0.145 + 0.39) = 63.5.
                    double ai = (100 * ((double) ga / s.length() + 2.9 * cc1 / s.
                            length() + 3.9 * (ic + lc) / s.length()));
                    String stai = NbBundle.getMessage(
                            ProteinPropertiesAction.class, "MES_aliphaticindex");
                    printer.println(stai + NumberFormat.decimalFormat(ai, "#.##", -5));

                    // GRAVY is the hydropathicity sum divided by the full length, so B, Z and X
                    // residues count as zero. For example, a sum of -25 over 100 residues gives
                    // -0.25.
                    g = g / s.length();
                    String strg = NbBundle.getMessage(
                            ProteinPropertiesAction.class, "MES_gravy");
                    printer.println(strg + NumberFormat.decimalFormat(g, "##.###", -6));

                    printer.println("");

                }
                catch(SeqPrinterInterruptException e1){
                }
            }
        }
        finally {
            // Closing the writer ends output to the tab once every sequence has been handled.
            out.close();
        }
    }
}
