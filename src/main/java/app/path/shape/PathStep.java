/*
 * A path step whose apply does nothing; it is the default step.
 */
package app.path.shape;

public class PathStep {

  public void apply(float from, float to, PathBuilder pathBuilder) {}
}
