/*
 * Records line and arc segments while tracking a current point, and replays them into an android
 * Path. moveTo() resets the start and current points and drops all recorded segments; the
 * constructor uses it to begin at (0, 0). lineTo() and arcTo() append segments and move the
 * current point. applyTo() replays segments in order: each one undoes the given matrix on the
 * path, adds its piece in untransformed coordinates, then reapplies the matrix.
 */
package app.path.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PathBuilder {

  private final List<Segment> segments = new ArrayList<>();

  public float startX;
  public float startY;
  public float currentX;
  public float currentY;

  public PathBuilder() {
    moveTo(0, 0);
  }

  public void lineTo(float x, float y) {
    LineSegment segment = new LineSegment();
    segment.endX = x;
    segment.endY = y;
    segments.add(segment);
    currentX = x;
    currentY = y;
  }

  public void moveTo(float x, float y) {
    startX = x;
    startY = y;
    currentY = y;
    currentX = x;
    // Because of this clear, a builder replays only what was added since its last moveTo.
    segments.clear();
  }

  public void arcTo(float left, float top, float right, float bottom, float fromDegrees, float toDegrees) {
    ArcSegment segment = new ArcSegment(left, top, right, bottom);
    segment.startAngle = fromDegrees;
    segment.sweepAngle = toDegrees;
    segments.add(segment);
    // The end point lies on the bounds' ellipse at from + sweep degrees; bounds 0,0,10,10 with
    // from 0 and sweep 90 give (5, 10).
    double degrees = fromDegrees + toDegrees;
    currentX = (left + right) * 0.5f + (right - left) / 2f * (float) Math.cos(Math.toRadians(degrees));
    currentY = (top + bottom) * 0.5f + (bottom - top) / 2f * (float) Math.sin(Math.toRadians(degrees));
  }

  public void applyTo(Matrix matrix, Path path) {
    for (int i = 0, count = segments.size(); i < count; i++) {
      Segment segment = segments.get(i);
      segment.applyTo(matrix, path);
    }
  }

  public static class LineSegment extends Segment {
    private float endX;
    private float endY;

    @Override
    public void applyTo(Matrix matrix, Path path) {
      // The inverse goes into the segment's own matrix, so the line is added in builder
      // coordinates and the whole path is transformed back afterwards.
      Matrix invert = this.matrix;
      matrix.invert(invert);
      path.transform(invert);
      path.lineTo(endX, endY);
      path.transform(matrix);
    }
  }

  public static class ArcSegment extends Segment {
    /**
     * One RectF is shared by every arc and only filled just before each arcTo call.
     */
    private static final RectF tempBounds = new RectF();

    public float startAngle;
    public float sweepAngle;

    public float left;
    public float top;
    public float right;
    public float bottom;

    public ArcSegment(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    @Override
    public void applyTo(Matrix matrix, Path path) {
      Matrix invert = this.matrix;
      matrix.invert(invert);
      path.transform(invert);
      tempBounds.set(left, top, right, bottom);
      path.arcTo(tempBounds, startAngle, sweepAngle, false);
      path.transform(matrix);
    }
  }

  public abstract static class Segment {
    protected final Matrix matrix = new Matrix();

    public abstract void applyTo(Matrix matrix, Path path);
  }
}
