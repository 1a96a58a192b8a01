/*
 * Declares a package-private class with no members.
 */
package org.taldavik.ibe.taldavik.datatransfer;

class ComponentTransferHandlerClosure {
}
