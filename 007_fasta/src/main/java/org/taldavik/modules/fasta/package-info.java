/**
 * FASTA sequence files, MIME type text/biology-seq-fasta.
 */
@MIMEResolver.ExtensionRegistration(
        displayName = "#LBL_loaderName",
        mimeType = "text/biology-seq-fasta",
        extension = {"fasta", "FASTA"},
        position = 2000)
package org.taldavik.modules.fasta;

import org.openide.filesystems.MIMEResolver;
