package org.taldavik.ibe.taldavik.output;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

/**
 * Separate from the IDE's own default provider; it only builds tabs with Save, Print and Erase
 * actions and sends every other request on.
 */
public final class IOProviderex extends IOProvider {

    //////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////
    
    private final Map<String, WeakReference<ActionableInputOutput>> cache =
        new HashMap <String, WeakReference<ActionableInputOutput>> ();

    private static IOProviderex theOne = null;


	/**
	 * The lazy creation is not synchronized, so two threads calling at the same time can each
	 * build their own instance with its own cache.
	 */
	public static IOProviderex getDefault()
	{
		if(theOne == null)
		{
			theOne = new IOProviderex();
		}
			
		return theOne;
	}
	
    
    //////////////////////////////////////
    // Method Implementations
    //////////////////////////////////////
    /**
     * Returns the default <code>InputOutput</code> window to be used for
     * displaying text and accepting input.
     * @param name - the name for IO tab 
     * 
     * @return The default input output window to use for writing to the output
     * window.
     */
    public final InputOutput getIO(final String name)
    {
        // Check to see if a tab with this name has already been created by us
        InputOutput aw = null;
        
        // Weak references let a tab that no caller holds any more be garbage collected; its map
        // entry stays until it is replaced or forgotten.
        WeakReference <ActionableInputOutput> wr;
        synchronized (this)
        {
            wr = cache.get(name);
    
            // Get referent if there is one
            if (wr != null)
            {
                // A cleared reference gives null here and is handled like a missing entry.
                aw = wr.get ();
                
                if (aw != null)
                {
                    // If it is closed, clear the aw variable so
                    // that code below will create a new Actionable I/O Tab
                    if (aw.isClosed()) aw = null;
                }
            }
        
            // Create the Actionable I/O Tab we need
            if (aw == null)
            {
                // Building the tab under this provider's lock also asks the IDE's IOProvider for
                // the tab while that lock is held.
                aw = new ActionableInputOutput(name);
            }
            // Put the Tab into the cache
            cache.put (name, new WeakReference<ActionableInputOutput>(
                (ActionableInputOutput) aw));
        }
        
        // The entry is written back on every call, replacing a cleared or closed reference with a
        // live one.
        return (aw);
    }

    final void forget (String name) {
        synchronized (this) {
            cache.remove (name);
        }
    }

    /**
     * Returns a new input/output window. If <code>newIO</code> is  <code>false</code>,
     * then an input/output window is reused where possible; if <code>true</code>
     * a new window is always opened.
     * @param name  the name to be used for the window
     * @param newIO whether a new window should always be opened
     * 
     * @return A new input/output window or a window to be reused
     */
    @Override
    public final InputOutput getIO(final String name, final boolean newIO)
    {
        if(newIO)
        {
            // A fresh tab comes straight from the IDE provider, so it has no extra actions and is
            // not cached.
            InputOutput aw = IOProvider.getDefault().getIO(name, true);
            return aw;
        }
        else
        {
            // Else, use the method that supports re-use
            return getIO(name);
        }
            
    }
    
    /**
     * Snatches reference to a window for manipulating the contents of standard
     * out. Useful if you want raw output printed fast as its being computed;
     * otherwise, output is occasionally synchronized to standard out so it may
     * not appear in the output window in the same order as in <code>stdout</code>.
     * @return The shared standard output stream.
     */
    @Override
    public final OutputWriter getStdOut()
    {
        // Standard output is passed straight through and is never buffered for save or print.
        OutputWriter sout = IOProvider.getDefault().getStdOut();
        return (sout);
    }
}
