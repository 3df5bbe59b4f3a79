package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Playback state for one frame sequence. The sequence arrays are filled by load and shared by
 * copies. Frame, tick, offsets, loop count and flip belong to each instance.
 */
public final class Animation {

    private int             id;
    private int             loopLimit;
    private byte[]          stepX;
    private byte[]          stepY;
    private byte[]          durations;
    private short[]         stopFrames;
    private int             offsetX;
    private int             offsetY;
    private SpriteRow[]     frames;
    private int             frameIndex;
    private int             tick;
    private int             loopCount;
    private boolean         flipped;

    /* ================================================================== */
    /*  Construction                                                      */
    /* ================================================================== */

    public Animation() {
        this.id         = -1;
        this.loopLimit  = 0;
        this.stepX      = null;
        this.stepY      = null;
        this.durations  = null;
        this.stopFrames = null;
        this.offsetX    = 0;
        this.offsetY    = 0;
        this.frames     = null;
        this.frameIndex = 0;
        this.tick       = 0;
        this.loopCount  = 0;
        this.flipped    = false;
    }

    /* ================================================================== */
    /*  Simulation                                                        */
    /* ================================================================== */

    /**
     * Advance the animation by one tick.
     * <p>
     * Logic summary: each tick increments the local playhead. When the
     * playhead exceeds the duration of the current frame it
     * resets to zero and advances the frame index. If the frame index
     * exceeds the end of the sequence, the loop counter is checked:
     * <ul>
     *   <li>loopLimit == -1  ->  play forever (reset to frame 0)</li>
     *   <li>loopCount >= loopLimit  ->  sequence finished (frameIndex = -1)</li>
     *   <li>otherwise  ->  increment loop counter and restart from frame 0</li>
     * </ul>
     * Cumulative motion offsets are updated each tick using the step values
     * read from the sequence data.
     */
    public final void advance() {
        // Nothing moves before load, after the sequence has finished (frameIndex -1), or when
        // setFrame put the index out of range. Offsets and tick stay as they were.
        if (frames == null || frameIndex < 0 || frameIndex >= frames.length) {
            return;
        }

        // Motion is added before the duration test, so a frame's step applies on every tick that
        // frame is shown, including its last tick.
        offsetX += stepX[frameIndex];
        offsetY += stepY[frameIndex];
        tick++;

        // The duration is read unsigned (0..255). Because the test is tick > duration, a frame
        // lasts duration + 1 ticks: 0 gives one tick, 3 gives four.
        final int duration = GraphicsUtil.toUnsignedByte(durations[frameIndex]);
        if (tick > duration) {
            tick = 0;
            frameIndex++;
        }

        // A sequence plays loopLimit + 1 times before finishing. With a limit of 2, passes end at
        // loopCount 0, 1 and 2, and the third pass sets -1. A limit of 0 plays once, and -1 never
        // finishes.
        if (frameIndex >= frames.length) {
            if (loopLimit != -1 && loopCount >= loopLimit) {
                frameIndex = -1;
            } else {
                frameIndex = 0;
                loopCount++;
            }
        }
    }

    /**
     * There is no range check. Any index outside the frames makes advance do nothing, and draw
     * then shows the last frame.
     */
    public final void setFrame(final int frame) {
        this.frameIndex = frame;
    }

    /* ================================================================== */
    /*  Loading                                                           */
    /* ================================================================== */

