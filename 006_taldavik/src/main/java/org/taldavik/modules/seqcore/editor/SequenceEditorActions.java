/*
 * Holds the string keys under which the sequence editor's translate and insert actions are
 * registered; the class has no instances.
 */
package org.taldavik.modules.seqcore.editor;

public class SequenceEditorActions {
    public static final String translate3FAction="translate-sens"; //NOI18N
    public static final String translateAllAction="translate-all"; //NOI18N
    public static final String insertSensAction = "edit-sens";    //NOI18N
    public static final String insertInverseAction = "edit-inverse";     //NOI18N    
    
    private SequenceEditorActions() {
    }
}
