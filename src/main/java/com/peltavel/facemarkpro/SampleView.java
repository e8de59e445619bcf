/*
 * Shows a bitmap in an ImageView and draws a 77-point landmark overlay on top of it in blue lines,
 * red crosshairs and index labels. A caller passes the bitmap and a flat x,y array to setBM, which
 * writes into m_vPoint in place and sets drawMark and findFace. onDraw then picks what to paint
 * from those flags plus toggle, editMode and status. generateFaceItems copies the current m_vPoint
 * values into one polygon object per region. drawPolygon uses those objects' N counts to walk a
 * flat point array, so generateFaceItems must run before drawPolygon.
 */
package com.peltavel.facemarkpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SampleView extends ImageView {

    /**
     * Set by both setBM overloads. onDraw reads its width whenever drawMark is true or status is
     * non-empty, so it must be non-null before either of those is set.
     */
    private Bitmap bm;
    /**
     * Index into m_vPoint that DrawCurrentMarkPoint highlights in edit mode; it must stay within
     * 0..76 or drawing throws.
     */
    public int currentMarkPoint = 52;
    /**
     * When true, onDraw adds the index labels (if isShowPoints) and the green current-point marker
     * on top of everything else.
     */
    public boolean editMode = false;
    /** mesh points */
    private int P_POINTS;
    /** The width and height of bm */
    private int ww = 320, hh = 480;
    /** current face points */
    public final int N_POINTS = 77;
    /**
     * Parallel source and target point lists filled by setPolygon; entry i of one pairs with entry
     * i of the other.
     */
    public PointF[] pfPoint, ptPoint;
    /**
     * Shared landmark store read by every drawing method and every region class; setBM overwrites
     * its entries in place rather than replacing the array.
     */
    public PointF [] m_vPoint = new PointF[N_POINTS];
    /**
     * Set only by setBM with points and cleared by setBM without; while false, onDraw draws just
     * the bare bitmap.
     */
    public boolean drawMark = false;
    /**
     * False when the landmark array starts with the (-1,-1) sentinel; onDraw then shows a message
     * instead of the outline.
     */
    public boolean findFace = true;

    /**
     * Flipped by switchToggle; when false, onDraw draws the outline over a plain black background
     * without the photo.
     */
    private boolean toggle = true;
    public boolean isShowPoints = true;

    /**
     * mPaint draws text, rPaint the crosshairs, bPaint the outline segments and fPaint the filled
     * current-point circle.
     */
    private Paint mPaint, rPaint, bPaint, fPaint;
    /**
     * The region objects are null until generateFaceItems runs.
     */
    public Head head;
    public Cheek cheek;
    public NoseO noseo;
    public NoseI nosei;
    public MouthO moutho;
    public MouthI mouthi;
    public EyeBrowL eyebrowl;
    public EyeBrowR eyebrowr;
    public EyeL eyel;
    public EyeR eyer;
    public ForeHead forehead;

    private String status = "";
    private boolean polygonDraw = false;

    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);

        //face text
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(24);
        mPaint.setColor(Color.CYAN);
        mPaint.setTypeface(Typeface.SERIF);
        mPaint.setStyle(Paint.Style.STROKE);
        // With centre alignment, the x passed to drawText is the middle of the text, so
        // bm.getWidth()/2 centres messages over the image.
        mPaint.setTextAlign(Paint.Align.CENTER);
        //points red
        rPaint = new Paint();
        rPaint.setColor(Color.RED);
        rPaint.setStyle(Paint.Style.STROKE);
        //blue
        bPaint = new Paint();
        bPaint.setColor(Color.BLUE);
        bPaint.setStyle(Paint.Style.STROKE);
        //cur point
        fPaint = new Paint();
        fPaint.setColor(Color.GREEN);
        fPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Pre-allocating all 77 points lets setBM mutate them in place. Drawing before any
        // landmarks arrive reads (0,0) instead of hitting null.
        for (int i=0; i<N_POINTS;i++)
            m_vPoint[i] = new PointF(0,0);
    }

    /**
     * Averages two landmarks. The float sum is truncated to int before the integer divide, so x
     * values 10.6 and 11.0 give (int)21.6 = 21, then 21/2 = 10.
     */
    private Point midPoint(int pi, int pii) {
        Point ret = new Point();
        ret.x = (int) (m_vPoint[pi].x + m_vPoint[pii].x)/2;
        ret.y = (int) (m_vPoint[pi].y + m_vPoint[pii].y)/2;
        return ret;
    }

    /**
     * Returns the point one quarter of the way from landmark pi toward pii. With x values 0 and
     * 100, (0*3+100)/4 = 25. The sum is truncated to int before dividing, as in midPoint.
     */
    private Point fourthPoint(int pi, int pii) {
        Point ret = new Point();
        ret.x = (int)(m_vPoint[pi].x*3 + m_vPoint[pii].x)/4;
        ret.y = (int)(m_vPoint[pi].y*3 + m_vPoint[pii].y)/4;
        return ret;
    }

    /**
     * vF and vT hold interleaved x,y values. The count comes from vF alone, so an odd trailing
     * value is ignored, and vT must be at least as long as vF. For example, vF of length 6 yields
     * 3 point pairs.
     */
    public void setPolygon(int[] vF, int[] vT) {
        P_POINTS = vF.length/2;
        pfPoint = new PointF[P_POINTS];
        ptPoint = new PointF[P_POINTS];

        for (int i=0; i<P_POINTS; i++) {
            pfPoint[i] = new PointF(vF[i*2], vF[i*2+1]);
            ptPoint[i] = new PointF(vT[i*2], vT[i*2+1]);
        }
        polygonDraw = true;
    }

    /**
     * Same layout and length rules as the int overload, but keeps fractional coordinates.
     */
    public void setPolygon(float[] vF, float[] vT) {
        P_POINTS = vF.length/2;
        pfPoint = new PointF[P_POINTS];
        ptPoint = new PointF[P_POINTS];

        for (int i=0; i<P_POINTS; i++) {
            pfPoint[i] = new PointF(vF[i*2], vF[i*2+1]);
            ptPoint[i] = new PointF(vT[i*2], vT[i*2+1]);
        }
        polygonDraw = true;
    }

    public void switchToggle() {
        toggle = !toggle;
    }

    /**
     * Keeps the previous ww and hh, which default to 320 by 480, and leaves m_vPoint untouched. It
     * clears drawMark so onDraw shows only the bitmap, and clears status.
     */
    public void setBM(Bitmap bmImg) {
        bm = bmImg;
        drawMark = false;
        polygonDraw = false;
        status = "";
    }

    /**
     * points holds interleaved x,y pairs. Its length/2 must not exceed 77 or the copy overruns
     * m_vPoint, and a shorter array leaves the remaining landmarks with their old values. ww and
     * hh are refreshed here because the clamping in DrawLine and the crosshair methods depends on
     * them.
     */
    public void setBM(Bitmap bmImg, int[] points) {
        bm = bmImg;
        ww = bm.getWidth();
        hh = bm.getHeight();
        for (int i=0; i<points.length/2; i++) {
            m_vPoint[i].x = points[2*i];
            m_vPoint[i].y = points[2*i+1];
        }
        drawMark = true;
        // A first point of exactly (-1,-1) is treated as a "no face" marker for the whole array.
        if ((m_vPoint[0].x == -1) && (m_vPoint[0].y == -1)) {
            findFace = false;
        }
        else {
            findFace = true;
        }
    }

    /**
     * Each region constructor reads m_vPoint at this moment. Call this after setBM with points,
     * and again after any landmark change, or the regions keep stale coordinates.
     */
    public void generateFaceItems() {
        head = new Head();
        cheek = new Cheek();
        noseo = new NoseO();
        nosei = new NoseI();
        moutho = new MouthO();
        mouthi = new MouthI();
        eyebrowl = new EyeBrowL();
        eyebrowr = new EyeBrowR();
        eyel = new EyeL();
        eyer = new EyeR();
        forehead = new ForeHead();
    }

    /**
     * Paints layers in order: black clear, then photo or outline, then edit-mode labels and
     * marker, then status text. Later layers draw over earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        final int left = 0;
        final int top = 0;

        if (drawMark) {
            // The message is centred horizontally on the bitmap and vertically on the canvas.
            if (!findFace) {
                canvas.drawBitmap(bm, left, top, null);
                canvas.drawText("No Face Found In Image!", bm.getWidth()/2, canvas.getHeight()/2, mPaint);
            } else {
                // The outline is drawn whether or not the photo is, so with toggle off only the
                // landmarks appear on black.
                if (toggle) {
                    canvas.drawBitmap(bm, left, top, null);
                }
                DrawOutline77(canvas);
            }
        }
        else if (bm != null && !bm.isRecycled()) {
            // The recycled check avoids drawing a bitmap whose pixels have been released.
            canvas.drawBitmap(bm, left, top, null);
        }

        // editMode draws on top of whichever branch ran above, even when drawMark is false.
        if (editMode) {
            if (isShowPoints)
                showPoints(canvas);
            DrawCurrentMarkPoint(canvas, 6);
        }
        // Status sits at 80% of canvas height, below the "no face" message, and is centred on the
        // bitmap width.
        if (status != "") {
            canvas.drawText(status, bm.getWidth()/2, (int)(canvas.getHeight()*0.8), mPaint);
        }
    }

    /**
     * Draws each region as a closed loop over consecutive slices of p, in the fixed order cheek,
     * head, left brow, right brow, left eye, right eye, outer nose, inner nose, outer mouth, inner
     * mouth, forehead. The slice sizes come from the region objects' N values, so
     * generateFaceItems must have run. With the current N values, p needs 13+5+6+6+8+8+8+3+12+8+4
     * = 81 points.
     */
    void drawPolygon(Canvas canvas, PointF[] p, Paint paint) {
        int x1, y1, x2, y2, i, C_POINTS=0;
        for (i=C_POINTS; i<cheek.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            // The last point of a slice links back to the slice's first point, closing the loop.
            if (i == cheek.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        // Advances the offset past the cheek slice so the head loop starts at index 13.
        C_POINTS += cheek.N;

        for (i=C_POINTS; i<head.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == head.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += head.N;

        for (i=C_POINTS; i<eyebrowl.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == eyebrowl.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += eyebrowl.N;

        for (i=C_POINTS; i<eyebrowr.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == eyebrowr.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += eyebrowr.N;

        for (i=C_POINTS; i<eyel.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == eyel.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += eyel.N;

        for (i=C_POINTS; i<eyer.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == eyer.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += eyer.N;

        for (i=C_POINTS; i<noseo.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == noseo.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += noseo.N;

        for (i=C_POINTS; i<nosei.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == nosei.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += nosei.N;

        for (i=C_POINTS; i<moutho.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == moutho.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += moutho.N;

        for (i=C_POINTS; i<mouthi.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == mouthi.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        C_POINTS += mouthi.N;

        for (i=C_POINTS; i<forehead.N+C_POINTS; i++) {
            x1 = (int) p[i].x;
            y1 = (int) p[i].y;
            if (i == forehead.N+C_POINTS-1) {
                x2 = (int) p[C_POINTS].x;
                y2 = (int) p[C_POINTS].y;
            }
            else {
                x2 = (int) p[i+1].x;
                y2 = (int) p[i+1].y;
            }
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        // After this, C_POINTS equals the total of all region N values, 81 with the current sizes.
        C_POINTS += forehead.N;
    }

    /**
     * set status to be drawed(status!="" to be drawed)
     */
    public void setStatus(String st) {
        status = st;
    }

    /**
     * Euclidean distance between two landmarks, truncated to int. Points (0,0) and (3,4) give
     * sqrt(9+16) = 5.
     */
    public int getDistance(int p1, int p2) {
        float dx = m_vPoint[p1].x - m_vPoint[p2].x;
        float dy = m_vPoint[p1].y - m_vPoint[p2].y;
        int dis = (int) Math.sqrt(dx*dx + dy*dy);
        return dis;
    }

    /**
     * Labels every landmark with its index. The label is centred on the point's x by mPaint's
     * alignment.
     */
    void showPoints(Canvas canvas) {
        int x,y;
        for (int i=0; i<m_vPoint.length; i++) {
            // The 8 px offset moves the label baseline below the point so the text sits roughly
            // over the landmark rather than above it.
            x=(int)m_vPoint[i].x; y=(int)m_vPoint[i].y+8;
            canvas.drawText(""+i, x, y, mPaint);
        }
    }

    /**
     * Draws a filled circle of radius s at the current landmark plus a red cross of half-length s.
     */
    void DrawCurrentMarkPoint(Canvas canvas, int s) {
        int w = ww-1, h = hh-1;
        int x1, x2, y1, y2;
        int x = (int) m_vPoint[currentMarkPoint].x;
        int y = (int) m_vPoint[currentMarkPoint].y;

        x1 = x - s;
        x2 = x + s;
        y1 = y - s;
        y2 = y + s;

        // These checks apply to the cross only; the circle is still drawn at the raw position. An
        // off-image point collapses its cross arm to a 1 px stub at the edge. With ww = 320 and x
        // = 330, w is 319, giving x1 = 318 and x2 = 319.
        if (x < 0) { x1 = 0; x2 = 1; }
        if (y < 0) { y1 = 0; y2 = 1; }
        if (x > w) { x1 = w-1; x2 = w; }
        if (y > h) { y1 = h-1; y2 = h; }

        canvas.drawCircle(x, y, s, fPaint);
        canvas.drawLine(x1, y, x2, y, rPaint);
        canvas.drawLine(x, y1, x, y2, rPaint);
    }

    /**
     * Draws a red cross of half-length s at each of the 77 landmarks, using the same edge
     * collapsing as DrawCurrentMarkPoint.
     */
    void DrawPoints(Canvas canvas, int s) {
        int w = ww-1, h = hh-1;
        int x, y, x1, x2, y1, y2;

        for (int i=0; i < m_vPoint.length; i++) {
            x = (int) m_vPoint[i].x;
            y = (int) m_vPoint[i].y;
            x1 = x - s;
            x2 = x + s;
            y1 = y - s;
            y2 = y + s;

            if (x < 0) { x1 = 0; x2 = 1; }
            if (y < 0) { y1 = 0; y2 = 1; }
            if (x > w) { x1 = w-1; x2 = w; }
            if (y > h) { y1 = h-1; y2 = h; }

            canvas.drawLine(x1, y, x2, y, rPaint);
            canvas.drawLine(x, y1, x, y2, rPaint);
        }
    }

    /**
     * Connects two landmarks in blue, clamping each endpoint coordinate independently into 0..ww-1
     * and 0..hh-1. An endpoint at (-4, 500) on a 320 by 480 image becomes (0, 479).
     */
    void DrawLine(Canvas canvas, int p1, int p2) {
        int w = ww-1, h = hh-1;
        int x1, y1, x2, y2;
        x1 = (int) m_vPoint[p1].x;
        y1 = (int) m_vPoint[p1].y;
        x2 = (int) m_vPoint[p2].x;
        y2 = (int) m_vPoint[p2].y;

        if (x1 < 0) x1 = 0;
        if (x2 < 0) x2 = 0;
        if (y1 < 0) y1 = 0;
        if (y2 < 0) y2 = 0;
        if (x1 > w) x1 = w;
        if (x2 > w) x2 = w;
        if (y1 > h) y1 = h;
        if (y2 > h) y2 = h;

        canvas.drawLine(x1, y1, x2, y2, bPaint);
    }

    /**
     * Draws the 77-point outline as fixed index links, then overlays the crosses. The index groups
     * here match the vertex lists of the region classes below.
     */
    void DrawOutline77(Canvas canvas) {
        int i;

        // draw cheek mark_75pt
        for(i=0 ; i<12 ; i++)
            DrawLine(canvas, i, i+1);
        // Points 13, 14 and 15 form a separate open chain, not joined to the 0..12 jaw chain.
        DrawLine(canvas, 13, 14);
        DrawLine(canvas, 14, 15);

        // draw EYEBROWL mark_75pt
        for(i=16 ; i<=21 ; i++)if(i==21)DrawLine(canvas, i, 16);else DrawLine(canvas, i, i+1);

        // draw EYEBROWR mark_75pt
        for(i=22 ; i<=27 ; i++)if(i==27)DrawLine(canvas, i, 22);else DrawLine(canvas, i, i+1);

        // draw nose_top mark_75pt
        DrawLine(canvas, 28, 29);
        // The four links 28-29, 29-38, 38-39 and 39-28 form one quadrilateral, the same cycle
        // ForeHead uses.
        DrawLine(canvas, 38, 39);
        DrawLine(canvas, 28, 39);
        DrawLine(canvas, 29, 38);

        // draw EYEL mark_75pt
        for(i=30 ; i<=37 ; i++)if(i==37)DrawLine(canvas, i, 30);else DrawLine(canvas, i, i+1);

        // draw EYER mark_75pt
        for(i=40 ; i<=47 ; i++)if(i==47)DrawLine(canvas, i, 40);else DrawLine(canvas, i, i+1);

        // draw nose mark_75pt
        DrawLine(canvas, 48, 40);
        // Links 48-40 and 50-30 connect the nose to the first point of each eye loop.
        DrawLine(canvas, 50, 30);
        DrawLine(canvas, 48, 49);
        DrawLine(canvas, 49, 50);
        DrawLine(canvas, 50, 58);
        DrawLine(canvas, 50, 58);
        DrawLine(canvas, 58, 57);
        DrawLine(canvas, 57, 56);
        DrawLine(canvas, 56, 55);
        DrawLine(canvas, 55, 54);
        DrawLine(canvas, 54, 48);
        // 51, 52 and 53 form a closed triangle, matching NoseI.
        DrawLine(canvas, 51, 52);
        DrawLine(canvas, 52, 53);
        DrawLine(canvas, 53, 51);

        // draw Mouth mark_75pt

        for(i=59 ; i<65 ; i++)DrawLine(canvas, i, i+1);
        // The outer mouth ring runs 59..65, jumps to 72..76, then closes back to 59, giving the
        // same 12-point cycle as MouthO.
        DrawLine(canvas, 65, 72);   // five point upper mouth
        for(i=72 ; i<76 ; i++)DrawLine(canvas, i, i+1);
        DrawLine(canvas, 76, 59);

        // The inner mouth ring runs 59, 68, 67, 66, 65, 71, 70, 69 and back to 59, sharing the
        // corner points 59 and 65 with the outer ring.
        DrawLine(canvas, 59, 68);
        DrawLine(canvas, 68, 67);
        DrawLine(canvas, 67, 66);
        DrawLine(canvas, 66, 65);
        DrawLine(canvas, 65, 71);
        DrawLine(canvas, 71, 70);
        DrawLine(canvas, 70, 69);
        DrawLine(canvas, 69, 59);   // inner point mouth

        // Crosses are drawn last so they sit on top of the blue lines.
        DrawPoints(canvas, 3);
    }

    /**
     * Uses index links for a 68-point layout. It still reads m_vPoint, so every index used must be
     * below 77.
     */
    void DrawOutline68(Canvas canvas) {
        int i;

        // draw cheek
        for(i=0 ; i<14 ; i++) DrawLine(canvas, i, i+1);

        // draw EYEBROWL
        for(i=15 ; i<=20 ; i++)if(i==20)DrawLine(canvas, i, 15);else DrawLine(canvas, i, i+1);

        // draw EYEBROWR
        for(i=21 ; i<=26 ; i++)if(i==26)DrawLine(canvas, i, 21);else DrawLine(canvas, i, i+1);

        // draw eyes
        for(i=27 ; i<=30 ; i++)if(i==30)DrawLine(canvas, i, 27);else DrawLine(canvas, i, i+1);
        // The eye loops are 27..30 and 32..35, leaving 31 and 36 unlinked here.
        for(i=32 ; i<=35 ; i++)if(i==35)DrawLine(canvas, i, 32);else DrawLine(canvas, i, i+1);

        // draw nose
        for(i=37 ; i<45 ; i++)DrawLine(canvas, i, i+1);
        // Points 46, 47 and 67 form a closed triangle.
        DrawLine(canvas, 46, 47);
        DrawLine(canvas, 47, 67);
        DrawLine(canvas, 67, 46);

        // draw mouth
        for(i=48 ; i<=59 ; i++)if(i==59)DrawLine(canvas, i, 48);else DrawLine(canvas, i, i+1);

        // Inner mouth ring from corner 48 through 60..62 to corner 54, then back through 63..65 to
        // 48.
        DrawLine(canvas, 48, 60);
        DrawLine(canvas, 60, 61);
        DrawLine(canvas, 61, 62);
        DrawLine(canvas, 62, 54);
        DrawLine(canvas, 54, 63);
        DrawLine(canvas, 63, 64);
        DrawLine(canvas, 64, 65);
        DrawLine(canvas, 65, 48);

        DrawPoints(canvas, 3);
    }

    /**
     * Each region class builds interleaved x,y vertices from m_vPoint at construction, gives them
     * to Polygon with origin set to the polygon's centroid and scale 1, and keeps the result in
     * from. The from field is set only in the constructor.
     */
    class Head {
        public int N = 5;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public Head() {
            float[] from = new float[N*2];

            // Head's last two vertices are not landmarks: they lie a quarter of the way from 15
            // toward 18 and from 13 toward 25, and are integer-truncated by fourthPoint.
            Point p15_18 = fourthPoint(15,18);
            Point p13_25 = fourthPoint(13,25);

            from[0] = m_vPoint[13].x; from[1] = m_vPoint[13].y;
            from[2] = m_vPoint[14].x; from[3] = m_vPoint[14].y;
            from[4] = m_vPoint[15].x; from[5] = m_vPoint[15].y;
            from[6] = p15_18.x; from[7] = p15_18.y;
            from[8] = p13_25.x; from[9] = p13_25.y;

            // The centroid must be computed before setOrigin, so the origin depends on the vertex
            // list assembled above.
            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Changes the scale stored on the shared polygon, so the next call starts from the new
         * scale, and from is not updated.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Vertices are landmarks 59..65 followed by 72..76, which is the outer mouth cycle from
     * DrawOutline77.
     */
    class MouthO {
        public int N = 12;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public MouthO() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<7; i++) {
                // Casting to int drops the fractional part of each coordinate, unlike Cheek, which
                // keeps floats.
                from[i*2] = (int)m_vPoint[59+i].x;
                from[i*2+1] = (int)m_vPoint[59+i].y;
            }
            // Offset 14 continues right after the seven pairs written by the first loop.
            for(i=0; i<5; i++){
                from[i*2+14] = (int)m_vPoint[72+i].x;
                from[i*2+14+1] = (int)m_vPoint[72+i].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Eight vertices tracing the inner mouth ring.
     */
    class MouthI {
        public int N = 8;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public MouthI() {
            int i;
            float[] from = new float[N*2];
            // The explicit assignments below replace slots 0..11 from this loop and fix the final
            // order as 66, 67, 68, 59, 69, 70, 71, 65. That is the inner ring of DrawOutline77
            // traversed in reverse.
            for(i=0; i<6; i++) {
                from[i*2] = (int)m_vPoint[66+i].x;
                from[i*2+1] = (int)m_vPoint[66+i].y;
            }

            from[0] = (int)m_vPoint[66].x;
            from[1] = (int)m_vPoint[66].y;
            from[2] = (int)m_vPoint[67].x;
            from[3] = (int)m_vPoint[67].y;
            from[4] = (int)m_vPoint[68].x;
            from[5] = (int)m_vPoint[68].y;
            from[6] = (int)m_vPoint[59].x;  // left point
            from[7] = (int)m_vPoint[59].y;
            from[8] = (int)m_vPoint[69].x;
            from[9] = (int)m_vPoint[69].y;
            from[10] = (int)m_vPoint[70].x;
            from[11] = (int)m_vPoint[70].y;
            from[12] = (int)m_vPoint[71].x;
            from[13] = (int)m_vPoint[71].y;
            from[14] = (int)m_vPoint[65].x;
            from[15] = (int)m_vPoint[65].y;

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * The vertex cycle runs 50, 58, 57, 56, 55, 54, 48, then the midpoint of 38 and 39. That
     * midpoint stands in for point 49, which the outline uses between 48 and 50.
     */
    class NoseO {
        public int N = 8;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public NoseO() {
            float[] from = new float[N*2];
            Point p38_39 = midPoint(38,39);

            from[0] = m_vPoint[50].x; from[1] = m_vPoint[50].y;
            from[2] = m_vPoint[58].x; from[3] = m_vPoint[58].y;
            from[4] = m_vPoint[57].x; from[5] = m_vPoint[57].y;
            from[6] = m_vPoint[56].x; from[7] = m_vPoint[56].y;
            from[8] = m_vPoint[55].x; from[9] = m_vPoint[55].y;
            from[10] = m_vPoint[54].x; from[11] = m_vPoint[54].y;
            from[12] = m_vPoint[48].x; from[13] = m_vPoint[48].y;
            from[14] = p38_39.x; from[15] = p38_39.y;

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Triangle 51, 52, 53, matching the small closed nose triangle in DrawOutline77.
     */
    class NoseI {
        public int N = 3;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public NoseI() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<3; i++) {
                from[i*2] = (int)m_vPoint[51+i].x;
                from[i*2+1] = (int)m_vPoint[51+i].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Vertices 28, 29, 38, 39 in that order, the same cycle as the quadrilateral drawn in
     * DrawOutline77.
     */
    class ForeHead {
        public int N = 4;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public ForeHead() {
            float[] from = new float[N*2];
            from[0] = (int)m_vPoint[28].x;      from[1] = (int)m_vPoint[28].y;
            from[2] = (int)m_vPoint[29].x;      from[3] = (int)m_vPoint[29].y;
            from[4] = (int)m_vPoint[38].x;      from[5] = (int)m_vPoint[38].y;
            from[6] = (int)m_vPoint[39].x;      from[7] = (int)m_vPoint[39].y;

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Eight vertices, landmarks 30..37, matching the closed left-eye loop in DrawOutline77.
     */
    class EyeL {
        public int N = 8;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public EyeL() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<N; i++) {
                from[i*2] = (int)m_vPoint[30+i].x;
                from[i*2+1] = (int)m_vPoint[30+i].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Eight vertices, landmarks 40..47, matching the closed right-eye loop in DrawOutline77.
     */
    class EyeR {
        public int N = 8;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public EyeR() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<N; i++) {
                from[i*2] = (int)m_vPoint[40+i].x;
                from[i*2+1] = (int)m_vPoint[40+i].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Six vertices, landmarks 16..21, matching the closed brow loop in DrawOutline77.
     */
    class EyeBrowL {
        public int N = 6;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public EyeBrowL() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<6; i++) {
                from[i*2] = (int)m_vPoint[i+16].x;
                from[i*2+1] = (int)m_vPoint[i+16].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Six vertices, landmarks 22..27, matching the closed brow loop in DrawOutline77.
     */
    class EyeBrowR {
        public int N = 6;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public EyeBrowR() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<6; i++) {
                from[i*2] = (int)m_vPoint[i+22].x;
                from[i*2+1] = (int)m_vPoint[i+22].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }

    /**
     * Thirteen vertices, landmarks 0..12, with float coordinates kept. DrawOutline77 draws these
     * as an open chain, while the polygon treats them as closed.
     */
    class Cheek {
        public int N = 13;
        public float[] from;
        private float innerX = 1, innerY = 1;
        private Polygon myPolygon;

        public Cheek() {
            int i;
            float[] from = new float[N*2];
            for(i=0; i<N; i++) {
                from[i*2] = m_vPoint[i].x;
                from[i*2+1] = m_vPoint[i].y;
            }

            myPolygon = new Polygon(from);
            PointF c = myPolygon.centroid();
            myPolygon.setOrigin(c.x, c.y);
            myPolygon.setScale(innerX, innerY);
            this.from = myPolygon.getTransformedVertices();
        }

        /**
         * Scaling persists on myPolygon, as in Head.Transform.
         */
        public float[] Transform(float sx, float sy) {
            myPolygon.setScale(sx, sy);
            return myPolygon.getTransformedVertices();
        }
    }
}
