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
 * Dockable window that shows an HTML nucleotide symbol table. Only one instance is kept, held in a
 * static field.
 */
public class NucleotideSymbolTable extends TopComponent  {

    static final long serialVersionUID = 200611070919001L;
    
    /**
     * Shared by findInstance and getDefault, and cleared by removeRef.
     */
    private static NucleotideSymbolTable instance = null;

    /**
     * Ensures initContent runs at most once per instance, whichever lifecycle hook reaches it
     * first.
     */
    private boolean initialized = false;

    private NucleotideSymbolTable() {
        setLayout(new BorderLayout());
        setName(NbBundle.getMessage(NucleotideSymbolTable.class, "LBL_nucleotidesymboltable"));
        initialized = false;
    }
    
    /** Gets the ID of this <code>TopComponent</code>. */
    @Override
    protected String preferredID() {
        // This ID is also the string findInstance looks up. The two must stay identical.
        return "NucleotideSymbolTable";
    }
    
    /** Lazily creates the content. */
    private void initContent() {
        JEditorPane editor = new JEditorPane();
        editor.setEditable(false);
        editor.setBackground(new Color(244,244,244));
        editor.setEditorKit(new HTMLEditorKit());
        
        // The page URL is read from the bundle
        try {
            // The bundle entry is expected to hold a complete URL. A bad value ends up in the
            // catch below, and the pane stays blank.
            String fileHTML = NbBundle.getMessage(NucleotideSymbolTable.class,"RES_nucleotidesymboltable");
            URL url = new URL(fileHTML);
            editor.setPage(url);
        } catch (IOException e) {
            // If there's any error, print it to standard error
            e.printStackTrace();
        }
        
        JScrollPane jsp = new JScrollPane(editor);
        jsp.setBorder(null);
        // Added with no constraint, so it takes the centre of the BorderLayout and fills the
        // window.
        add(jsp);
        
        // Starts the view at the top-left of the page.
        jsp.getHorizontalScrollBar().setValue(0);
        jsp.getVerticalScrollBar().setValue(0);
        
        this.setRequestFocusEnabled(true);
    }
    
    /** Returns an instance of the component from WindowManager.
     * WindowManager should find it if it was open before.
     * If not the method does not open it.
     */
    public static synchronized NucleotideSymbolTable findInstance() {
        // Reuses a window already registered under this ID when it is of this class. Otherwise it
        // falls back to a new singleton.
        if (instance == null) {
            // attempt to find the instance
            TopComponent win = WindowManager.getDefault().findTopComponent("NucleotideSymbolTable"); // NOI18N
            if (win != null) {
                if (win instanceof NucleotideSymbolTable) {
                    instance = (NucleotideSymbolTable)win;
                } else {
                    ErrorManager.getDefault().log(ErrorManager.WARNING, "There are other components with the NucleotideSymbolTable ID"); // NOI18N
                    // A different component owns the ID. It is left untouched, and this class gets
                    // its own instance.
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
    
    /** Gets the singleton instance of <code>NucleotideSymbolTable</code>.
     */
    public static synchronized NucleotideSymbolTable getDefault() {
        if (instance == null) {
            // Created lazily, under the class lock.
            instance = new NucleotideSymbolTable();
        }
        return instance;
    }
    
    /** This component is never persisted.
     */
    @Override
    public int getPersistenceType() {
        // The window is never written to the saved layout, so it does not reopen after a restart.
        return PERSISTENCE_NEVER;
    }
    
    /** Initialize the content when added to hierarchy.
     */
    @Override
    public void addNotify() {
        // Builds the children before calling the superclass.
        if (!initialized) {
            initialized = true;
            initContent();
        }
        super.addNotify();
    }
    
    /** Initialize the content when ComponentShowing.
     */
    @Override
    protected void componentShowing() {
        // Covers the case where the component is shown before addNotify has built it.
        if (!initialized) {
            initialized = true;
            initContent();
        }
        super.componentShowing();
    }
    
    /**
     * Removes the object reference to cause a new one to be opened the
     * next time this is requested.
     */
    public static void removeRef() {
        // Unsynchronized write. The next lookup creates or finds a new instance.
        instance = null;
    }
    
    
}
