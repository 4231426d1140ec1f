/*
 * Holds shared drawing settings as mutable statics: a SharedPreferences file name, a grid size and
 * many RGB colors. initGridSize replaces the grid size with one twentieth of the default display
 * width, but only when the size is 0; because it starts at 40, that happens only after other code
 * has set it to 0. clearPreferences erases every entry in the named preferences file and writes
 * the change synchronously.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DrawRoomSettings
{

    /**
     * Name of the private preferences file that clearPreferences wipes.
     */
    public static final String prefsName = "DrawRoomActivity.pre";

    public static int gridSize = 40;

    public static int highlightRed = Color.rgb(0xff, 0x00, 0x00);

    public static int gridGray = Color.rgb(98, 98, 98);

    public static int outlineBlack = Color.rgb(0, 0, 0);

    public static int accentOrange = Color.rgb(255, 97, 0);

    public static int shadowGray = Color.rgb(0x60, 0x60, 0x60);

    public static int fillSilver = Color.rgb(0xcb, 0xcb, 0xcb);

    public static int textBlack = Color.rgb(0, 0, 0);

    public static int borderSilver = Color.rgb(203, 203, 203);

    public static int strokeBlack = Color.rgb(0, 0, 0);

    public static int handleOrange = Color.rgb(255, 97, 0);

    public static int hintGray = Color.rgb(98, 98, 98);

    public static int linkBlue = Color.rgb(0, 105, 255);

    public static int labelBlack = Color.rgb(0, 0, 0);

    public static int markerOrange = Color.rgb(255, 97, 0);

    public static int dimGray = Color.rgb(96, 96, 96);

    public static int wallGray = Color.rgb(98, 98, 98);

    public static int guideCyan = Color.rgb(0, 255, 255);

    public static int traceBlack = Color.rgb(0, 0, 0);

    public static int pointOrange = Color.rgb(255, 97, 0);

    public static int tickGray = Color.rgb(96, 96, 96);


    public static void initGridSize(Context context)
    {
        context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        // Any exception from the display lookup is swallowed, and gridSize keeps its value.
        try
        {
            if (gridSize == 0)
            {
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // Integer division: a 1080-pixel-wide display gives 1080 / 20 = 54.
                gridSize = width / 20;
            }
        } catch (Exception e)
        {

        }

    }




    public static void clearPreferences(Activity activity)
    {
        SharedPreferences myPreferences = activity.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.clear();
        // commit writes synchronously and returns only once the change is stored, unlike apply.
        editor.commit();
    }
}
