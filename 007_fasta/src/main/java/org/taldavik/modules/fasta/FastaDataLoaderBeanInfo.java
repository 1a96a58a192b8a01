/*
 * Supplies JavaBeans metadata for FastaDataLoader: getAdditionalBeanInfo reuses the introspected
 * info of the loader's superclass, and getIcon picks a 16-pixel or 32-pixel image by the requested
 * icon type.
 */
package org.taldavik.modules.fasta;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

import org.openide.ErrorManager;
import org.openide.util.ImageUtilities;

public class FastaDataLoaderBeanInfo extends SimpleBeanInfo {

  @Override
  public BeanInfo[] getAdditionalBeanInfo() {
    Class superClass = FastaDataLoader.class.getSuperclass();
    try {
      return new BeanInfo[]{Introspector.getBeanInfo(superClass)};
    } catch (IntrospectionException e) {
      ErrorManager.getDefault().notify(e);
      // When introspection fails, the exception goes to the default ErrorManager and null is
      // returned, so no additional bean info is offered.
      return null;
    }
  }

  @Override
  public Image getIcon(int type) {
    if (type == BeanInfo.ICON_COLOR_16x16
            || type == BeanInfo.ICON_MONO_16x16) {
      return ImageUtilities.loadImage(
              "org/taldavik/modules/fasta/resources/fasta.gif");
    } else {
      // Every other icon type, including both 32x32 kinds, gets the larger image.
      return ImageUtilities.loadImage(
              "org/taldavik/modules/fasta/resources/fasta32.gif");
    }
  }

}
