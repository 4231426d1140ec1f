/*
 * Builds Wall presets from an integer type code, and opens a TooltipDialog.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.content.DialogInterface;

public class DrawingUtils {


    /**
     * Each known code sets height. Codes 0, 6 and 7 also set length and start.z, and code 6 also
     * sets elevation, offset and state. Any other code returns a Wall with only type set.
     */
    public static Wall createPreset(int type) {

        Wall opening = new Wall();
        opening.type = type;
        if (type == 1) {
            opening.height = 900.0;
        } else if (type == 0) {
            opening.height = 1000.0;
            opening.length = 1200.0;
            opening.start.z = 800.0;
        } else if (type == 2) {
            opening.height = 1200.0;
        } else if (type == 3) {
            opening.height = 1600.0;
        } else if (type == 4) {
            opening.height = 1600.0;
        } else if (type == 5) {
            opening.height = 2400.0;
        }else if (type == 7){
            opening.height = 1000.0;
            opening.length = 2100.0;
            opening.start.z = 0.0;
        } else if (type == 6) {
            opening.height = 2000.0;
            opening.length = 1800.0;
            opening.start.z = 400.0;
            // The same value as Math.PI / 2.
            opening.elevation = 1.5707963267948966;
            opening.offset = 600.0;
            opening.state = 1;
        }
        return opening;
    }

    /**
     * The dismiss listener is attached only when one is given, and it is attached before show so
     * it is in place when the dialog shows.
     */
    public static void showTooltip(Context c, String imagesCsv, String key, DialogInterface.OnDismissListener onDismissed) {
        TooltipDialog dialog = new TooltipDialog(c);
        dialog.loadImageIds(imagesCsv);
        dialog.setKey(key);
        if (onDismissed != null) {
            dialog.setOnDismissListener(onDismissed);
        }
        dialog.show();
    }
}
