package org.taldavik.modules.seqfiles.genpept;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.ErrorManager;
import org.openide.util.ImageUtilities;

/** Beaninfo for the loader.
 * 
 */
public class GenpeptDataLoaderBeanInfo extends SimpleBeanInfo {
    
    /** Get additional bean info. */
    @Override
    public BeanInfo[] getAdditionalBeanInfo () {
        try {
            // Exposes the superclass's properties so inherited loader settings appear alongside
            // this loader's.
            return new BeanInfo[] { Introspector.getBeanInfo (GenpeptDataLoader.class.getSuperclass ()) };
        } catch (IntrospectionException ie) {
            ErrorManager.getDefault().notify (ie);
            // Null means no additional bean info; the introspection failure is reported, not
            // rethrown.
            return null;
        }
    }

    /** Get the loader's icon. The 16x16 icon for the 16x16 types, the 32x32 icon otherwise. */
    @Override
    public Image getIcon(int type) {
        // Every type other than the two 16x16 kinds, including both 32x32 kinds, gets the large
        // icon.
        if ((type != BeanInfo.ICON_COLOR_16x16) && (type != BeanInfo.ICON_MONO_16x16)) {        
           return ImageUtilities.loadImage ("org/taldavik/modules/seqfiles/genpept/resources/genpept32.gif");
        } else {
            return ImageUtilities.loadImage("org/taldavik/modules/seqfiles/genpept/resources/genpept.gif");
        }
    }
}
