/*
 * Lists sequences as plain text using the fixed format code this subclass returns.
 */
package org.mellavio.modules.biocore.actions.list;

public class ListRawProteinAction extends ListRawSequenceAction{

    @Override
    protected int getSequenceFormat() {
        return 524288;
    }
   
}