    /**
     * Load a single sequence from a binary data stream.
     * <p>
     * Binary layout:
     * <pre>
     *   1 byte   sequence id
     *   2 bytes  frame count
     *   1 byte   stop-frame count
     *   N bytes  stop-frame indices (unsigned)
     *   Per frame (4 bytes each):
     *     1 byte   sprite row index  (unsigned)
     *     1 byte   duration
     *     1 byte   stepX  (signed)
     *     1 byte   stepY  (signed)
     * </pre>
     * The {@link #advance()} method still plays through stop frames; the
     * stop-frame list is queried separately via {@link #isInFrameSet()}.
     *
     * @param in    binary input positioned at the start of a sequence block
     * @param animationSet the animation set providing the sprite-row action table
     */
    public final void load(final DataInputStream in, final Animation2 animationSet) {
        // On an IOException the trace is printed and loading stops. Frames not reached stay null.
        try {
            id = GraphicsUtil.toUnsignedByte(in.readByte());
            final short frameCount = in.readShort();
            // Every loaded sequence starts out looping forever. Callers set a finite limit
            // afterwards.
            loopLimit = -1;
            durations = new byte[frameCount];
            stepX     = new byte[frameCount];
            stepY     = new byte[frameCount];
            frames    = new SpriteRow[frameCount];

            final byte stopCount = in.readByte();
            // With no stop frames, a fresh instance keeps stopFrames null, which isInFrameSet
            // reads as no stop frames.
            if (0 < stopCount) {
                stopFrames = new short[stopCount];
                for (int i = 0; i < stopCount; i++) {
                    stopFrames[i] = GraphicsUtil.toUnsignedShort(in.readByte());
                }
            }

            // The four reads per frame must stay in layout order: sprite row, duration, stepX,
            // stepY.
            for (int i = 0; i < frameCount; i++) {
                final int spriteIndex = GraphicsUtil.toUnsignedByte(in.readByte());
                frames[i]    = animationSet.getAction(spriteIndex);
                durations[i] = in.readByte();
                stepX[i]     = in.readByte();
                stepY[i]     = in.readByte();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* ================================================================== */
    /*  Rendering                                                         */
    /* ================================================================== */

    public final void draw(final Graphics g, final int x, final int y) {
        if (frames == null) {
            return;
        }

        // Only the horizontal offset mirrors when flipped. An offsetX of 5 draws at x - 5 when
        // flipped and at x + 5 otherwise.
        final int ox = flipped ? -offsetX : offsetX;
        final int oy = offsetY;

        // A finished sequence (frameIndex -1) keeps its last frame on screen.
        if (frameIndex >= 0 && frameIndex < frames.length) {
            frames[frameIndex].paint(g, x + ox, y + oy, flipped);
        } else {
            frames[frames.length - 1].paint(g, x + ox, y + oy, flipped);
        }
    }

    /* ================================================================== */
    /*  Accessors                                                         */
    /* ================================================================== */

    public final void setFlipped(final boolean f) {
        this.flipped = f;
    }

    public final int getFrame() {
        return frameIndex;
    }

    public final void setLoopLimit(final int n) {
        loopLimit = n;
    }

    public final int getLoopLimit() {
        return loopLimit;
    }

    public final int getId() {
        return id;
    }

    /**
     * Return a shallow copy of this animation state.
     * The structural data arrays (stepX, stepY, durations, frames,
     * stopFrames) are shared, but playback state (frame, tick, offsets,
     * loop count) is copied.
     */
    public final Animation copy() {
        final Animation c = new Animation();
        c.id         = this.id;
        c.loopLimit  = this.loopLimit;
        c.stepX      = this.stepX;
        c.stepY      = this.stepY;
        c.durations  = this.durations;
        c.offsetX    = this.offsetX;
        c.offsetY    = this.offsetY;
        c.frameIndex = this.frameIndex;
        c.tick       = this.tick;
        c.loopCount  = this.loopCount;
        c.frames     = this.frames;
        c.flipped    = this.flipped;
        c.stopFrames = this.stopFrames;
        return c;
    }

    /**
     * Returns <code>true</code> when the loop limit is negative or the
     * animation has finished playing.
     */
    public final boolean isFinished() {
        // Because load sets the limit to -1, a sequence looping forever already counts as
        // finished. Actor.tick can therefore replace it from the queue at once.
        return 0 > loopLimit || frameIndex == -1;
    }

    public final boolean isFlipped() {
        return flipped;
    }

    /**
     * Returns <code>true</code> if the current frame is one of the stop frames.
     */
    public final boolean isInFrameSet() {
        if (stopFrames == null || stopFrames.length == 0) {
            return false;
        }

        for (int i = 0; i < stopFrames.length; i++) {
            // Stop indices are stored unsigned, so the finished index -1 never matches.
            if (stopFrames[i] == frameIndex) {
                return true;
            }
        }

        return false;
    }

}
