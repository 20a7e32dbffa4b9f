/*
 * A LinearLayout that, during one draw, copies the canvas's maximum bitmap width and height into
 * the static fields of TextureLimits.
 */
package com.raltaZo;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns on drawing so that onDraw is called at all.
        setWillNotDraw(false);
    }
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is switched off after the first pass. The limits are recorded only for a
        // hardware-accelerated canvas on API 14 or later, so a first software draw records
        // nothing.
        setWillNotDraw(true);
    }

}
