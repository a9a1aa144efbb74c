import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite with timed frame sequences. A sprite made by load() is placed by its centre; one
 * made from an image and a frame size is placed by its top left corner.
 */
public class AnimatedSprite extends Sprite {

    // Per sequence: the frame indices, the time each frame shows (ms) and whether it loops.
    int[][] sequences = new int[0][];
    int[] frameTimes = new int[0];
    boolean[] loops = new boolean[0];
    int sequence;
    int offsetX;
    int offsetY;
    long elapsed;
    boolean finished;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    /**
     * The sequence, frame time and loop arrays are shared with the source sprite, not copied, so
     * changing one sprite's tables changes both. The copy always starts visible, at frame 0 of the
     * source's current sequence.
     */
    public AnimatedSprite(AnimatedSprite sprite) {
        super(sprite);
        setVisible(true);
        sequences = sprite.sequences;
        frameTimes = sprite.frameTimes;
        loops = sprite.loops;
        offsetX = sprite.offsetX;
        offsetY = sprite.offsetY;
        setSequence(sprite.sequence);
    }

    /**
     * Image /_<HEX id>.png and data resource id: frame width, frame height, the sequence count,
     * then per sequence its frame count, frame time in 10 ms, loop flag (1 loops) and frames.
     */
    public static AnimatedSprite load(MainCanvas canvas, int id) throws IOException {
        byte[] data = DataReader.loadBytes(id);
        AnimatedSprite sprite = new AnimatedSprite(canvas.loadImage(id), data[0], data[1]);
        // Half the frame size, so draw() places the sprite by its centre; for example, a 16 x 24
        // frame gives offsets 8 and 12.
        sprite.offsetX = data[0] / 2;
        sprite.offsetY = data[1] / 2;
        int count = data[2];
        sprite.sequences = new int[count][];
        sprite.frameTimes = new int[count];
        sprite.loops = new boolean[count];
        int pos = 3;
        for (int s = 0; s < count; s++) {
            // Each value is one signed byte, so counts, sizes and frame indices read correctly
            // only up to 127.
            sprite.sequences[s] = new int[data[pos]];
            // Stored in 10 ms units; for example, a byte of 5 gives 50 ms per frame.
            sprite.frameTimes[s] = data[pos + 1] * 10;
            sprite.loops[s] = data[pos + 2] == 1;
            pos += 3;
            for (int f = 0; f < sprite.sequences[s].length; f++) {
                sprite.sequences[s][f] = data[pos++];
            }
        }
        sprite.setSequence(0);
        return sprite;
    }

    public void setSequence(int index) {
        sequence = index;
        // An index past the last sequence keeps the current frame sequence, and update() then
        // leaves it alone.
        if (index < sequences.length) {
            setFrameSequence(sequences[index]);
        }
        setFrame(0);
    }

    /**
     * Any outside frame change restarts the frame timer and clears finished. update() calls
     * super.setFrame instead, so leftover time carries over to the next frame.
     */
    public void setFrame(int index) {
        super.setFrame(index);
        elapsed = 0;
        finished = false;
    }

    // Moves the animation on by ms; a sequence that does not loop finishes on its last frame.
    public void update(long ms) {
        if (finished || sequence >= sequences.length) {
            return;
        }
        elapsed += ms;
        // One long step can pass several frames; for example, with 50 ms frames, 120 ms moves two
        // frames on and keeps 20 ms.
        while (!finished && elapsed >= frameTimes[sequence]) {
            elapsed -= frameTimes[sequence];
            if (getFrame() + 1 < getFrameSequenceLength()) {
                super.setFrame(getFrame() + 1);
            } else if (loops[sequence]) {
                super.setFrame(0);
            } else {
                // The sprite stays on its last frame. Only setFrame or setSequence clears
                // finished.
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void draw(Graphics g) {
        // Translating back restores the Graphics origin for whatever is drawn next.
        g.translate(-offsetX, -offsetY);
        paint(g);
        g.translate(offsetX, offsetY);
    }
}
