/*
 * Draws black bands on white 100x100 bitmaps and checks the rect and eye point that
 * FaceDetect.detectFace returns, including near the top and bottom edges. It also checks that
 * scaleBitmapImg gives the asked size and keeps each pixel's colour in its scaled place.
 */
package com.peltavel.facemarkpro;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectTest {
    private static Bitmap face(int left, int top, int right, int bottom) {
        Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(left, top, right, bottom, paint);
        return bm;
    }

    @Test
    public void faceRectStaysInsideTheBitmap() {
        // a 60 wide face: eye distance 24, so the rect is 48 wide and 64 high about the eyes
        PointF eyes = new PointF();
        // The eye point is at x 50, the middle of the 20 to 80 band, and inside the band
        // vertically (8 and 88). Where the rect reaches past the bitmap it is cut at 0 or 100.
        assertArrayEquals(new Rect[] {new Rect(26, 0, 74, 64)}, FaceDetect.detectFace(face(20, 0, 80, 20), eyes));
        assertEquals(new PointF(50, 8), eyes);
        assertArrayEquals(new Rect[] {new Rect(26, 56, 74, 100)}, FaceDetect.detectFace(face(20, 80, 80, 100), eyes));
        assertEquals(new PointF(50, 88), eyes);
    }

    @Test
    public void scaledToTheSizeAsked() {
        // Width is scaled by 3.2, so the black half starting at x 50 starts at 160: pixel 100
        // stays white and pixel 220 is black.
        Bitmap scaled = FaceDetect.scaleBitmapImg(face(50, 0, 100, 100), 320, 160);
        assertEquals(320, scaled.getWidth());
        assertEquals(160, scaled.getHeight());
        assertEquals(Color.WHITE, scaled.getPixel(100, 80));
        assertEquals(Color.BLACK, scaled.getPixel(220, 80));
    }
}
