/*
 * Holds a name and a byte size, which start as empty and zero.
 */
package app.media;

public class ItemInfo {

    public String name = "";
    public long size = 0;
}
