package org.taldavik.modules.seqcore.sequences.tables;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

import org.openide.ErrorManager;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Dockable window that shows an HTML periodic element table. It follows the same single-instance
 * pattern as the other table windows.
 */
public class PeriodicElementTable extends TopComponent  {
    static final long serialVersionUID = 2007070180849001L;
    
    /**
     * Cleared only by removeRef.
     */
    private static PeriodicElementTable instance = null;

    /**
     * Keeps initContent to one run per instance.
     */
    private boolean initialized = false;

    private PeriodicElementTable() {
        setLayout(new BorderLayout());
        setName(NbBundle.getMessage(PeriodicElementTable.class, "LBL_periodicelementtable"));
        initialized = false;
    }
    
    /** Gets the ID of this <code>TopComponent</code>. */
    @Override
    protected String preferredID() {
        // Must equal the string used in findInstance.
        return "PeriodicElementTable";
    }
    
    /** Lazily creates the content. */
    private void initContent() {
        JEditorPane editor = new JEditorPane();
        editor.setBackground(new Color(244,244,244));
        editor.setEditable(false);
        editor.setEditorKit(new HTMLEditorKit());
        
        try {
            // The bundle key is resolved against the AminoAcidsTable class. Its value must be a
            // full URL; if it fails to load, the stack trace is printed and the pane stays empty.
            String fileHTML = NbBundle.getMessage(AminoAcidsTable.class,"RES_periodicelementtable");
            URL url = new URL(fileHTML);
            editor.setPage(url);
        } catch (IOException e) {
            e.printStackTrace();
        }        
        
        JScrollPane jsp = new JScrollPane(editor);
        jsp.setBorder(null);
        // Added with no constraint, so it fills the centre of the BorderLayout.
        add(jsp);        
        // Starts the view at the top-left.
        jsp.getHorizontalScrollBar().setValue(0);
        jsp.getVerticalScrollBar().setValue(0);
        this.setRequestFocusEnabled(true);
    }
    
    /** Returns an instance of the component from WindowManager.
     * WindowManager should find it if it was open before.
     * If not the method does not open it.
     */
    public static synchronized PeriodicElementTable findInstance() {
        // Looks for an already registered window before creating one.
        if (instance == null) {
            // attempt to find the instance
            TopComponent win = WindowManager.getDefault().findTopComponent("PeriodicElementTable"); // NOI18N
            if (win != null) {
                if (win instanceof PeriodicElementTable) {
                    instance = (PeriodicElementTable)win;
                } else {
                    ErrorManager.getDefault().log(ErrorManager.WARNING, "There are other components with the PeriodicElementTable ID"); // NOI18N
                    // The ID is owned by another class, so a separate instance is used.
                    getDefault();
                }
            } else {
                // no such opened component is available
                // but we need to process unique instance
                getDefault();
            }
        }
        return instance;
    }
    
    /** Gets the singleton instance of <code>PeriodicElementTable</code>.
     */
    public static synchronized PeriodicElementTable getDefault() {
        if (instance == null) {
            // Lazy creation under the class lock.
            instance = new PeriodicElementTable();
        }
        return instance;
    }
    
    /** This component is never persisted.
     */
    @Override
    public int getPersistenceType() {
        // Never persisted across sessions.
        return PERSISTENCE_NEVER;
    }
    
    /** Initialize the content when added to hierarchy.
     */
    @Override    
    public void addNotify() {
        // Builds the content before the superclass hook runs.
        if (!initialized) {
            initialized = true;
            initContent();
        }
        super.addNotify();
    }
    
    @Override
    protected void componentShowing() {
        // Second entry point for the one-time build.
        if (!initialized) {
            initialized = true;
            initContent();
        }
        super.componentShowing();
    }
    
    
    /**
     * Not synchronized. The next request finds or creates a new instance.
     */
    public static void removeRef() {
        instance = null;
    }
    
    
}
