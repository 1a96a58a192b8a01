/*
 * Formats restriction-enzyme results for one sequence as plain-text reports written to a
 * PrintWriter. Text collects in a buffer through print, and println writes the pending text as one
 * line, so every row ends with println(""). Print writes a title and summary, then picks a report
 * by mode number: unique sites (3), absent enzymes (4), all sites grouped by cut count (1), site
 * counts per enzyme (5) or digestion fragments (6). Modes 1, 3 and 4 list absent enzymes through
 * printAbsentSites. The nested DNAFragment and DNAFragmentComparator compute and order the
 * fragments for mode 6.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;
import org.biojava.bio.molbio.RestrictionSite;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.StrandedFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.taldavik.modules.seqcore.re.SiteComparator;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Implements SeqPrinter for report text only: the sequence and mark callbacks do nothing, and the
 * report comes from Print and printAbsentSites.
 */
public class RestrictionSitePrinter implements SeqPrinter {
    // line width, in characters, required by strand column.
    // We calculate it from strand column header length, and add 2 characters
    // for padding
    private static final int strandWidth =
            NbBundle.getMessage(
            RestrictionSitePrinter.class, "HED_Strand").length() + 2;
    // destination of the printed lines
    private PrintWriter writer;
    // appends strings to be written on the current line
    private StringBuffer buffer = new StringBuffer(60);

    /** Creates a new instance of RestrictionSitePrinter */
    public RestrictionSitePrinter(PrintWriter aWriter) {
        // All output goes to this writer; the printer never closes it.
        writer = aWriter;

        // look up the provider of restriction enzymes
        Lookup.getDefault().lookup(RestrictionEnzymeProvider.class);
    }

    /**
     * Nothing reaches the writer here; the text waits in the buffer until the next println.
     */
    public void print(String str) throws SeqPrinterInterruptException {
        buffer.append(str);
    }
    
    /**
     * Writes everything buffered since the last println, plus str, as a single line.
     */
    public void println(String str) throws SeqPrinterInterruptException {
        buffer.append(str);
        writer.println(buffer.toString());
        // Clearing the buffer makes the next row start empty instead of repeating the line just
        // written.
        buffer.setLength(0);
    }
    
    /**
     * Empty: this printer ignores sequence output.
     */
    public void print(Sequence seq) throws SeqPrinterInterruptException {
    }
    
    /**
     * Empty: marks have no effect on this report.
     */
    public void mark(int i) throws SeqPrinterInterruptException {
    }
    
    /**
     * Writes the result of utilities.Header() and a blank line; an interrupt is swallowed, so the
     * header is then cut short without error.
     */
    public void printHeader() {
        try {
            println(utilities.Header());
            println("");
        }
        catch (SeqPrinterInterruptException e) {}
    }

	/**
	 * Prints the specified column header.
	 * <b>Design notes:</b>
     * - The method does not issue carriage return at the end
     * - the parameter exists because the printer is used to format two
     * distinct tables in this report
	 **/
	private void printColumnHeader(boolean digest)
			throws SeqPrinterInterruptException {
		// The widths passed here (10 for enzyme, 26 for site, then 5 and 10 for count and
		// position) match the widths printSiteRow and printAbsentSites use, so headers line up
		// over their rows; change them together.
		print(utilities.formatString(                // enzyme
				NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Enzyme"), 
                10, false));
		print(utilities.formatString(                // site
				NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Site"), 
				26, false));

		// The digest form, used for the absent-enzyme table, leaves out the count, position and
		// strand columns, since those rows have no site.
		if (!digest) {
            print(utilities.formatString(                 // #
                    NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Number"), 
                    5, false));
			print(utilities.formatString(                 // position
					NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Position"), 
					10, true));
		}
		// Both tables put this two-space gap before the strand or isoschizomer column, matching
		// the gap printed in the rows.
		print("  ");
		if (!digest) {
			print(utilities.formatString(
					NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Strand"), 
					strandWidth, false));
		}
		print(NbBundle.getMessage(RestrictionSitePrinter.class, 
            "HED_Isoschizomers"));
		println("");
	}

