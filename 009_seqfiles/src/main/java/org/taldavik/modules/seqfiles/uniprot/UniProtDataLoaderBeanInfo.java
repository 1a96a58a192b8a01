/*
 * Bean info for UniProtDataLoader that supplies its icons and merges in the introspected bean info
 * of the loader's superclass, so inherited properties still appear.
 */
package org.taldavik.modules.seqfiles.uniprot;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.ErrorManager;
import org.openide.util.ImageUtilities;

public class UniProtDataLoaderBeanInfo extends SimpleBeanInfo {

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // If introspection fails, the failure is reported and null is returned, meaning no extra
        // bean info.
        try {
            BeanInfo superBean;
            // bean info of the loader's superclass
            superBean = Introspector.getBeanInfo(UniProtDataLoader.class.getSuperclass());
            BeanInfo[] beanInfoArray = { superBean };
            return beanInfoArray;
        } catch (IntrospectionException exc) {
            ErrorManager.getDefault().notify(exc);
            return null;
        }
    }

    /** @see java.beans.BeanInfo */
    @Override
    public Image getIcon(int type) {
        Image img;
        // Only the two 16x16 kinds get uniprot.gif; any other type, including both 32x32 kinds,
        // gets uniprot32.gif.
        if (type == java.beans.BeanInfo.ICON_COLOR_16x16 || type == java.beans.BeanInfo.ICON_MONO_16x16) {
            img = ImageUtilities.loadImage(
                "org/taldavik/modules/seqfiles/uniprot/resources/uniprot.gif"); //NOI18N
            return img;
        } else
            img = ImageUtilities.loadImage(
                "org/taldavik/modules/seqfiles/uniprot/resources/uniprot32.gif"); //NOI18N
        return img;
    }
}
