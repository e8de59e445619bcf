/*
 * Lets the user pick a photo, scales it to the screen's width, finds faces and fits a mean face
 * shape of points into the first face, then hands picture and points to the sample view. Buttons
 * toggle the view's edit mode or open the ranking screen, and tapping the view flips its toggle.
 * The static screen width is set in onCreate before markFace reads it.
 */
package com.peltavel.facemarkpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.InputStream;

public class FaceMarkActivity
        extends Activity
        implements View.OnClickListener
{
    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    private static final int PICK_PHOTO = 1;

    /** the screen's width in pixels: faces are scaled to it */
    public static int screenWW;

    private SampleView mSampleView;
    private Button mPhoto;
    private Button mMark;
    private Button mTopRank;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facemark);
        // Public and static, so it holds the width from the most recently created instance.
        screenWW = getResources().getDisplayMetrics().widthPixels;

        mSampleView = (SampleView) findViewById(R.id.sampleView);
        mPhoto = (Button) findViewById(R.id.cmd_photo);
        mMark = (Button) findViewById(R.id.cmd_mark);
        mTopRank = (Button) findViewById(R.id.cmd_toprank);
        mSampleView.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mMark.setOnClickListener(this);
        mTopRank.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        // Views are compared by identity, so one listener serves all four.
        if (mPhoto == v)
        {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_PHOTO);
        }
        else if (mMark == v)
        {
            mSampleView.editMode = !mSampleView.editMode;
            mSampleView.invalidate();
        }
        else if (mTopRank == v)
        {
            startActivity(new Intent(this, TopRankActivity.class));
        }
        else if (mSampleView == v)
        {
            mSampleView.switchToggle();
            mSampleView.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks and answers with no data.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null)
            return;
        // A failure in opening, decoding or marking, including a null bitmap from an undecodable
        // stream, is logged and shown as a toast.
        try
        {
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap photo = BitmapFactory.decodeStream(in);
            in.close();
            markFace(photo);
        }
        catch (Exception e)
        {
            Log.e(getString(R.string.app_name), e.toString());
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void markFace(Bitmap photo)
    {
        // FaceDetector needs an even width and RGB_565
        int width = screenWW / 2 * 2;
        // Height keeps the aspect ratio: a 1000x750 photo on a 1081-pixel screen gives width 1080
        // and height 810.
        int height = width * photo.getHeight() / photo.getWidth();
        Bitmap bm = FaceDetect.scaleBitmapImg(photo, width, height).copy(Bitmap.Config.RGB_565, false);

        Rect[] faces = FaceDetect.detectFace(bm, new PointF());
        if (faces == null)
        {
            // With no face, one pair of -1 coordinates is passed and no face items are generated.
            mSampleView.setBM(bm, new int[]{-1, -1});
        }
        else
        {
            // the mean face shape, placed into the first face found
            int[] points = getResources().getIntArray(R.array.mean_face);
            Rect face = faces[0];
            // Coordinates are x,y pairs given as percentages of the face box: x 50 in a box with
            // left 100 and width 200 becomes 100 + 50*200/100 = 200.
            for (int i = 0; i < points.length; i += 2)
            {
                points[i] = face.left + points[i] * face.width() / 100;
                points[i + 1] = face.top + points[i + 1] * face.height() / 100;
            }
            mSampleView.setBM(bm, points);
            mSampleView.generateFaceItems();
        }
        mSampleView.invalidate();
    }
}
