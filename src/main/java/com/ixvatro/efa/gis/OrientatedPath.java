/*
 * Path that also records its last moveTo point and last lineTo point, so isRightToLeft can tell
 * whether the path ends left of where it started; set and transform carry these points along.
 */
package com.ixvatro.efa.gis;

import android.graphics.Matrix;
import android.graphics.Path;

public class OrientatedPath extends Path {
    private final float[] pts = new float[4];

    public boolean isRightToLeft() {
        return pts[0]>pts[2];
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x,y);
        pts[2] = x;
        pts[3] = y;
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x,y);
        pts[0] = x;
        pts[1] = y;
    }

    public void set(OrientatedPath src) {
        super.set(src);
        System.arraycopy(src.pts,0,pts,0,pts.length);
    }

    public void transform(Matrix matrix, OrientatedPath dst) {
        super.transform(matrix, dst);
        matrix.mapPoints(dst.pts,pts);
    }
}
