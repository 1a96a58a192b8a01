/*
 * Provides the shared base for actions that export sequences into a new file created from a
 * template. enable allows the action only when a target folder can be found from the first
 * selected node, and selectedFolder falls back to the folder that holds a selected data object.
 * performSeqAction hands the sequences to the subclass's performRunnable. Subclasses use
 * DefaultTemplateWizard to create the file and SequenceListIterator to feed collected sequences to
 * a BioJava writer.
 */
package org.taldavik.modules.seqcore.actions.export;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.mellavio.modules.biocore.actions.SequenceProviderAction;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.openide.WizardDescriptor;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.valnetra.modules.corelite.dialogs.TemplateChooser;

/**
 * Base class for actions that export sequences into a new file created from a template.
 */
public abstract class ExportSequenceToFileAction extends SequenceProviderAction {
    
    @Override
    protected void initialize() {
	super.initialize();
    }
    
    protected int getMinLength() { return 1; }
    
    protected int mode() { return 8; }

    @Override
    protected boolean enable(Node[] activatedNodes) {
	boolean e = super.enable(activatedNodes);
	// When mode() returns 8, which is the default here, selecting more than one node disables the
	// action whatever the superclass decided.
	if( activatedNodes.length > 1 && (mode() == 8) ) return false;
        if (activatedNodes.length > 0) {
	    // Only the first node is checked for a target folder; without one the action is disabled.
	    DataFolder selectedFolder = selectedFolder(activatedNodes[0].getLookup());
	    if (selectedFolder == null) return false;
        }
	
	return e;
    }
    /**
     * Uses a folder in the lookup first; otherwise it uses the parent folder of a data object, and
     * returns null if neither is present.
     */
    protected DataFolder selectedFolder(Lookup lookup) {
        DataFolder selectedFolder = (DataFolder)lookup.lookup(DataFolder.class);
        if (selectedFolder == null) {
            DataObject selectedObject = (DataObject)lookup.lookup(DataObject.class);
            if (selectedObject != null) {
                selectedFolder = selectedObject.getFolder();
            }
        }
        return selectedFolder;
    }
    
    public static class DefaultTemplateWizard extends TemplateWizard {
        DefaultTemplateWizard(String name) {
            // Stores the suggested file name as the wizard property "documentname" before any
            // panel is shown.
            putProperty("documentname", name);
            setTitle(NbBundle.getMessage(ExportSequenceToFileAction.class,"CTL_ExportTitle"));
        }
        /**
         * Replaces the standard template chooser panel with the one built by TemplateChooser.
         */
        protected WizardDescriptor.Panel<WizardDescriptor> createTemplateChooser() {
            return TemplateChooser.createTemplateChooser();
        }
    }
    
    /**
     * Wraps a plain list so it can be passed to BioJava stream writers; each element must be a
     * Sequence or nextSequence throws ClassCastException.
     */
    public static class SequenceListIterator implements SequenceIterator {
        private Iterator iterator;
        public SequenceListIterator(List seqs) {
            this.iterator = seqs.iterator();
        }
        public boolean hasNext() {
            return iterator.hasNext();
        }
        public Sequence nextSequence() throws NoSuchElementException, BioException {
            return (Sequence)iterator.next();
        }
    }
    
    /**
     * wholeSeq is not forwarded; both flags of performRunnable are always false on this path.
     */
    protected void performSeqAction(Node activatedNode, Sequence[] seqs, boolean wholeSeq) {
        performRunnable(activatedNode, seqs, false, false);
    }
    
    protected abstract void performRunnable(Node node, Sequence[] seqs, boolean produceFrame2, boolean loadSingleFrame2OnFailure);

}
