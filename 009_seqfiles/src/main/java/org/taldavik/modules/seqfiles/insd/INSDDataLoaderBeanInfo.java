/*
 * Supplies bean metadata for the INSD loader. It adds the introspected bean info of the loader's
 * superclass, so inherited properties stay visible, and it picks a small or large icon by the
 * requested type.
 */
package org.taldavik.modules.seqfiles.insd;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.ErrorManager;
import org.openide.util.ImageUtilities;

public class INSDDataLoaderBeanInfo extends SimpleBeanInfo {
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            return new BeanInfo[] {
                Introspector.getBeanInfo(
                INSDDataLoader.class.getSuperclass()) };
        } catch (IntrospectionException ie) {
            // If introspecting the superclass fails, the error is reported through the default
            // error manager and null is returned, which means no additional bean info.
            ErrorManager.getDefault().notify(ie);
            return null;
        }
    }
    
    /**
     * Gets the icon for this loader.
     * @param type the {@link java.beans.BeanInfo} bean/icon type desired
     */
    @Override
    public Image getIcon( int type ) {
        // Only the two 16x16 types get the small image; every other type, including both 32x32
        // kinds, gets the larger image.
        if ( type == BeanInfo.ICON_COLOR_16x16
        ||   type == BeanInfo.ICON_MONO_16x16 ) {
            return ImageUtilities.loadImage(
                    "org/taldavik/modules/seqfiles/insd/resources/insd.gif" ); //NOI18N
        } else {
            return ImageUtilities.loadImage(
                    "org/taldavik/modules/seqfiles/insd/resources/insd32.gif" ); //NOI18N
        }
    }
    
}
