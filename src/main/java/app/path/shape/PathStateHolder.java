/*
 * Holds four PathStep slots and four LineStep slots, each starting at a shared no-op or default
 * instance. The later fields of each group are copied from the first when the object is built.
 * Because of that copy, setLineA() changes only lineA, and the other slots keep the default.
 */
package app.path.shape;

public class PathStateHolder {

  private static final PathStep DEFAULT_STEP = new PathStep();
  private static final LineStep DEFAULT_LINE = new LineStep();

  private PathStep step0 = DEFAULT_STEP;
  private PathStep step1 = step0;
  private PathStep step2 = step1;
  private PathStep step3 = step2;

  private LineStep lineA = DEFAULT_LINE;
  private LineStep lineB = lineA;
  private LineStep lineC = lineB;
  private LineStep lineD = lineC;

  // Setters
  public void setLineA(LineStep step) { this.lineA = step; }

  // Getters
  public PathStep getStep3() { return step3; }
  public PathStep getStep2() { return step2; }
  public LineStep getLineD() { return lineD; }
  public LineStep getLineB() { return lineB; }
  public LineStep getLineA() { return lineA; }
  public PathStep getStep0() { return step0; }
  public PathStep getStep1() { return step1; }
  public LineStep getLineC() { return lineC; }
}
