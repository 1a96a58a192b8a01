/*
 * Checks the restriction manager against its bundled enzyme files: the enzyme count, the end,
 * isoschizomer and palindrome filters, and saving and reading back a favourites list. The filter
 * tests choose enzymes with select, set the six filter flags with filters and compare the names
 * left selected. As the results show, the six flags are, in order: blunt, 5' protruding, 3'
 * protruding, isoschizomer, palindrome and no palindrome.
 */
package org.taldavik.modules.seqcore.re;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.taldavik.modules.seqcore.re.RETestSupport.filters;
import static org.taldavik.modules.seqcore.re.RETestSupport.select;
import static org.taldavik.modules.seqcore.re.RETestSupport.selectedNames;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.junit.Test;

public class DefaultRestrictionManagerTest {

    private static Set<String> names(String... n) {
        // Uses a TreeSet so that expected sets print in sorted order when an assertion fails.
        return new TreeSet<String>(Arrays.asList(n));
    }

    @Test
    public void bundledFilesGiveCommercialEnzymesAndPrototypes() throws Exception {
        DefaultRestrictionManager manager = RETestSupport.ready();
        // rebase.txt holds 40 records; AvrI and Bsp24I have no supplier
        assertEquals(38, manager.getAllRestrictionEnzymes().size());
        manager.setREProperty(DefaultRestrictionManager.SELECTED_SET, Boolean.FALSE);
        filters(false, false, false, true, false, false);
        Set<String> all = selectedNames();
        // XmaI is an isoschizomer of the prototype SmaI (prototypes.txt)
        assertTrue(all.contains("SmaI"));
        assertFalse(all.contains("XmaI"));
        assertTrue(all.contains("EcoRI"));
    }

    @Test
    public void endFiltersKeepEnzymesLeavingThatEnd() throws Exception {
        // EcoRV cuts GAT^ATC and leaves blunt ends, EcoRI G^AATTC leaves a 5' overhang and KpnI
        // GGTAC^C leaves a 3' overhang. Each end filter therefore keeps exactly one of the three.
        select("EcoRI", "KpnI", "EcoRV");
        filters(true, false, false, true, false, false);
        assertEquals(names("EcoRV"), selectedNames());
        filters(false, true, false, true, false, false);
        assertEquals(names("EcoRI"), selectedNames());
        filters(false, false, true, true, false, false);
        assertEquals(names("KpnI"), selectedNames());
    }

    @Test
    public void isoschizomerFilterKeepsThePrototype() throws Exception {
        // XmaI and SmaI both recognise CCCGGG. With the filter on, only the prototype SmaI stays;
        // with it off, all three enzymes stay.
        select("XmaI", "SmaI", "EcoRI");
        filters(false, false, false, true, false, false);
        assertEquals(names("EcoRI", "SmaI"), selectedNames());
        filters(false, false, false, false, false, false);
        assertEquals(names("EcoRI", "SmaI", "XmaI"), selectedNames());
    }

    @Test
    public void palindromeFilters() throws Exception {
        // GAATTC and GGTACC read the same on both strands. The palindrome-only filter therefore
        // keeps both enzymes, and the no-palindrome filter keeps none.
        select("EcoRI", "KpnI");
        filters(false, false, false, true, true, false);
        assertEquals(names("EcoRI", "KpnI"), selectedNames());
        filters(false, false, false, true, false, true);
        assertEquals(names(), selectedNames());
    }

    @Test
    public void favouritesListReadBeforeIsSavedAndReadBack() throws Exception {
        RETestSupport.ready();
        String userHome = System.getProperty("user.home");
        File home = Files.createTempDirectory("favourites").toFile();
        // The temporary home holds no favourites yet, so the first read must come back empty.
        System.setProperty("user.home", home.getPath());
        try {
            assertTrue(DefaultRestrictionManager.readREFile("favorites1").isEmpty());
            RestrictionEnzyme ecoRI = DefaultRestrictionManager.getRestrictionNuclease("EcoRI").getRE();
            DefaultRestrictionManager.saveREtoFile("favorites1", Collections.singleton(ecoRI));
            assertEquals(Collections.singleton(ecoRI), DefaultRestrictionManager.readREFile("favorites1"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
