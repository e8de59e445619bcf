package com.peltavel.facemarkpro;

import android.graphics.PointF;

/**
 * A polygon of x,y pairs that is scaled about an origin.
 */
public class Polygon {
    private final float[] vertices;
    private float originX, originY;
    private float scaleX = 1, scaleY = 1;

    public Polygon(float[] xyPairs) {
        vertices = xyPairs;
    }

    /** the centre of the polygon's area; the vertices' mean when it has none */
    public PointF centroid() {
        int n = vertices.length / 2;
        float area = 0, cx = 0, cy = 0, mx = 0, my = 0;
        for (int i = 0; i < n; i++) {
            float x1 = vertices[i*2], y1 = vertices[i*2+1];
            float x2 = vertices[(i+1)%n*2], y2 = vertices[(i+1)%n*2+1];
            float cross = x1*y2 - x2*y1;
            area += cross;
            cx += (x1 + x2) * cross;
            cy += (y1 + y2) * cross;
            mx += x1;
            my += y1;
        }
        if (area == 0) {
            return new PointF(mx/n, my/n);
        }
        return new PointF(cx/(3*area), cy/(3*area));
    }

    public void setOrigin(float x, float y) {
        originX = x;
        originY = y;
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    /** the vertices scaled about the origin */
    public float[] getTransformedVertices() {
        float[] transformed = new float[vertices.length];
        for (int i = 0; i < vertices.length; i += 2) {
            transformed[i] = originX + (vertices[i] - originX) * scaleX;
            transformed[i+1] = originY + (vertices[i+1] - originY) * scaleY;
        }
        return transformed;
    }
}
