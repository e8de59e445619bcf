/*
 * Launches FaceMarkActivity through the app's launcher intent and loads a PNG from a temporary
 * file through the result of the Photo button's GET_CONTENT request. It then inspects SampleView's
 * flags, its 77 mark points and its rendered pixels. The tests check that marks fall on the face,
 * that the Mark button toggles a green and cyan edit view, that a tap turns the background black,
 * and that a picture with no face still draws cyan near the middle.
 */
package com.peltavel.facemarkpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceMarkActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static FaceMarkActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher intent must resolve to FaceMarkActivity.
        assertEquals(FaceMarkActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(FaceMarkActivity.class, launcher).setup().get();
    }

    /** picks a 200x300 picture of that colour, with a face-like oval at 50,60-150,200 unless it is plain */
    private SampleView pick(FaceMarkActivity activity, int background, boolean face) throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(background);
        Paint skin = new Paint();
        skin.setColor(Color.rgb(230, 180, 150));
        if (face) canvas.drawOval(50, 60, 150, 200, skin);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.cmd_photo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertEquals("image/*", intent.getType());
        // receiveResult hands the file's Uri back as if a picker had chosen it.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return activity.findViewById(R.id.sampleView);
    }

    /**
     * Counts strongly red pixels inside or outside the area, as the flag selects. (200,40,40)
     * counts; the skin colour (230,180,150) does not, since its green is over 100.
     */
    private static int reddish(Bitmap shot, Rect area, boolean inside) {
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++)
            for (int x = 0; x < shot.getWidth(); x++) {
                int c = shot.getPixel(x, y);
                if (area.contains(x, y) == inside && Color.red(c) > 100 && Color.green(c) < 100 && Color.blue(c) < 100) n++;
            }
        return n;
    }

    @Test
    public void launcherOpensWithItsViewsAndSetsScreenWidth() {
        FaceMarkActivity activity = launch();
        // Launching sets the static screenWW, which is 320 on the test display.
        assertEquals(320, FaceMarkActivity.screenWW);
        assertEquals("Photo", ((Button) activity.findViewById(R.id.cmd_photo)).getText().toString());
        assertEquals("Mark", ((Button) activity.findViewById(R.id.cmd_mark)).getText().toString());
        assertEquals("Top Rank", ((Button) activity.findViewById(R.id.cmd_toprank)).getText().toString());
    }

    @Test
    public void pickedFaceIsMarkedWhereTheFaceIs() throws Exception {
        FaceMarkActivity activity = launch();
        SampleView view = pick(activity, Color.WHITE, true);
        assertTrue(view.drawMark && view.findFace);
        // the oval, scaled to the screen's width: 80,96-240,320
        Rect oval = new Rect(80, 96, 240, 321);
        for (int i = 0; i < 77; i++) {
            assertTrue(i + " " + view.m_vPoint[i], oval.contains((int) view.m_vPoint[i].x, (int) view.m_vPoint[i].y));
        }
        Bitmap shot = SampleViewTest.render(view);
        // Over four red pixels per point fall inside the oval and none outside. No green appears
        // before Mark mode, and the corner pixel shows the white photo background.
        assertTrue(reddish(shot, oval, true) > 77 * 4);
        assertEquals(0, reddish(shot, oval, false));
        assertEquals(0, SampleViewTest.count(shot, Color.GREEN, 0, shot.getHeight()));
        assertEquals(Color.WHITE, shot.getPixel(5, 5));

        // Mark turns editMode on, which adds green and cyan drawing; a second press turns it off.
        activity.findViewById(R.id.cmd_mark).performClick();
        assertTrue(view.editMode);
        shot = SampleViewTest.render(view);
        assertTrue(SampleViewTest.count(shot, Color.GREEN, 0, shot.getHeight()) > 0);
        assertTrue(SampleViewTest.count(shot, Color.CYAN, 0, shot.getHeight()) > 0);
        activity.findViewById(R.id.cmd_mark).performClick();
        assertFalse(view.editMode);

        // A tap on the view turns the corner black while the red marks stay.
        view.performClick();
        shot = SampleViewTest.render(view);
        assertEquals(Color.BLACK, shot.getPixel(5, 5));
        assertTrue(reddish(shot, oval, true) > 77 * 4);
    }

    @Test
    public void pictureWithoutAFaceSaysSo() throws Exception {
        // The green picture has no oval, so drawMark is set but findFace is not, and cyan shows in
        // a band from 20 rows above to 5 below the middle.
        SampleView view = pick(launch(), Color.rgb(30, 160, 60), false);
        assertTrue(view.drawMark);
        assertFalse(view.findFace);
        Bitmap shot = SampleViewTest.render(view);
        int middle = shot.getHeight() / 2;
        assertTrue(SampleViewTest.count(shot, Color.CYAN, middle - 20, middle + 5) > 0);
    }
}
