/*
 * Checks SampleView's drawing and geometry under Robolectric's native graphics, so that real
 * pixels can be read back. The tests use one shared view and two helpers. render draws the view
 * into a bitmap, and count tallies the pixels of one exact colour within a band of rows.
 * setMeanFace loads the resource face points, gives them to the view through setBM and then calls
 * generateFaceItems. That call must come before the face parts (cheek, eyel and so on) are read or
 * drawn.
 */
package com.peltavel.facemarkpro;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleViewTest {
    /**
     * The view is never measured or laid out, so its width and height stay 0 and render falls back
     * to 320x400.
     */
    private final SampleView view = new SampleView(RuntimeEnvironment.getApplication(), null);

    /** what the view draws, at its size or 320x400 */
    static Bitmap render(View v) {
        // Math.max keeps both sides positive, because createBitmap throws on a zero width or
        // height.
        Bitmap shot = Bitmap.createBitmap(Math.max(v.getWidth(), 320), Math.max(v.getHeight(), 400), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot;
    }

    /** how many pixels of that colour lie in rows top to bottom */
    static int count(Bitmap shot, int color, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < shot.getWidth(); x++)
                if (shot.getPixel(x, y) == color) n++;
        return n;
    }

    /** the mean face's points in a 200x200 box at 60,50 */
    private void setMeanFace() {
        int[] points = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.mean_face);
        // Even indices are x and odd indices are y. A point (10, 20) becomes (60 + 20, 50 + 40) =
        // (80, 90).
        for (int i = 0; i < points.length; i++) points[i] = (i % 2 == 0 ? 60 : 50) + points[i] * 2;
        view.setBM(Bitmap.createBitmap(320, 400, Bitmap.Config.RGB_565), points);
        view.generateFaceItems();
    }

    @Test
    public void statusIsDrawnLowOnTheViewUntilCleared() {
        setMeanFace();
        view.setStatus("Saved");
        // Rows 300 to 339 lie low in the 400-pixel render.
        assertTrue(count(render(view), Color.CYAN, 300, 340) > 0);
        view.setStatus("");
        assertEquals(0, count(render(view), Color.CYAN, 300, 340));
    }

    @Test
    public void facePartsScaleAboutTheirCentroid() {
        // left eyebrow as an L, whose centroid (13.57, 13.57) is not its vertices' mean
        float[][] brow = {{0, 0}, {40, 0}, {40, 10}, {10, 10}, {10, 40}, {0, 40}};
        // The view reads m_vPoint 16 to 21 as the left eyebrow, as the next assertion on
        // eyebrowl.from shows.
        for (int i = 0; i < 6; i++) view.m_vPoint[16 + i].set(brow[i][0], brow[i][1]);
        // left eye as a square round 100,100
        float[][] eye = {{90, 90}, {100, 90}, {110, 90}, {110, 100}, {110, 110}, {100, 110}, {90, 110}, {90, 100}};
        for (int i = 0; i < 8; i++) view.m_vPoint[30 + i].set(eye[i][0], eye[i][1]);
        view.generateFaceItems();

        assertArrayEquals(new float[] {0, 0, 40, 0, 40, 10, 10, 10, 10, 40, 0, 40}, view.eyebrowl.from, 0.001f);
        // Transform(sx, sy) maps each point to centroid + s·(point − centroid). For x = 0: 13.571
        // + 2·(0 − 13.571) = −13.571. For x = 40: 13.571 + 2·26.429 = 66.429.
        float[] grown = view.eyebrowl.Transform(2, 2);
        assertEquals(-13.571f, grown[0], 0.001f);
        assertEquals(66.429f, grown[2], 0.001f);
        // The first factor scales x and the second scales y. The point (90, 90) about (100, 100)
        // becomes (100 − 20, 100 − 5) = (80, 95).
        assertArrayEquals(new float[] {80, 95, 100, 95, 120, 95, 120, 100, 120, 105, 100, 105, 80, 105, 80, 100},
                view.eyel.Transform(2, 0.5f), 0.001f);
    }

    @Test
    public void polygonsAreDrawnPartByPartAndClosed() {
        setMeanFace();
        SampleView face = view;
        float[][] parts = {face.cheek.from, face.head.from, face.eyebrowl.from, face.eyebrowr.from, face.eyel.from,
                face.eyer.from, face.noseo.from, face.nosei.from, face.moutho.from, face.mouthi.from, face.forehead.from};
        float[] all = new float[162];
        int at = 0;
        for (float[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        // The 11 parts hold 162 floats in all, which is 81 points.
        assertEquals(162, at);
        view.setPolygon(all, all);
        Bitmap shot = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        view.drawPolygon(new Canvas(shot), view.ptPoint, paint);
        // the jaw's closing edge runs from temple to temple at y 130; the nose bridge's from 39 back to 28 at x 148
        assertNotEquals(0, shot.getPixel(160, 130));
        assertNotEquals(0, shot.getPixel(148, 140));
        // A pixel value of 0 is fully transparent, so nothing was painted at (160, 140).
        assertEquals(0, shot.getPixel(160, 140));
    }

    @Test
    public void distanceBetweenTwoPoints() {
        view.m_vPoint[3].set(10, 20);
        view.m_vPoint[7].set(13, 24);
        // A 3-4-5 triangle: dx = 3, dy = 4, and √(9 + 16) = 5.
        assertEquals(5, view.getDistance(3, 7));
    }
}
