/*
 * Checks that a PathBuilder records a line and an elliptical arc, tracks where each one ends, and
 * replays them onto an Android Path through a Matrix. It also checks that the holder hands out
 * shared default steps and that replacing line A leaves the other lines as they were.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import app.path.shape.LineStep;
import app.path.shape.PathBuilder;
import app.path.shape.PathStateHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The path shapes library. */
@RunWith(RobolectricTestRunner.class)
public class PathShapeTest {

    @Test
    public void recordsLinesAndArcsAndReplaysThemOntoAPath() {
        PathBuilder builder = new PathBuilder();
        PathStateHolder holder = new PathStateHolder();
        holder.getLineA().apply(100, 0, builder);
        assertEquals(100, builder.currentX, 0.001);
        assertEquals(0, builder.currentY, 0.001);
        // The arc runs on the oval from (0,0) to (100,100), starting at 0 degrees and sweeping 90.
        // It ends at the centre (50,50) plus the radius 50 at 90 degrees, which is (50,100).
        builder.arcTo(0, 0, 100, 100, 0, 90);
        assertEquals(50, builder.currentX, 0.001);
        assertEquals(100, builder.currentY, 0.001);

        Path path = new Path();
        builder.applyTo(new Matrix(), path);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Computed exactly, the line out to (100,0) and the quarter arc down to y=100 together
        // fill the oval's box.
        assertEquals(new RectF(0, 0, 100, 100), bounds);

        // A translating matrix moves what is replayed.
        Path moved = new Path();
        Matrix shift = new Matrix();
        shift.setTranslate(10, 20);
        builder.applyTo(shift, moved);
        moved.computeBounds(bounds, true);
        assertEquals(new RectF(10, 20, 110, 120), bounds);

        // moveTo starts afresh; the holder's defaults are shared, and setLineA replaces only A.
        builder.moveTo(5, 5);
        Path empty = new Path();
        builder.applyTo(new Matrix(), empty);
        assertEquals(true, empty.isEmpty());
        assertSame(holder.getStep0(), holder.getStep3());
        LineStep own = new LineStep();
        holder.setLineA(own);
        assertSame(own, holder.getLineA());
        assertSame(holder.getLineB(), holder.getLineD());
    }
}
