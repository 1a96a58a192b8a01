/**
 * ABI chromatogram files, MIME type application/biology-trace-abi.
 */
@MIMEResolver.ExtensionRegistration(
        displayName = "#MimeResolverABI",
        mimeType = MIMEType.ABI,
        extension = {"ab1", "AB1", "abi", "ABI"},
        position = 2060)
package org.taldavik.modules.traceviewer;

import org.openide.filesystems.MIMEResolver;
