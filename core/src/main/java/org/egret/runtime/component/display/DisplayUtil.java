package org.egret.runtime.component.display;

import android.content.Context;

/**
 * Static helpers that read display state from a Context's resources.
 */
public class DisplayUtil {

    /**
     * The screen's current orientation, as Configuration.ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
