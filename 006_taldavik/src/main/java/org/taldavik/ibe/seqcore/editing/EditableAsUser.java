package org.taldavik.ibe.seqcore.editing;

/**
 * An interface that represents something that the user
 * can change his opinion about.
 *
 */
public interface EditableAsUser {
    /**
     * Check whether the user should be able to edit this object.
     *
     * @return whether the user should be able to edit this object
     */
    public boolean isEditableAsUser();
    
    /**
     * Set whether the user should be able to edit this object.
     *
     * @param b whether the user should be able to edit this object
     */
    public void setEditableAsUser(boolean b);
}
