/*
 * Builds a wizard panel that shows a TemplateWizard's templates folder as a tree and hands the
 * selected template back to the wizard. The panel's ExplorerManager is shared with the
 * ExplorerPanel, which exposes it so the BeanTreeView can find it. Every manager property change
 * fires a change event, so the wizard re-queries isValid. readSettings sets the tree root and
 * builds the component first if needed, so the tree has no content until it runs.
 */
package org.valnetra.modules.corelite.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.openide.WizardDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.BeanTreeView;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.nodes.Node;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * A wizard panel that lets the user pick a template from the templates folder.
 */
public final class TemplateChooser {

    private TemplateChooser() {
    }

    public static WizardDescriptor.Panel<WizardDescriptor> createTemplateChooser() {
        return new ChooserPanel();
    }

    private static final class ChooserPanel implements WizardDescriptor.Panel<WizardDescriptor> {

        /**
         * The tree view reaches this manager through ExplorerPanel; its selected nodes are the
         * panel's result.
         */
        private final ExplorerManager manager = new ExplorerManager();
        private final ChangeSupport changes = new ChangeSupport(this);
        /**
         * Built on the first getComponent call and reused afterwards.
         */
        private JPanel component;

        @Override
        public Component getComponent() {
            if (component == null) {
                component = new ExplorerPanel(manager);
                component.setName(NbBundle.getMessage(TemplateChooser.class, "LBL_ChooseTemplate"));
                BeanTreeView view = new BeanTreeView();
                // Hides the templates folder node itself so only its contents show.
                view.setRootVisible(false);
                view.getAccessibleContext().setAccessibleName(NbBundle.getMessage(TemplateChooser.class, "LBL_Templates"));
                component.add(view, BorderLayout.CENTER);
                // Registered once, because the component is built only once; a selection change
                // fires a change event so listeners re-query isValid.
                manager.addPropertyChangeListener(e -> changes.fireChange());
            }
            return component;
        }

        private DataObject selected() {
            Node[] nodes = manager.getSelectedNodes();
            // Null unless exactly one node is selected and its lookup holds a DataObject, so an
            // empty selection or a multiple selection yields nothing.
            return nodes.length == 1 ? nodes[0].getLookup().lookup(DataObject.class) : null;
        }

        @Override
        public HelpCtx getHelp() {
            return HelpCtx.DEFAULT_HELP;
        }

        @Override
        public void readSettings(WizardDescriptor settings) {
            // The cast requires a TemplateWizard; any other descriptor throws ClassCastException
            // here.
            TemplateWizard wizard = (TemplateWizard) settings;
            // Makes sure the component and its listener exist before the root and selection are
            // set.
            getComponent();
            manager.setRootContext(wizard.getTemplatesFolder().getNodeDelegate());
            DataObject template = wizard.getTemplate();
            if (template != null) {
                try {
                    // Preselects the template the wizard already holds.
                    manager.setSelectedNodes(new Node[]{template.getNodeDelegate()});
                } catch (PropertyVetoException e) {
                    // the selection stays empty
                }
            }
        }

        @Override
        public void storeSettings(WizardDescriptor settings) {
            DataObject template = selected();
            // With no single selection, the wizard keeps its previous template.
            if (template != null) {
                ((TemplateWizard) settings).setTemplate(template);
            }
        }

        @Override
        public boolean isValid() {
            DataObject template = selected();
            // An object not marked as a template fails, so the panel is valid only when one
            // template is selected.
            return template != null && template.isTemplate();
        }

        @Override
        public void addChangeListener(ChangeListener l) {
            changes.addChangeListener(l);
        }

        @Override
        public void removeChangeListener(ChangeListener l) {
            changes.removeChangeListener(l);
        }
    }

    /**
     * Carries the ExplorerManager so the BeanTreeView inside can find it by searching its parent
     * components for an ExplorerManager.Provider.
     */
    private static final class ExplorerPanel extends JPanel implements ExplorerManager.Provider {

        private final ExplorerManager manager;

        ExplorerPanel(ExplorerManager manager) {
            super(new BorderLayout());
            this.manager = manager;
        }

        @Override
        public ExplorerManager getExplorerManager() {
            return manager;
        }
    }
}
