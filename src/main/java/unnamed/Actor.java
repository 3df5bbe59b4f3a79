/*
 * Wraps one playing sequence taken from an Animation2 set and drives it from a per-frame tick. The
 * set is either given directly or loaded later by name through loadSource. Every play variant goes
 * through playForced, which fetches a sequence by id and flip and sets its start frame and loop
 * limit. tick advances that sequence and, once isIdle holds, starts the next queued entry.
 * updateAnimation picks a walking or standing id from the facing, and draw paints only the current
 * sequence at the given point.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Entity that plays sequences from an Animation2. Queued [animId, loops] pairs start one at a
 * time whenever the current sequence is idle.
 */
public class Actor extends Entity
{
    /**
     * When true, updateAnimation leaves the current sequence alone; the direct play methods still
     * work.
     */
    public boolean      frozen;
    private String      name;
    private Animation2  data;
    /**
     * Id of the last requested sequence, -1 until the first play; it changes even when the set has
     * no sequence with that id.
     */
    public int          animId;
    protected Animation animation;
    public int          savedAnimId;
    public int          savedFrame;
    public int          savedLoops;
    public boolean      flipped;
    public Vector       queue;
    private boolean     loaded;


    protected Actor(final byte type) {
        super(type);
        this.frozen      = false;
        this.name        = "";
        this.data        = null;
        this.animId      = -1;
        this.animation   = null;
        this.savedAnimId       = 0;
        this.savedFrame       = 0;
        this.savedLoops = -1;
        this.flipped     = false;
        this.queue       = new Vector();
        this.loaded      = false;
    }

    /**
     * Only the name is kept here. Until loadSource supplies a set, every play call returns without
     * effect.
     */
    public Actor(final String runtimeName) {
        super((byte)6);
        this.frozen      = false;
        this.name        = "";
        this.data        = null;
        this.animId      = -1;
        this.animation   = null;
        this.savedAnimId       = 0;
        this.savedFrame       = 0;
        this.savedLoops = -1;
        this.flipped     = false;
        this.queue       = new Vector();
        this.loaded      = false;
        this.name = runtimeName;
    }

    public Actor(final Animation2 animationSet) {
        super((byte)6);
        this.frozen      = false;
        this.name        = "";
        this.data        = null;
        this.animId      = -1;
        this.animation   = null;
        this.savedAnimId       = 0;
        this.savedFrame       = 0;
        this.savedLoops = -1;
        this.flipped     = false;
        this.queue       = new Vector();
        this.loaded      = false;
        this.setData(animationSet);
    }

    /**
     * A queued entry starts only while a sequence exists, so nothing leaves the queue before the
     * first play. isIdle also counts a sequence with a negative loop limit as idle, and playAnim
     * and updateAnimation start sequences that way. The next queued entry therefore takes over
     * from such a sequence on the following tick.
     */
    public final void tick() {
        if (this.animation != null) {
            this.animation.advance();

            if (this.isIdle() && queue.size() > 0) {
                final int[] entry = (int[])queue.elementAt(0);
                queue.removeElementAt(0);
                // Starts at frame 0, unflipped; playForced ignores an entry whose id and flip
                // match the current sequence.
                this.playAt(entry[0], entry[1]);
            }
        }
    }

    public final void loadSource() {
        this.data = Animation2.load(this.name);
    }

    public final boolean isIdle() {
        return this.animation == null || this.animation.isFinished();
    }

    /**
     * Afterwards play calls return at once until setData or loadSource supplies a set again;
     * animId keeps its old value.
     */
    public final void clearState() {
        this.data = null;
        this.animation = null;
    }

    public final boolean isOnSpecialFrame() {
        return this.animation != null && this.animation.isInFrameSet();
    }

    public final int getFrame() {
        return (this.animation == null) ? -1 : this.animation.getFrame();
    }

    public final boolean isFlipped() {
        return (this.animation != null) ? this.animation.isFlipped() : false;
    }

    public final Animation getAnimation() {
        return this.animation;
    }

    public final int getLoopLimit() {
        return (this.animation == null) ? -1 : this.animation.getLoopLimit();
    }

    public final void play(final int animId, final int frame, final int loops, final boolean flipped) {
        this.playForced(animId, frame, loops, flipped, false);
    }

    public final void playForced(final int animId, final int frame, final int loops, final boolean flipped, final boolean force) {
        if (this.data == null) {
            return;
        }
        // A new sequence is fetched only when something differs or force is set. Repeating the
        // same call every frame therefore does not reset the frame or the loop count.
        if ((this.animation == null || this.animId != animId || this.animation.isFlipped() != flipped || force)) {
            this.animId = animId;
            // When getSequence returns null, animation becomes null and isIdle turns true, yet
            // animId keeps the new id.
            this.animation = this.data.getSequence(animId, flipped);
            if (this.animation != null) {
                this.animation.setFlipped(flipped);
                // Frame and loop limit are applied only to a newly fetched sequence, after its
                // flip is set.
                this.animation.setFrame(frame);
                this.animation.setLoopLimit(loops);
            }
        }
    }

    public final void restart(final int animId, final int frame, final boolean force) {
        // Starts at the given frame, for one pass, unflipped.
        this.playForced(animId, frame, 0, false, force);
    }

    public final void setName(final String name) {
        this.name = name;
    }

    @Override
    public void draw(final Graphics g, final int x, final int y) {
        if (this.animation != null) {
            this.animation.draw(g, x, y);
        }
    }

    public final void setData(final Animation2 animationSet) {
        this.data = animationSet;
        // The name follows the set so loadSource can fetch it again; a null set leaves an empty
        // name.
        this.name = (animationSet == null) ? "" : animationSet.getName();
    }

    public final String getName() {
        return this.name;
    }

    public final Animation2 getData() {
        return this.data;
    }

    public final void updateAnimation(final boolean walking) {
        if (this.frozen) {
            return;
        }
        int action = 0;
        boolean flipped = false;
        // Facings 0 and 1 share action 4 and differ only in flip. Any other facing keeps action 0,
        // which gives id 0 when walking or -3 when standing.
        switch (this.facing) {
            case 0: {
                action = 4;
                flipped = true;
                break;
            }
            case 1: {
                action = 4;
                break;
            }
            case 2: {
                action = 5;
                break;
            }
            case 3: {
                action = 3;
                break;
            }
        }
        // When not walking the id is 3 lower: facing 2 gives 2 instead of 5. Loops -1 plays
        // forever.
        final int animId = walking ? action : (action - 3);
        if (this.animation == null || this.animId != animId || flipped != this.animation.isFlipped()) {
            this.playForced(animId, 0, -1, flipped, false);
        }
    }

    public final void playAt(final int animId, final int loops) {
        this.playForced(animId, 0, loops, false, false);
    }

    public final void enqueue(final int animId, final int loops) {
        this.queue.addElement(new int[] { animId, loops });
    }

    public final void playAnim(final int animId) {
        this.playForced(animId, 0, -1, false, false);
    }

    public final boolean hasAnim(final int animId) {
        return this.data != null && this.data.getSequence(animId, false) != null;
    }
}
