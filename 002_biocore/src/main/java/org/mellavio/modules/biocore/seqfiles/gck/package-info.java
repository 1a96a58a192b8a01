/**
 * Gene Construction Kit (GCK) files, MIME type application/biology-seq-gck.
 */
@MIMEResolver.ExtensionRegistration(
        displayName = "#LBL_loaderName",
        mimeType = "application/biology-seq-gck",
        extension = {"gck", "GCK"},
        position = 2110)
package org.mellavio.modules.biocore.seqfiles.gck;

import org.openide.filesystems.MIMEResolver;