    /**
     * Prints a row containing details about the specified enzyme and its 
     * restriction site. 
     * @param enzyme the restriction enzyme that recognizes the site; may be null.
     *          <code>null<code> means no enzyme (useful for printing multiple
     *          rows having the same enzyme)
     * @param position position of site, calculating from position of the next cut.
     **/
	private void printSiteRow(RestrictionEnzyme enzyme, int sitecount,
            int position, String strand, String isoschizomers)
            throws SeqPrinterInterruptException {
		// A null enzyme prints blank name and site columns; mode 1 uses this for the second and
		// later rows of an enzyme that cuts more than once.
		if (enzyme != null) {
			print(utilities.formatString(enzyme.getName(), 10, false));
			print(utilities.formatString(
                RestrictionEnzymeManager.getRecognitionSequence(
                    enzyme.getName()), 26, false));
		} else {
			print(utilities.formatString("", 10, false));
			print(utilities.formatString("", 26, false));
        }
		print(utilities.formatString(Integer.toString(sitecount), 5, false));
		// A position of 0 prints as an empty cell; mode 1 passes 0 for enzymes with ten or more
		// sites, whose positions are not listed.
		print(utilities.formatString(
                (position==0) ? "" : Integer.toString(position), 10, true));
		print("  ");
		print(utilities.formatString(strand, strandWidth, false));
		print(isoschizomers);
		println("");
	}

    /**
     * Writes a sentence with the names of the digesting enzymes, followed by a blank line.
     */
    private void printDigestionLine(Set enzymeSet) 
            throws SeqPrinterInterruptException {
        print(NbBundle.getMessage(RestrictionSitePrinter.class, "MES_digestion"));
        print(" ");
        // The set is a HashSet in Print, so the names come out in hash order, not alphabetical
        // order.
        Iterator i = enzymeSet.iterator();
        while (i.hasNext()) {
            RestrictionEnzyme enz = (RestrictionEnzyme)i.next();
            print(enz.getName());
            // The separator goes only between names, so the list has no trailing comma.
            if (i.hasNext()) {
                print(", ");
            }
        }
        println("");
        println("");
    }

