/*
 * Stand-in for the unavailable SDK push module (com.pelvador.push): only the members this app
 * calls. Stands for the camera preview: a plain dark background with the word "camera", and the
 * camera settings kept as state.
 */
package com.pelvador.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class VHVideoCaptureView extends View {

    private static final int BACKGROUND = Color.rgb(0x30, 0x30, 0x30);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int cameraDrawMode = 0;
    // The back camera is used until switchCamera is called.
    private boolean frontCamera = false;
    private int beautyLevel = 0;
    private boolean released = false;

    public VHVideoCaptureView(Context context) {
        super(context);
        init();
    }

    public VHVideoCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(BACKGROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (released) {
            return;
        }
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("camera", getWidth() / 2f, y, textPaint);
    }

    /**
     * @param mode one of com.pelvador.player.Constants.VideoMode
     */
    public void setCameraDrawMode(int mode) {
        this.cameraDrawMode = mode;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        invalidate();
    }

    public void setBeautyLevel(int level) {
        this.beautyLevel = level;
    }

    public void release() {
        released = true;
        invalidate();
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }
}
