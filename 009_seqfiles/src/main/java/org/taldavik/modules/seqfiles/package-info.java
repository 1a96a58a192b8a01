/**
 * GenBank, EMBL, GenPept, UniProt and INSD XML sequence files.
 */
@MIMEResolver.Registration(
        displayName = "#MimeResolver",
        resource = "SeqfilesResolver.xml",
        position = 2050)
package org.taldavik.modules.seqfiles;

import org.openide.filesystems.MIMEResolver;
