/**
 * A rectangle from x,y of the given width and height, with an index and an enabled flag; contains
 * is strict, so a point on any edge lies outside.
 */
final class HitBox {
    private int height;
    private int x;
    private int y;
    private int width;
    public boolean enabled;
    public int index;

    HitBox(int px, int py, int w, int h, int index, boolean enabled) {
        this.x = px;
        this.y = py;
        this.height = h;
        this.width = w;
        this.index = index;
        this.enabled = enabled;
    }

    public final boolean contains(int px, int py) {
        return px > this.x && px < this.x + this.width && py > this.y && py < this.y + this.height;
    }
}
