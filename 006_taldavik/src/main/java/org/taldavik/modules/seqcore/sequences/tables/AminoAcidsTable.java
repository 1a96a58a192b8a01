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
 * Dockable window that shows an HTML amino acid table. Only one instance is kept, held in a static
 * field and shared by findInstance and getDefault.
 */
public class AminoAcidsTable extends TopComponent  {
    static final long serialVersionUID = 200611080657001L;
    
    /**
     * Set by findInstance or getDefault. It is cleared only by removeRef, so the next request
     * builds a fresh component.
     */
    private static AminoAcidsTable instance = null;

    /**
     * Guards initContent so the content is built once, whichever of addNotify or componentShowing
     * runs first.
     */
    private boolean initialized = false;

    private AminoAcidsTable() {
        setLayout(new BorderLayout());
        setName(NbBundle.getMessage(AminoAcidsTable.class, "LBL_aminoacidstable"));
        initialized = false;
    }
    
    /** Gets the ID of this <code>TopComponent</code>. */
    @Override
    protected String preferredID() {
        // Must match the ID that findInstance passes to WindowManager, or an open window is never
        // found and a second instance gets created.
        return "AminoacidsTable";
    }
    
    /** Lazily creates the content. */
    private void initContent() {
        JEditorPane editor = new JEditorPane();
        editor.setBackground(new Color(244,244,244));
        editor.setEditable(false);
        editor.setEditorKit(new HTMLEditorKit());
        
        try {
            // The bundle value is used as a full URL string. A malformed or unreachable value
            // throws IOException, which is swallowed here, so the pane stays empty with no
            // message.
            String fileHTML = NbBundle.getMessage(AminoAcidsTable.class,"RES_aminoacidstable");            
            URL url = new URL(fileHTML);
            editor.setPage(url);
        } catch (IOException e) {
        }       
        
        JScrollPane jsp = new JScrollPane(editor);
        jsp.setBorder(null);
        // Added to the BorderLayout with no constraint, which places it in the centre so it fills
        // the window.
        add(jsp);        
        // Resets both scroll bars so the page is first shown from its top-left corner.
        jsp.getHorizontalScrollBar().setValue(0);
        jsp.getVerticalScrollBar().setValue(0);
        this.setRequestFocusEnabled(true);
    }
    
    /** Returns an instance of the component from WindowManager.
     * WindowManager should find it if it was open before.
     * If not the method does not open it.
     */
    public static synchronized AminoAcidsTable findInstance() {
        // Prefers a window the WindowManager already knows under this ID. It only constructs a new
        // instance when none is found, or when the one found is of another class.
        if (instance == null) {
            // attempt to find the instance
            TopComponent win = WindowManager.getDefault().findTopComponent("AminoacidsTable"); // NOI18N
            if (win != null) {
                if (win instanceof AminoAcidsTable) {
                    instance = (AminoAcidsTable)win;
                } else {
                    ErrorManager.getDefault().log(ErrorManager.WARNING, "There are other components with the AminoAcidsTable ID"); // NOI18N
                    // The foreign component is left alone; this class gets its own instance
                    // instead.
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
    
    /** Gets the singleton instance of <code>AminoAcidsTable</code>.
     */
    public static synchronized AminoAcidsTable getDefault() {
        // Lazy creation. The synchronized modifier stops two threads from each building an
        // instance.
        if (instance == null) {
            instance = new AminoAcidsTable();
        }
        return instance;
    }
    
    /** This component is never persisted.
     */
    @Override
    public int getPersistenceType() {
        // Never saved with the window layout, so it is not restored on the next start.
        return PERSISTENCE_NEVER;
    }
    
    /** Initialize the content when added to hierarchy.
     */
    @Override
    public void addNotify() {
        // Content is built before the superclass hook runs, so the children already exist when the
        // component joins the hierarchy.
        if (!initialized) {
            initialized = true;
            initContent();
        }
        super.addNotify();
    }
    
    @Override
    protected void componentShowing() {
        // Second entry point for the same one-time build, in case the component is shown without
        // an addNotify call.
        if (!initialized) {
            initialized = true;
            initContent();
        }
        super.componentShowing();
    }
    
    
    /**
     * Not synchronized, unlike the lookup methods. After this call both findInstance and
     * getDefault start over.
     */
    public static void removeRef() {
        instance = null;
    }
    
    
}
