/**
 * Raw sequence files (residues only), MIME type text/biology-seq-raw.
 */
@MIMEResolver.ExtensionRegistration(
        displayName = "#LBL_loaderName",
        mimeType = "text/biology-seq-raw",
        extension = {"raw", "RAW"},
        position = 2100)
package org.mellavio.modules.biocore.seqfiles.raw;

import org.openide.filesystems.MIMEResolver;
