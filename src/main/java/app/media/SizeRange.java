package app.media;

/**
 * A pair of long bounds, both zero by default; start <= end is not enforced.
 */
public class SizeRange {
    public long start = 0;
    public long end = 0;
}
