/*
 * Appends a line from the builder's current point to (from, 0).
 */
package app.path.shape;

public class LineStep {

  public void apply(float from, float to, PathBuilder pathBuilder) {
    pathBuilder.lineTo(from, 0.0f);
  }
}
