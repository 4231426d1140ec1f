/*
 * A view that draws the current volume level as a stack of white bars rising from the bottom edge.
 * Bar spacing is scaled by a screen density value read from PreferenceStore, with 240 as the
 * default. While animating, it redraws itself every 10 ms.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renlalio.common.PreferenceStore;

public class VolumeViewer extends View {
    private static final String TAG="VolumeViewer";
    private Paint barPaint;

    public VolumeViewer(Context context) {
        super(context);
        initPaint(context);
        densityDpi=PreferenceStore.get().getInt("screen_density_dpi",240);
    }
    int densityDpi;

    public VolumeViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
        densityDpi=PreferenceStore.get().getInt("screen_density_dpi",240);
    }

    private void initPaint(Context context) {
        barPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.WHITE);
        level=0;
    }

    private int level=0;
    private boolean animating=true;
    public void stopAnimating(){
        animating=false;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height=getHeight();
        // One bar per volume level, stacked upwards and scaled by screen density
        for (int i = 1; i <=level ; i++) {
            // For bar i, the top edge is height - 20*i*densityDpi/240. At a density of 240 and i =
            // 3, the top is 60 px above the bottom, the bar is 12 px tall and it is 25 px wide.
            canvas.drawRect(0,height-20*i*densityDpi/240,10+5*i,height-20*i*densityDpi/240+12,barPaint);
        }
        // The redraw loop continues until stopAnimating is called. setVolumeValue restarts it.
        if(animating)
            postInvalidateDelayed(10);
    }
     public void setVolumeValue(int volume){
         // While the loop is running, the new level appears on the next 10 ms redraw without an
         // explicit invalidate.
         level=volume;
         if(!animating)
         {
             animating=true;
             invalidate();
         }

     }
}
