/*
 * Ties FASTA files into the NetBeans loader pool: initialize registers the MIME type this loader
 * recognizes, and createMultiObject wraps each recognized file in a FastaDataObject. The display
 * name is read from the package's resource bundle, and context-menu actions come from the folder
 * given by actionsContext.
 */
package org.taldavik.modules.fasta;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class FastaDataLoader extends UniFileLoader {

  private static final long serialVersionUID = 20021129010000L;

  public FastaDataLoader() {
    super("org.taldavik.modules.fasta.FastaDataObject");
  }

  @Override
  protected String defaultDisplayName() {
    return NbBundle.getBundle(FastaDataLoader.class).
            getString("LBL_loaderName");
  }

  @Override
  protected void initialize() {
    super.initialize();
    this.getExtensions().addMimeType("text/biology-seq-fasta");
  }

  @Override
  protected String actionsContext() {
    return "Loaders/text/biology-seq-fasta/Actions";
  }

  @Override
  protected MultiDataObject createMultiObject(FileObject obj)
          throws DataObjectExistsException, IOException {
    // Each primary file handed in by the framework gets its own FastaDataObject, with this loader
    // passed along as its owning loader.
    return new FastaDataObject(obj, this);
  }

}