    // sequence: sequence digested
    // enzymes: enzymes that were used for digestion
    // sites: results of digestion
    // mode: print mode
	public void Print(Sequence seq, RestrictionEnzyme[] enzymes,
            List<RestrictionSite> sites, int mode) {
        try {
            // Only mode 6 sets this to false.
            boolean printAbsentSites = true;
            
            // Removes the null entry before any site is dereferenced for its enzyme or position.
            if (sites.contains(null))
                sites.remove(null);
            
            RichIdentifier richid = RichIdentifier.create(seq);
            // The title is the sequence's display name, a bullet and a label for the mode; a mode
            // without a label here gets only the name and bullet.
            String title = richid.getDisplayName() + "  \u2022  ";
            if (mode==3) {
                title += NbBundle.getMessage(RestrictionSitePrinter.class, 
                    "LBL_listUniquesites");
            } else if (mode==4) {
                title += NbBundle.getMessage(RestrictionSitePrinter.class, 
                "LBL_listAbsentsites");
            } else if (mode==1) {
                title += NbBundle.getMessage(RestrictionSitePrinter.class, 
                    "LBL_listAllsites");
            } else if (mode==5) {
                title += NbBundle.getMessage(RestrictionSitePrinter.class, 
                    "LBL_siteUsage");
            } else if (mode==6) {
                title += NbBundle.getMessage(RestrictionSitePrinter.class, 
                    "LBL_digestionReport");
                printAbsentSites = false;
            }
            // Every mode starts with these lines: title, sequence summary and the number of
            // enzymes used.
            println(title);
            println(SeqUtilities.summary(seq));
            println(NbBundle.getMessage(RestrictionSitePrinter.class, 
                    "MES_renumber") + " " + enzymes.length);
            println("");
            // With no enzymes, the report stops after the title, summary and count lines.
            if (enzymes.length == 0) {
                return;
            }

            // Mode 3 lists enzymes that cut the sequence exactly once.
            if (mode == 3) { // unique sites
                printColumnHeader(false);
                if (sites.isEmpty()) {
                    println(NbBundle.getMessage(RestrictionSitePrinter.class, 
                            "LBL_noSiteFound"));
                } else if (sites.size()==1) {
                    RestrictionSite site = (RestrictionSite)sites.get(0);
                    String strand = "";
                    // The strand column shows "-" for a site on the negative strand and stays
                    // empty otherwise.
                    if (((StrandedFeature)site).getStrand() ==
                            StrandedFeature.NEGATIVE) {
                        strand = "-";
                    }
                    RestrictionEnzyme enzyme = site.getEnzyme();
                    // The position column is the site position minus the enzyme's first downstream
                    // cut offset, so a site at 120 with a downstream cut of 1 prints 119.
                    printSiteRow(enzyme, 1, 
                        site.getPosition() - enzyme.getDownstreamCut()[0], 
                        strand, 
                        DefaultRestrictionManager.getDefault().
                            getIsoschizomersAsString(enzyme));
                } else {
                    /*
                     * OK, here we have to be smart. Sort all sites by name,
                     * i.e. by enzyme, and drop sites for non-unique enzymes.
                     */
                    List uniqsites = new LinkedList();
                    // Sorting by name makes all sites of one enzyme adjacent; the caller's list is
                    // reordered in place, and printAbsentSites later receives it in this order.
                    Collections.sort(sites, new SiteComparator.byName());
                    Iterator iter = sites.iterator();
                    RestrictionSite site = (RestrictionSite)iter.next();
                    // lastUnique records whether the current candidate in site has not yet been
                    // seen repeated; it decides whether the final candidate is kept.
                    boolean lastUnique = true;
                    // Trace for A, A, B, C, C, D: the A run is skipped, B is added when C appears,
                    // the C run is skipped, and D is kept after the loop, giving B and D.
                    for (; iter.hasNext();) {
                        RestrictionSite eachsite = 
                                (RestrictionSite)iter.next();
                        // A different name right after the candidate means the candidate's enzyme
                        // had exactly one site, so it is kept.
                        if (!eachsite.getEnzyme().getName().equals(
                                 site.getEnzyme().getName())) {
                            uniqsites.add(site);
                            site = eachsite;
                            lastUnique = true;
                        } else {
                            // The candidate repeats, so the rest of its run is consumed until a
                            // new enzyme or the end of the list.
                            for (; iter.hasNext();) { // shortcut - jump qlk positions
                                eachsite = (RestrictionSite)iter.next();
                                if (!eachsite.getEnzyme().getName().equals(
                                     site.getEnzyme().getName()))
                                    break;
                            }
                            // True when the inner loop stopped on a new enzyme, which becomes the
                            // next candidate; false when the list ended inside the repeated run.
                            lastUnique = !eachsite.getEnzyme().getName().equals(
                                     site.getEnzyme().getName());
                            site = eachsite;
                        }
                    }
                    // the last site has no following site to be compared with
                    if (lastUnique) {
                        // The last candidate is kept only if the list did not end inside a run of
                        // its enzyme.
                        uniqsites.add(site);
                    }

                    if(!uniqsites.isEmpty()) {
                        // Unique sites are printed in SiteComparator.byDistance order rather than
                        // the name order used to find them.
                        Collections.sort(uniqsites,new SiteComparator.byDistance());
                        iter = uniqsites.iterator();
                        for (; iter.hasNext();) {
                            site = (RestrictionSite)iter.next();
                            String strand = "";
                            if (((StrandedFeature)site).getStrand() == StrandedFeature.NEGATIVE) {
                                strand = "-";
                            }
                            RestrictionEnzyme enzyme = site.getEnzyme();
                            printSiteRow(enzyme, 1,
                                site.getPosition() - enzyme.getDownstreamCut()[0],
                                strand,
                                DefaultRestrictionManager.getDefault().getIsoschizomersAsString(enzyme));
                        }
                    }
                }
                // A blank line separates the site table from the absent-enzyme list that follows
                // in comma-separated form.
                println("");

				// print absent sites
                printAbsentSites(enzymes, sites, true);
			} else if (mode == 4) { // absent sites
				// print absent sites
                printAbsentSites(enzymes, sites, false);
			} else if (mode==1) { // all sites
                printColumnHeader(false);
                int i;
                // Working on a copy lets the loop below remove sites without changing the caller's
                // list, which printAbsentSites still needs in full.
                List sitescopy = new LinkedList(sites);
                Collections.sort(sitescopy, new SiteComparator.byName());

				// print all the cut sites, grouped by number of cuts
                for (i=0; i+1>0 && !sitescopy.isEmpty(); ) {
                    RestrictionSite site;
                    RestrictionSite nxtsite;
                    // The iterator is rebuilt on each pass because the previous pass removed
                    // elements from the list.
                    ListIterator iter = sitescopy.listIterator(0);
                    for (; iter.hasNext();) {
                        int siterepeat = 1;
                        site = (RestrictionSite)iter.next();
                        // Counts how long the current enzyme's run is; siterepeat ends equal to
                        // the run length.
                        for (; iter.hasNext();) {
                            nxtsite = (RestrictionSite)iter.next();
                            siterepeat++;
                            if (!nxtsite.getEnzyme().getName().equals(
                                    site.getEnzyme().getName())) {
                                // Stepping back leaves the first site of the next enzyme for the
                                // outer loop, and the decrement removes it from this run's count.
                                iter.previous();
                                --siterepeat;
                                break;
                            }
                        }
                        // For a run of the wanted length, the iterator is moved back to the run's
                        // first site and then walked forward, printing and removing each one.
                        // Trace for A, A, B: pass 0 prints B with count 1, pass 1 prints the two A
                        // sites with count 2.
                        if (siterepeat == i+1) {
                            for (int j=0; j<siterepeat; j++) {
                                iter.previous();
                            }
                            for (int j=0; j<siterepeat; j++) {
                                nxtsite = (RestrictionSite)iter.next();
                                RestrictionEnzyme enzyme = nxtsite.getEnzyme();
                                // Enzymes with fewer than ten sites get one row per site, the
                                // first carrying the name and isoschizomers and the rest a blank
                                // name; enzymes with ten or more get one row with the count and no
                                // position.
                                if (i+1<10) { // otherwise, it is cut 10 times or more.
                                    String strand = "";
                                    if (nxtsite.getStrand() == StrandedFeature.NEGATIVE) {
                                        strand = "-";
                                    }
                                    if (j==0) {
                                        printSiteRow(enzyme, i+1,
                                            nxtsite.getPosition() - enzyme.getDownstreamCut()[0],
                                            strand,
                                            DefaultRestrictionManager.getDefault().getIsoschizomersAsString(enzyme));
                                    } else {
                                        printSiteRow(null, i+1,
                                            nxtsite.getPosition() - enzyme.getDownstreamCut()[0],
                                            "",
                                            "");
                                    }
                                } else if (j==0) {
                                    printSiteRow(enzyme, i+1, 0, "", "");
                                }
                                // Every site of the run is removed, including those not printed
                                // for enzymes with ten or more sites.
                                iter.remove();
                            }
                        }
                    }
                    ++i;
                }
                // Sites left in the copy after the loop produce an extra message line.
                if (!sitescopy.isEmpty()) {
                    println(NbBundle.getMessage(RestrictionSitePrinter.class, "MES_toomanysites"));
                }
                println("");
				// print absent sites
                printAbsentSites(enzymes, sites, true);
			} else if (mode==5) { // site usage
                // how many times each single restriction site occurs
                // cumulated by enzyme
                Map enzymeUsage = new HashMap();
                // Mode 5 counts sites per enzyme, using the enzyme object from each site as the
                // map key.
                Iterator iter = sites.iterator();
                {RestrictionSite site;
                RestrictionEnzyme enzyme;
                for (; iter.hasNext();) {
                    site = (RestrictionSite)iter.next();
                    enzyme = site.getEnzyme();
                    if (!enzymeUsage.containsKey(enzyme)) {
                        enzymeUsage.put(enzyme, new Integer(1));
                    } else {
                        enzymeUsage.put(enzyme,
                                new Integer(((Integer)enzymeUsage.get(enzyme)).intValue() + 1));
                    }
                }
                // now synchronize count for iso-schizomers
                iter = sites.iterator();
                // Each isoschizomer of a site's enzyme receives that enzyme's count, replacing any
                // count it had; if enzyme X has 3 sites and Y is its isoschizomer, Y shows 3.
                for (; iter.hasNext();) {
                    Set isoschies;
                    RestrictionEnzyme isoschi;
                    Iterator isoiter;
                    site = (RestrictionSite)iter.next();
                    enzyme = site.getEnzyme();
                    isoschies = RestrictionEnzymeManager.getIsoschizomers(enzyme.getName());
                    isoiter = isoschies.iterator();
                    for(; isoiter.hasNext();) {
                        isoschi = (RestrictionEnzyme)isoiter.next();
                        enzymeUsage.put(isoschi, enzymeUsage.get(enzyme));
                    }
                }}
                // sort in alphabetical order
                List enzymesy = new LinkedList();
                // The listing covers every requested enzyme, not only those that cut, sorted by
                // name.
                enzymesy.addAll(Arrays.asList(enzymes));
                Collections.sort(enzymesy, new Comparator() {
                    public final int compare(Object o1, Object o2) {
                        RestrictionEnzyme enzyme1 = (RestrictionEnzyme)o1;
                        RestrictionEnzyme enzyme2 = (RestrictionEnzyme)o2;
                        return enzyme1.getName().compareTo(enzyme2.getName());
                    }
                    public final boolean equals(Object another) { return true; }
                });
				// print usage results
				int j = 0;
                for (iter = enzymesy.iterator(); iter.hasNext();) {
                    RestrictionEnzyme enzyme = (RestrictionEnzyme)iter.next();
					print(utilities.formatString(enzyme.getName(), 10, false));
                    String nsites;
                    if (enzymeUsage.containsKey(enzyme)) {
                        nsites = Integer.toString(
                                ((Integer)enzymeUsage.get(enzyme)).intValue());
                    } else {
                        // An enzyme with no count in the map, meaning no site and no isoschizomer
                        // with sites, shows "-".
                        nsites = "-";
                    }
					print(utilities.formatString(nsites, 5, true));
					print("  ");
					// j counts printed entries, so a line ends after every sixth enzyme.
					if (++j % 6 == 0) {
						println("");
					}
				}
				// Ends a last line that holds fewer than six entries.
				if (j % 6 != 0) {
					println("");
				}
				println("");
            } else if (mode == 6) { // digestion report
                // Mode 6 sorts the caller's list by SiteComparator.byDistance, and fragments are
                // built from neighbouring sites in this order.
                Collections.sort(sites, new SiteComparator.byDistance());
                Iterator iter = sites.iterator();
                
                // Collect all different enzymes
                Set enzymeSet = new HashSet();
                for (; iter.hasNext();) {
                    enzymeSet.add(((RestrictionSite)iter.next()).getEnzyme());
                }
                
                // Check if the sequence is circular, to know whether fragments
                // wrap around the 5'-end of the sequence.
                boolean circular = seq instanceof RichSequence 
                    && ((RichSequence)seq).getCircular();
                
                // More than four distinct enzymes gives only a message and no fragment table; with
                // no sites, the sequence is reported as uncut.
                if (enzymeSet.size() > 4) {
                    println(NbBundle.getMessage(RestrictionSitePrinter.class, "MES_toomanyfragments"));
                } else if (sites.isEmpty()) {
                    println(NbBundle.getMessage(RestrictionSitePrinter.class, "MES_sequncut"));
                } else {
                    // print header
                    printDigestionLine(enzymeSet);
                    // sort all digestion fragments by decreasing order of length
                    Set fragments = new TreeSet(new DNAFragmentComparator());
                    {RestrictionSite site;
                    RestrictionSite lastsite;
                    iter = sites.iterator();
                    // The first site in distance order becomes the start of the first inner
                    // fragment.
                    lastsite = (RestrictionSite)iter.next();
                    for (; iter.hasNext();) {
                        site = (RestrictionSite)iter.next();
                        // Each pair of consecutive sites bounds one fragment; the TreeSet keeps
                        // fragments in DNAFragmentComparator order and keeps only one of two
                        // fragments that compare as 0, meaning the same length and the same start
                        // position.
                        DNAFragment fragment = new DNAFragment(seq, lastsite, site);
                        fragments.add(fragment);
                        lastsite = site;
                    }
                    // On a circular sequence, one closing fragment runs from the last site round
                    // to the first; with a single site both ends are that site, and the fragment
                    // covers the whole sequence.
                    if (circular) {
                        DNAFragment fragment = new DNAFragment(seq, lastsite,
                                (RestrictionSite)sites.get(0));
                        fragments.add(fragment);
                    } else {
                        // On a linear sequence, a null end stands for a sequence end; for length
                        // 1000 with sites at 201 and 701, the pieces are 200, 500 and 300 long.
                        fragments.add(new DNAFragment(seq, null,
                                (RestrictionSite)sites.get(0)));
                        fragments.add(new DNAFragment(seq, lastsite, null));
                    }}
                    // print the header
                    print(utilities.formatString(
                            NbBundle.getMessage(
                                RestrictionSitePrinter.class, "HED_Fragment"), 
                            16, false));
                    print(utilities.formatString(NbBundle.getMessage(
                            RestrictionSitePrinter.class, "HED_Enzyme"), 
                            10, false));
                    print(utilities.formatString(
                            NbBundle.getMessage(
                                RestrictionSitePrinter.class, "HED_Position"), 
                            10, true));
                    print("    ");
                    // The enzyme and position headers repeat for the fragment's end site after the
                    // four-space gap.
                    print(utilities.formatString(NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Enzyme"), 10, false));
                    print(utilities.formatString(NbBundle.getMessage(RestrictionSitePrinter.class, "HED_Position"), 10, true));
                    println("");
                    // print the fragments
                    for (iter=fragments.iterator(); iter.hasNext();) {
                        DNAFragment fragment = (DNAFragment)iter.next();
                        // skip empty fragments
                        if (fragment.getLength() == 0) {
                            // A site at position 1 gives a 5' piece of length 0, which is not
                            // listed.
                            continue;
                        }
                        
                        // print fragment length
                        print(utilities.formatString(
                                String.valueOf(fragment.getLength()), 16, false));
                        // print starting site details
                        print(utilities.formatString(
                                (fragment.startSite()==null) ?
                                    "-" :
                                    fragment.startSite().getEnzyme().getName(),
                                10, false));
                        // A missing start site means the fragment starts at the first base, shown
                        // as position 1.
                        print(utilities.formatString(
                                (fragment.startSite()==null) ?
                                    "1" :
                                    String.valueOf(fragment.startSite().getPosition()),
                                10, true));
                        print("    ");
                        // print ending site details
                        print(utilities.formatString(
                                (fragment.endSite()==null) ?
                                    "-" :
                                    fragment.endSite().getEnzyme().getName(),
                                10, false));
                        // A missing end site shows the start position plus the fragment length.
                        print(utilities.formatString(
                                (fragment.endSite()==null) ?
                                    String.valueOf(fragment.startSite().getPosition() + fragment.getLength()) :
                                    String.valueOf(fragment.endSite().getPosition()),
                                10, true));
                        println("");
                    }
                }
                // A blank line ends the mode-6 output.
                println("");
                if (printAbsentSites) {
                    printAbsentSites(enzymes, sites, true);
                }
            }
        } catch (SeqPrinterInterruptException e) {
        }
	}

    /**
     * Represents a fragment of DNA cut at restriction sites. A fragment is defined
     * by one of its ends or both ends. Unspecified ends are end of the DNA sequence.
     **/
    public static class DNAFragment {
        /**
         * The sequence is read only for its length, in getLength.
         */
        private Sequence sequence;
        private RestrictionSite start;
        private RestrictionSite end;

        /**
         * Private, so fragments are created only inside RestrictionSitePrinter; either site may be
         * null, meaning that end is a sequence end.
         */
        private DNAFragment(Sequence sequence, RestrictionSite start, RestrictionSite end) {
            this.start = start;
            this.end = end;
            this.sequence = sequence;
        }

        public RestrictionSite startSite() {
            return start;
        }

        public RestrictionSite endSite() {
            return end;
        }

        public int getLength() {
            // a site's position is the first base after its cut
            if (start == null) { // unspecified 5' end
                // A 5' end piece covers the bases before the first cut: a site at 201 gives 200.
                return end.getPosition() - 1;
            }
            if (end == null) { // unspecified 3' end
                // A 3' end piece runs from the start site through the last base: length 1000 and a
                // site at 701 give 300.
                return sequence.length() - start.getPosition() + 1;
            }

            // the fragment spans between two sites
            if (start == end) { // single cut on a circle: whole sequence
                // Both ends are the same site only for a single cut on a circle, where the
                // fragment spans the whole sequence.
                return sequence.length();
            }
            int length = end.getPosition() - start.getPosition();
            // A negative difference means the fragment wraps past the sequence origin: from 701 to
            // 201 on a circle of 1000 gives -500, then 500.
            while (length < 0) {
                length += sequence.length();
            }
            return length;
        }
    }

    /**
     * Sorts DNA fragments by decreasing length of the segment. It makes
     * the assumption that all fragments belong to the same sequence.
     **/
    public class DNAFragmentComparator implements Comparator<DNAFragment> {
        /**
         * Returns a negative value when frag1 is longer, so longer fragments come first.
         */
        public int compare(DNAFragment frag1, DNAFragment frag2) {
            if (frag1.getLength() != frag2.getLength()) {
                return frag2.getLength() - frag1.getLength();
            }

            // break the tie, by ordering according to the position of the
            // fragment's start.
            RestrictionSite lastsite1 = frag1.startSite();
            RestrictionSite lastsite2 = frag2.startSite();

            // A null start counts as 0, so a 5' end piece sorts before another fragment of the
            // same length.
            int position1 = (lastsite1 != null) ? lastsite1.getPosition() : 0;
            int position2 = (lastsite2 != null) ? lastsite2.getPosition() : 0;

            return position1 - position2;
        }
    }

    /**
     * Lists enzymes for which no restriction site has been generated.
     **/
    public void printAbsentSites(RestrictionEnzyme[] enzymes, List<RestrictionSite> sites,
            boolean tabular) throws SeqPrinterInterruptException {
        // 1. Collect all enzymes that we found in the sites.
        Set presentSet = new HashSet();
        Iterator iter;
        // The provider is looked up on each call and used to resolve site enzymes by name.
        RestrictionEnzymeProvider enzymeProvider =
            (RestrictionEnzymeProvider)Lookup.getDefault().
            lookup(RestrictionEnzymeProvider.class);
        {RestrictionSite site;
        for (iter = sites.iterator();
                iter.hasNext();) {
            site = (RestrictionSite)iter.next();
            // The present set holds the provider's enzyme for each site's name; removeAll below
            // relies on these objects being equal to the entries of the enzymes array.
            presentSet.add(enzymeProvider.getEnzyme(
               site.getEnzyme().getName()));
        }}
        // 2. By difference, get the list of absent enzymes
        Set absentSet = new HashSet(enzymes.length);
        absentSet.addAll(Arrays.asList(enzymes));
        // Absent enzymes are the requested ones minus those that have at least one site.
        absentSet.removeAll(presentSet);
        Set print = new HashSet();
        Iterator i;
        for(i = absentSet.iterator(); i.hasNext(); ) {
            RestrictionEnzyme enz = (RestrictionEnzyme)i.next();
            // add returns false for an enzyme already included, so each enzyme's isoschizomers are
            // added only the first time it is reached.
            if (print.add(enz)) {
                print.addAll(
                    RestrictionEnzymeManager.getIsoschizomers(
                        enz.getName()));
            }
        }
        // 3. sort them in alphabetical order and print them
        List enzymesy = new LinkedList(print);
        // Sorted by name so the list prints alphabetically.
        Collections.sort(enzymesy, new Comparator() {
            public final int compare(Object o1, Object o2) {
                RestrictionEnzyme enzyme1 = (RestrictionEnzyme)o1;
                RestrictionEnzyme enzyme2 = (RestrictionEnzyme)o2;
                return enzyme1.getName().compareTo(enzyme2.getName());
            }
            public final boolean equals(Object another) { return true; }
        });
        // The tabular form prints a comma-separated paragraph; the other form prints one row per
        // enzyme under a digest column header.
        if (tabular) {
            if (enzymesy.size() > 0) {
                println(
                    NbBundle.getMessage(
                        RestrictionSitePrinter.class, "DES_absentsiteheader"));
                int linewidth = 0;
                for(i = enzymesy.iterator(); i.hasNext(); ) {
                    RestrictionEnzyme enzyme = (RestrictionEnzyme)i.next();
                    // A name is moved to a new line when adding it plus three characters would
                    // pass 80: at width 75, a 4-letter name gives 82, so the line ends with a
                    // comma and the name starts the next one.
                    if (linewidth + enzyme.getName().length() + 3 > 80) {
                        println(",");
                        linewidth = 0;
                    }
                    // The ", " separator goes before every name except the first on a line, and it
                    // counts toward the width.
                    if (linewidth != 0) {
                        print(", ");
                        linewidth += 2;
                    }
                    print(enzyme.getName());
                    linewidth += enzyme.getName().length();
                }
                // A period ends the list and a blank line follows it.
                println(".");
                println("");
            } else {
                println(
                    NbBundle.getMessage(
                        RestrictionSitePrinter.class, "DES_noabsentsite"));
                println("");
            }
        } else {
            // The digest header leaves out the count, position and strand columns, matching these
            // rows.
            printColumnHeader(true);
            for(i = enzymesy.iterator(); i.hasNext(); ) {
                RestrictionEnzyme enzyme = (RestrictionEnzyme)i.next();
                String isoschis = DefaultRestrictionManager.getDefault().
                    getIsoschizomersAsString(enzyme);
                // enzyme, site and isoschizomers only
                if (enzyme != null) {
                    print(utilities.formatString(enzyme.getName(), 10, false));
                    print(utilities.formatString(
                        RestrictionEnzymeManager.getRecognitionSequence(
                            enzyme.getName()), 26, false));
                } else {
                    print(utilities.formatString("", 10, false));
                    print(utilities.formatString("", 26, false));
                }
                // The same two-space gap as in the header comes before the isoschizomer text.
                print("  ");
                print(isoschis);
                println("");
            }
        }
    }
    /**
     * The description is ignored by this printer.
     */
    public void setDescription(String description) {
    }
    
    /**
     * The description is always empty for this printer.
     */
    public String getDescription() {
        return "";
    }
}
