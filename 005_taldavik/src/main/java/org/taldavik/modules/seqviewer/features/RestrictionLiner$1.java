package org.taldavik.modules.seqviewer.features;

import java.util.Iterator;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.taldavik.modules.seqviewer.lines.ViewLine;

final class RestrictionLiner$1 implements PreferenceChangeListener {

   final RestrictionLiner liner;

   RestrictionLiner$1(RestrictionLiner liner) {
      this.liner = liner;
   }

   @Override
   public final void preferenceChange(PreferenceChangeEvent pce) {
      // Only the "RELadder" preference triggers a rebuild; all other keys are ignored.
      if ("RELadder".equals(pce.getKey())) {
         liner.getDocument().renderViewer(new Runnable() {

            @Override
            public final void run() {
               // Regenerate and display the restriction enzyme ladder.
               // Immediately remove the current block/symbols/numbers lines.
               // wipe out the current view lines.
               if (liner.siteLines != null) {
                  try {
                     liner.getDocument().unlockText();
                     for (Iterator iterator = liner.siteLines.iterator(); iterator.hasNext();) {
                        SiteLineRow row = (SiteLineRow) iterator.next();
                        ((ViewLine) row.getParentElement()).removeLine(row);
                        row.invalidate();
                     }

                  } finally {
                     liner.getDocument().lockText();
                  }
               }
               // Forces the feature set to be refreshed before the lines are rebuilt.
               liner.markForUpdate(true);
               liner.updateLines();
            }
         });         
      }
   }
}
