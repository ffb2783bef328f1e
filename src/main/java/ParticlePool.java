import java.util.Vector;

/**
 * Fixed-size pool of Actor objects. Every Actor is allocated up front and moved between freeList
 * and activeList, so none are created while playing.
 */
public final class ParticlePool {
    private int capacity;
    public Vector freeList;
    private int mode;
    private int actorType;
    public Vector activeList;

    public ParticlePool(int type, int size, int mode) {
        this.actorType = type;
        this.capacity = size;
        this.mode = mode;
        this.allocate();
    }

    private void allocate() {
        this.freeList = new Vector(this.capacity);
        this.activeList = new Vector(this.capacity);

        for(int i = 0; i < this.capacity; ++i) {
            Actor particle = new Actor();
            this.freeList.addElement(particle);
        }

    }

    /**
     * Always takes the head of freeList. With every Actor already active, elementAt(0) throws, so
     * callers must stay within the capacity.
     */
    public final Actor spawn(int p1, int p2, int p3, int p4) {
        Actor particle = (Actor)this.freeList.elementAt(0);
        this.freeList.removeElementAt(0);
        this.activeList.addElement(particle);
        particle.reset();
        particle.type = actorType;
        particle.alive = true;
        particle.poolMode = mode;
        particle.init(this.actorType, p1, p2, p3, p4);
        return particle;
    }

    /**
     * Returns target to freeList only if it is found in activeList. An Actor not in the list is
     * ignored, so it is never added twice.
     */
    private void recycle(Actor target) {
        Actor p;
        for(int i = 0; i < this.activeList.size(); ++i) {
            if ((p = (Actor)this.activeList.elementAt(i)).equals(target)) {
                this.freeList.addElement(target);
                p.alive = true;
                this.activeList.removeElementAt(i);
                return;
            }
        }

    }

    public final void recycleAll() {
        // Walks backwards because recycle removes from activeList, and that shifts the later
        // indices down.
        for(int i = this.activeList.size() - 1; i >= 0; --i) {
            this.recycle((Actor)this.activeList.elementAt(i));
        }

    }

    public final void update() {
        for(int i = 0; i < this.activeList.size(); ++i) {
            ((Actor)this.activeList.elementAt(i)).tick();
        }

        // Backwards for the same reason. Each test reads p again after a possible recycle. A
        // recycled p has alive set to true, so the last test cannot recycle it a second time.
        for(int i = this.activeList.size() - 1; i >= 0; --i) {
            Actor p;
            // Mode 1 ends when the animation finishes. Mode 2 ends when its counters reach their
            // end values. Any mode ends once something clears alive.
            if ((p = (Actor)this.activeList.elementAt(i)).poolMode == 1 && p.isAnimDone()) {
                this.recycle(p);
            }

            if (p.poolMode == 2 && p.index != 0 && p.number == p.subState && p.param == p.count) {
                this.recycle(p);
            }

            if (!p.alive) {
                this.recycle(p);
            }
        }

    }

    public final Actor getActive(int index) {
        return index >= this.activeList.size() ? null : (Actor)this.activeList.elementAt(index);
    }

    public final void draw() {
        for(int i = 0; i < this.activeList.size(); ++i) {
            ((Actor)this.activeList.elementAt(i)).draw();
        }

    }
}
