package org.taldavik.modules.seqcore.re;

final class REChooserTopComponentClosure3 implements Runnable {

    final REChooserTopComponent owner;

    REChooserTopComponentClosure3(final REChooserTopComponent component) {
        owner = component;
    }

    /**
     * The supplier listener is registered only after the buildEnzymeLists call with true completes.
     */
    public final void run() {
        REChooserTopComponent.buildEnzymeLists(owner, true);

        owner.changeListener = new SupplierListListener(this);

        DefaultRestrictionManager.getDefault().addPropertyChangeListener(owner.changeListener);
    }
}
