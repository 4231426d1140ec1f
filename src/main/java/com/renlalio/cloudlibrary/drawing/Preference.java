/*
 * Holds process-wide drawing settings as mutable statics. These are the touch tolerance in pixels
 * and a set of colours for drawn parts in draft, normal, current and disabled states. doStore and
 * doFetch open the private SharedPreferences file named by PREFERENCES_NAME, but neither reads or
 * writes any key. doFetch only changes the tolerance, and only when it is 0.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Preference {
	public static final String PREFERENCES_NAME = "DrawRoomActivity.pre";

	/**
	 * Starts at 50, so doFetch derives a value from the display only after something has set this
	 * field to 0.
	 */
	public static int       g_iTouchTolerence	= 50;	
	public static int		g_nColorCurrent 	= Color.rgb(255, 0, 0);
	public static int		g_nColorWallDraft	= Color.rgb(98, 98, 98);
	public static int		g_nColorWallNormal	= Color.rgb(0, 0, 0);
	public static int		g_nColorWallCurrent	= Color.rgb(255,97,0);
	public static int		g_nColorWallDisable	= Color.rgb(96,96,96);
	public static int		g_nColorDimLine     = Color.rgb(203,203,203);
	public static int		g_nColorDimText     = Color.rgb(0,0,0);
	public static int		g_nColorNodeDraft	= Color.rgb(203,203,203);
	public static int		g_nColorNodeNormal	= Color.rgb(0,0,0);
	public static int		g_nColorNodeCurrent	= Color.rgb(255,97,0);
	public static int		g_nColorDWinDraftPar  	= Color.rgb(98,98,98);
	public static int		g_nColorDWinDraftPos	= Color.rgb(0, 105, 255);
	public static int		g_nColorDWinNormal		= Color.rgb(0,0,0);
	public static int		g_nColorDWinCurrent		= Color.rgb(255,97,0);
	public static int		g_nColorDWinDisable	    = Color.rgb(96,96,96);
	public static int		g_nColorColuDraftPar	= Color.rgb(98, 98, 98);
	public static int		g_nColorColuDraftPos  	= Color.rgb(0, 255, 255);
	public static int		g_nColorColuNormal		= Color.rgb(0,0,0);
	public static int		g_nColorColuCurrent		= Color.rgb(255,97,0);
	public static int		g_nColorColuDisable	    = Color.rgb(96,96,96);

	public static void doStore(Activity v) {
		SharedPreferences sp = v.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Nothing is put into the editor first, so this commit writes no values.
		editor.commit();
	}
	
	public static void doFetch(Context context)
	{
		// The returned preferences are discarded, and no setting is loaded from them.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Any exception from the display lookup is swallowed and leaves the tolerance at 0.
		try {
			if (g_iTouchTolerence == 0) {
				WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display d = w.getDefaultDisplay();
				int iWidth = d.getWidth();
				DisplayMetrics dm = new DisplayMetrics();
				d.getMetrics(dm);
				// A twentieth of the display width: a 1080-pixel-wide display gives 54.
				g_iTouchTolerence = iWidth / 20;
			}
		} catch (Exception ex) {
		}
	}
}
