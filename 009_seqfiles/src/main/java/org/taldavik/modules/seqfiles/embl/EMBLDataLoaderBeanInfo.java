/*
 * Bean description of the EMBL loader, made of the inherited loader properties plus its icons.
 */
package org.taldavik.modules.seqfiles.embl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.ErrorManager;
import org.openide.util.ImageUtilities;

public class EMBLDataLoaderBeanInfo extends SimpleBeanInfo {

    /**
     * Adds the superclass bean info so inherited loader properties stay visible; if introspection
     * fails, the error is reported and null means no extra info.
     */
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            return new BeanInfo[]{
                Introspector.getBeanInfo(EMBLDataLoader.class.getSuperclass())
            };
        } catch (IntrospectionException e) {
            ErrorManager.getDefault().notify(e);
            return null;
        }
    }

    @Override
    public Image getIcon(int type) {
        // Both 16x16 kinds get the small image, and any other kind, such as 32x32, gets the large
        // one.
        if (type == BeanInfo.ICON_COLOR_16x16 || type == BeanInfo.ICON_MONO_16x16) {
            return ImageUtilities.loadImage("org/taldavik/modules/seqfiles/embl/resources/embl.gif");
        } else {
            return ImageUtilities.loadImage("org/taldavik/modules/seqfiles/embl/resources/embl32.gif");
        }
    }
}
