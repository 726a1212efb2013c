/*
 * Draws a round target as a fixed square backdrop, built once in the constructor, with a marker
 * bitmap placed on top at bubbleX, bubbleY. The backdrop is sized from the screen width, not from
 * the view's own size. onDraw only paints the two bitmaps, so moving the marker needs just new
 * coordinates and a redraw.
 */
package com.melsaro.ssf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class SuiPingView extends View {
    Bitmap bubble;
    Bitmap back;

    /**
     * Top-left pixel of the marker bitmap within the view. Nothing in this class assigns these, so
     * they start at 0.
     */
    int bubbleX;
    int bubbleY;

    public SuiPingView(Context context, AttributeSet attrs){
        super(context,attrs);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);

        int screenWidth = dm.widthPixels;

        // Square ARGB bitmap whose side is the screen width in pixels, for example 1080x1080. The
        // circle, cross and centre mark are drawn into it once.
        back = Bitmap.createBitmap(screenWidth, screenWidth,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(back);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL);

        // The gradient runs from the bottom-left corner toward (0.8w, 0.2w), yellow to white, and
        // is mirrored beyond that span.
        LinearGradient shader = new LinearGradient(0, screenWidth, screenWidth * 0.8f,
                screenWidth * 0.2f, Color.YELLOW, Color.WHITE, Shader.TileMode.MIRROR);

        paint.setShader(shader);

        // Centre and radius use integer division, so an odd width such as 1081 puts the centre at
        // 540.
        canvas.drawCircle(screenWidth / 2, screenWidth / 2, screenWidth /2, paint);

        Paint crossPaint = new Paint();

        crossPaint.setAntiAlias(true);

        crossPaint.setStyle(Paint.Style.STROKE);

        crossPaint.setStrokeWidth(5f);

        crossPaint.setColor(Color.BLACK);

        canvas.drawCircle(screenWidth / 2, screenWidth / 2, screenWidth / 2, crossPaint);

        canvas.drawLine(0, screenWidth / 2, screenWidth,

                screenWidth / 2, crossPaint);

        canvas.drawLine(screenWidth / 2, 0, screenWidth / 2, screenWidth,

                crossPaint);

        crossPaint.setStrokeWidth(10f);

        crossPaint.setColor(Color.RED);

        // Red centre mark made of two 10 px strokes that reach 30 px on each side of the centre.
        canvas.drawLine(screenWidth / 2 - 30, screenWidth / 2, screenWidth / 2 + 30,

                screenWidth / 2, crossPaint);

        canvas.drawLine(screenWidth / 2, screenWidth / 2 - 30, screenWidth / 2,

                screenWidth / 2 + 30, crossPaint);

        bubble = BitmapFactory.decodeResource(getResources(),

                R.drawable.location);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.drawBitmap(back, 0, 0, null);

        canvas.drawBitmap(bubble, bubbleX, bubbleY, null);

    }
}
