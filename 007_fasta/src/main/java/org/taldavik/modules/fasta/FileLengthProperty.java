/*
 * Exposes the primary file's size in thousands of bytes as a read-only float property. It
 * registers a weak file listener on the primary file, and each content change asks the node to
 * fire a property change so the sheet rereads the value.
 */
package org.taldavik.modules.fasta;

import java.lang.reflect.InvocationTargetException;

import org.openide.filesystems.FileAttributeEvent;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.nodes.PropertySupport;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public class FileLengthProperty extends PropertySupport.ReadOnly<Float> 
    implements FileChangeListener {
    
    public static String PROP_FILELENGTH = "filelength";
    
    private final FastaDataObject dataObject;
    private final FastaNode node;
    
    public FileLengthProperty(FastaDataObject dataObject, FastaNode node) {
	super(PROP_FILELENGTH, 
	      Float.TYPE,
	      NbBundle.getMessage(FileLengthProperty.class, "PROP_fileLength"),
	      NbBundle.getMessage(FileLengthProperty.class, "HINT_fileLength") );
        this.dataObject = dataObject;
        this.node = node;
        FileObject fo = dataObject.getPrimaryFile();
        if (fo != null)
            fo.addFileChangeListener((FileChangeListener) WeakListeners.create (FileChangeListener.class, this, fo));
    }

    public  Float getValue () 
	throws IllegalAccessException, InvocationTargetException {
	long len = node.GetFileLength ();
	// Divides by 1000, not 1024: a 2500-byte file shows 2.5.
	float fl = (float)len / 1000f;
	return Float.valueOf (fl);
    }

    public void fileAttributeChanged(FileAttributeEvent fe) {
    }

    /**
     * Only content changes affect the length; the other file events are deliberately empty.
     */
    public void fileChanged(FileEvent fe) {
        node.fireFileLengthChange ();
    }

    public void fileDataCreated(FileEvent fe) {
    }

    public void fileDeleted(FileEvent fe) {
    }

    public void fileFolderCreated(FileEvent fe) {
    }

    public void fileRenamed(FileRenameEvent fe) {
    }

}
