/*
 * Declares a second set of RichFeature objects, kept apart from ordinary features. A changeable
 * holder can count, iterate, filter, create, remove and test these features for membership, and a
 * schema filter describes them. The EXTRAFEATURES change type labels changes to this set.
 * EMPTY_EXTRAFEATURE_HOLDER is a shared holder that always reports no extra features and refuses
 * every edit.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.util.Collections;
import java.util.Iterator;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojava.utils.Changeable;
import org.biojava.utils.Unchangeable;
import org.biojavax.bio.seq.RichFeature;

public interface ExtraFeatureHolder extends Changeable {

    /**
     * A no-op instance whose only use here is to supply its class as the owner of the
     * EXTRAFEATURES change type. Its queries return null rather than empty values, so it must not
     * stand in for a real holder.
     */
    Object support = new ExtraFeatureHolder() {
        @Override public final int countExtraFeatures() {return 0;}
        @Override public final Iterator<RichFeature> extraFeatures() {return null;}
        @Override public final FeatureHolder extraFilter(FeatureFilter filter) {return null;}
        @Override public final RichFeature createExtraFeature(RichFeature.Template template) throws BioException, ChangeVetoException {return null;}
        @Override public final void removeExtraFeature(RichFeature rf) throws ChangeVetoException, BioException {}
        @Override public final boolean containsExtraFeature(RichFeature rf) {return false;}
        @Override public final FeatureFilter getExtraSchema() {return null;}
        public final void addChangeListener(ChangeListener cl) {}
        public final void addChangeListener(ChangeListener cl, ChangeType change) {}
        public final void removeChangeListener(ChangeListener cl) {}
        public final void removeChangeListener(ChangeListener cl, ChangeType change) {}
        public final boolean isUnchanging(ChangeType ct) {return false;}
    };

    ChangeType EXTRAFEATURES = new ChangeType(
            "Extrafeatures have been added or removed",
            support.getClass(),
            "EXTRAFEATURES"
            );
    /**
     * A shared singleton that takes its Changeable methods from BioJava's Unchangeable base class.
     */
    ExtraFeatureHolder EMPTY_EXTRAFEATURE_HOLDER = new EmptyExtraFeatureHolder();  


public static final class EmptyExtraFeatureHolder extends Unchangeable implements ExtraFeatureHolder {
    public int countExtraFeatures() { return 0; }
    /**
     * The raw Collections.EMPTY_SET gives an unchecked conversion to Iterator<RichFeature>, and
     * the iterator yields nothing.
     */
    public Iterator<RichFeature> extraFeatures() { return Collections.EMPTY_SET.iterator(); }
    /**
     * Filtering always yields BioJava's shared empty feature holder, never null.
     */
    public FeatureHolder extraFilter(FeatureFilter ff) { return FeatureHolder.EMPTY_FEATURE_HOLDER; }
    /**
     * Both edit methods throw UnsupportedOperationException, so callers must not add or remove
     * extra features on the empty holder.
     */
    public RichFeature createExtraFeature(RichFeature.Template template) { throw new UnsupportedOperationException(); }
    public void removeExtraFeature(RichFeature f) { throw new UnsupportedOperationException(); }
    public boolean containsExtraFeature(RichFeature rf) { return false; }
    /**
     * FeatureFilter.none accepts no feature, which matches a holder that can never contain one.
     */
    public FeatureFilter getExtraSchema() { return FeatureFilter.none; }
  }    

    int countExtraFeatures();

    Iterator<RichFeature> extraFeatures();

    FeatureHolder extraFilter(FeatureFilter filter);

    RichFeature createExtraFeature(RichFeature.Template template) throws BioException, ChangeVetoException;
 
    void removeExtraFeature(RichFeature rf) throws ChangeVetoException, BioException;
 
    boolean containsExtraFeature(RichFeature rf);

    FeatureFilter getExtraSchema();

}
