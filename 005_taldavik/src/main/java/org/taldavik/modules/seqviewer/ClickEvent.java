/*
 * Event from a source carrying a click count and two modifier masks, stored as passed without
 * checks; the getter names follow java.awt.event.InputEvent's getModifiers and getModifiersEx.
 */
package org.taldavik.modules.seqviewer;

import java.util.EventObject;

public class ClickEvent extends EventObject{
    private int count = 0;
    private int modifiers;
    private int modifiersex;

    public ClickEvent(Object source, int count, int modifiers, int modifiersex){
        super(source);
        this.count = count;
        this.modifiers=modifiers;
        this.modifiersex=modifiersex;
        
    }

    public int getClickCount() {
        return  count;
    }
    
    public int getModifiers() {
        return  modifiers;
    }
    
    public int getModifiersEx() {
        return  modifiersex;
    }
}
