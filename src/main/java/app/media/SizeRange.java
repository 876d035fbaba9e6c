package app.media;

/**
 * Totals of a set of files and folders: the byte size and the number of items, both zero by default.
 */
public class SizeRange {
    public long size = 0;
    public long count = 0;
}
