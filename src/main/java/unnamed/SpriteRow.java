package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** An animation strip/sequence.
*/
public final class SpriteRow
{
	private SpriteSheet[]	sprites = null; // sheet holding each frame
	private byte[]			spriteIds = null; // frame index within each sheet
	private byte[]			xOffsets = null; // x offset of each frame
	private byte[]			yOffsets = null; // y offset of each frame
	private byte[]			transforms = null; // transform code applied to each frame

	/** Render the sprite sequence to the screen.
	@param	graphics			The graphics context to draw to.
	@param	x				The x position to draw at.
	@param	y				The y position to draw at.
	@param	leftward		Draw the frames mirrored towards the left. */
	public final void paint(Graphics graphics, int x, int y, boolean leftward)
	{
		// Render every frame in the strip in overlapping-order.
		if (spriteIds != null && sprites != null)
		{
			// load allocates all five arrays together with the same length, so i indexes each of
			// them.
			for (int i = 0; i < sprites.length; i++)
			{
				// Compute the x position.
				int px = x;
				if (leftward)
				{
					// If the sheet cannot find a frame, the whole call ends. Frames earlier in the
					// strip stay drawn.
					final int frameIndex = sprites[i].indexOfFrame(spriteIds[i]);
					if (frameIndex >= 0 && frameIndex < sprites[i].getFrameWidths().length)
					{
						// Draw the frame to the left instead.
						px -= xOffsets[i];
						// A mirrored frame sits left of x. Both the offset and the drawn width
						// of this frame under its transform are subtracted.
						px -= sprites[i].getDrawnWidth(frameIndex, transforms[i]);
					}
					else
						return;
				}
				else
					px += xOffsets[i];

				// Draw the frame.
				sprites[i].drawFrame(graphics, spriteIds[i], px, y + yOffsets[i], leftward, transforms[i]);
			}
		}
	}

	/** Read the animation data from persistent storage.
	@param	dataStream	The data stream to read from.
	@param	animationSet	The animation set that supplies the frame sheets. */
	public final void load(DataInputStream dataStream, Animation2 animationSet)
	{
		try
		{
			// Read how many frames are in this animation.
			final short numSequenceFrames = GraphicsUtil.toUnsignedShort(dataStream.readByte());
			// The count is one unsigned byte, 0 to 255. Zero leaves every array null, so paint
			// draws nothing.
			if (numSequenceFrames > 0)
			{
				// Create the sequence of frames.
				spriteIds = new byte[numSequenceFrames];
				sprites = new SpriteSheet[numSequenceFrames];
				xOffsets = new byte[numSequenceFrames];
				yOffsets = new byte[numSequenceFrames];
				transforms = new byte[numSequenceFrames];
				// Each frame record is five bytes: frame id, unsigned sheet index, signed x and y
				// offsets, then the transform code.
				for (int i = 0; i < numSequenceFrames; i++)
				{
					// Read the frame details.
					spriteIds[i] = dataStream.readByte();
					sprites[i] = animationSet.getFrame(GraphicsUtil.toUnsignedShort(dataStream.readByte()));
					xOffsets[i] = dataStream.readByte();
					yOffsets[i] = dataStream.readByte();

					// Map the stored transform code to the drawing transform code.
					switch (dataStream.readByte())
					{
						// Stored codes 1 to 5 become 2, 1, 5, 3 and 6. Any other code becomes 0.
						case 1:
							transforms[i] = 2;
							break;
						case 2:
							transforms[i] = 1;
							break;
						case 3:
							transforms[i] = 5;
							break;
						case 4:
							transforms[i] = 3;
							break;
						case 5:
							transforms[i] = 6;
							break;
						default:
							transforms[i] = 0;
							break;
					}
				}
			}
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
