/*
 * Loads one tile map from the resource /map/<id>.m2 and keeps its tile layers, a one-bit-per-cell
 * blocking mask and its map objects, then scrolls, draws and searches paths over them. loadMap
 * parses the header, tile types, grid and objects, and loadTileImages then fetches tile images and
 * creates the screen-sized back buffer that render needs. render treats that buffer as a
 * wrap-around ring: small scrolls repaint only the exposed strips through scrollBufferY and
 * wrapBufferEdges, then a second pass draws objects and units row by row and redraws tall tiles
 * over them. findPath searches the grid through isPassable, while saveState, loadState and
 * loadSection read or write object state and script sections from the same cached map bytes.
 * Party, camera and screen values come from the static MapScreen, GameScreen and GameData state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class TileMap
{

	/**
	 * Unsigned cell byte meaning an empty cell; parseMap stores empty cells as byte -1, whose
	 * unsigned form is this value.
	 */
	private static final int	UNLOADED_TILE	= 0xFF;

	/**
	 * Cell size in pixels; the shifts by 4 elsewhere in this class multiply or divide by this same
	 * 16.
	 */
	private static final int	TILE_EXTENT		= 16;
	/**
	 * Map objects read after the grid; null when the map declares none.
	 */
	public MapObject[]			sprites			= null;
	public int					mapId			= -1;
	public String				mapName			= null;
	private int					layerCount		= 1;
	public int					rows			= 0;
	public int					columns			= 0;
	public int					scrollX			= 0;
	public int					scrollY			= 0;
	/**
	 * Scroll position at the previous buffered render; render subtracts these from scrollX and
	 * scrollY to get the scroll delta.
	 */
	private int					lastScrollX		= -999;
	private int					lastScrollY		= -999;
	/**
	 * Makes the next render repaint the whole buffer; set whenever the buffer is created.
	 */
	private boolean				needFullRedraw	= true;
	/**
	 * Seam of the ring buffer: the buffer pixel that currently holds the view's top-left map pixel
	 * (scrollX, scrollY).
	 */
	private int					bufferX			= 0;
	private int					bufferY			= 0;
	private Image				buffer			= null;
	/**
	 * One bit per cell, set during render's object pass where an object or unit was drawn this
	 * frame, and cleared at the start of that pass.
	 */
	private byte[]				drawnMask		= null;
	public boolean				saveAllowed			= false;
	/**
	 * Two bytes per cell per layer, tile-type index then frame; layer L starts at L*rows*columns*2
	 * and cell (x, y) sits at (y*columns + x)*2 within it.
	 */
	private byte[]				tileGrid		= null;
	private TileSprite[]		tileTypes		= null;
	/**
	 * Raw bytes of the map resource, kept after loadMap so loadSection can read script sections
	 * again later.
	 */
	private byte[]				mapData			= null;
	/**
	 * One bit per cell in row-major order, bit (i % 8) of byte i / 8; a set bit blocks movement.
	 */
	private byte[]				solidMask		= null;
	/**
	 * Pixel offset that centres a map narrower or shorter than the screen; 0 when the map fills
	 * that axis.
	 */
	public int					centerX			= 0;
	public int					centerY			= 0;
	/**
	 * Screen effect run by render: 1 shakes the view by a random offset up to effectValue, 2 fills
	 * the screen with effectValue; 0 turns effects off.
	 */
	public int					effectType		= 0;
	/**
	 * render alternates effectOnDuration effect frames with effectOffDuration normal frames.
	 */
	public int					effectOffDuration =0;
	private int					effectOffTicks  =0;
	public int					effectOnDuration =0;
	private int					effectOnTicks  =0;
	public int					effectValue     =0;



	/**
	 * Only records the id; loadMap and then loadTileImages must run before the map can be drawn.
	 */
	public TileMap(int id)
	{
		this.mapId = id;
	}

	/**
	 * Vertical counterpart of the split in render. It moves bufferY by deltaY, wrapping at
	 * bufferHeight, and returns the part of the move still to apply after the wrap. Example:
	 * height 320, bufferY 310, deltaY 20 draws 10 rows up to the edge, sets bufferY to 0 and
	 * returns 10.
	 */
	private int scrollBufferY(int deltaY, int bufferHeight, int deltaX)
	{
		int unwrapped = 0;

		if (deltaY > 0 && this.bufferY + deltaY > bufferHeight)
		{
			unwrapped = bufferHeight - this.bufferY;
			this.bufferY = bufferHeight;
			// scrollY is pulled back by the part beyond the edge so the strip drawn now matches
			// the rows just before the wrap; render restores the real scrollY afterwards.
			this.scrollY -= deltaY - unwrapped;
			// The horizontal part handed in by render is drawn in the same call, at the same seam.
			this.wrapBufferEdges(this.buffer, this.bufferX, this.bufferY, deltaX, unwrapped, this.scrollX, this.scrollY);
			// The seam jumps to the opposite edge; render draws the remaining rows from there.
			this.bufferY = 0;
		}
		else if (deltaY < 0 && this.bufferY + deltaY < 0)
		{
			unwrapped = -this.bufferY;
			this.bufferY = 0;
			this.scrollY -= deltaY - unwrapped;
			this.wrapBufferEdges(this.buffer, this.bufferX, this.bufferY, deltaX, unwrapped, this.scrollX, this.scrollY);
			// Moving up past row 0 puts the seam at the bottom edge, mirroring the downward case.
			this.bufferY = bufferHeight;
		}
		else
		{
			// No wrap: the whole move is applied and drawn here, so 0 is returned.
			unwrapped = deltaY;
			this.bufferY += deltaY;
			this.wrapBufferEdges(this.buffer, this.bufferX, this.bufferY, deltaX, deltaY, this.scrollX, this.scrollY);
		}

		return deltaY - unwrapped;
	}

	/**
	 * Queues a neighbour unless it is blocked or already in either list, so each cell is queued at
	 * most once and keeps its first parent. A node is {x, y, cost, direction}: cost is the
	 * Manhattan distance to the start plus that to the goal, and direction is the one neighborCell
	 * follows back to the parent cell.
	 */
	private void addPathNode(int tileX, int tileY, int originX, int originY, int destX, int destY, Vector open, Vector closed, int direction)
	{
		if (this.isPassable(tileX, tileY) && findNode(tileX, tileY, open) == null && findNode(tileX, tileY, closed) == null)
		{
			int[] node =
			{ tileX, tileY, GraphicsUtil.manhattanDistance(tileX, tileY, originX, originY) + GraphicsUtil.manhattanDistance(tileX, tileY, destX, destY), direction };
			open.addElement(node);
		}
	}

	/**
	 * Reads the map body that follows the header: layer count, size, tile types, the grid of every
	 * layer, then the blocking mask; a null stream reads nothing.
	 */
	private void parseMap(DataInputStream in) throws IOException
	{
		if (in == null)
		{
			return;
		}

		this.layerCount = in.readByte();
		this.columns = GraphicsUtil.toUnsignedByte(in.readByte());
		this.rows = GraphicsUtil.toUnsignedByte(in.readByte());
		// Example: screen width 240 and 10 columns (160 px) gives centerX 40; maps as wide as the
		// screen or wider give 0.
		this.centerX = Math.max(0, (GameScreen.screenWidth - (this.columns << 4)) / 2);
		this.centerY = Math.max(0, (GameScreen.screenHeight - (this.rows << 4)) / 2);
		this.tileTypes = new TileSprite[GraphicsUtil.toUnsignedByte(in.readByte())];
		int runningOffset = 0;

		// Tile types share one frame numbering, and firstFrame is where each type's frames start.
		// With cellCount 10 and 5 the offsets are 0 and 10, and cell byte 12 resolves to type 1,
		// frame 2.
		for (int i = 0; i < this.tileTypes.length; ++i)
		{
			this.tileTypes[i] = new TileSprite(this);
			this.tileTypes[i].firstFrame = runningOffset;
			TileSprite tile = this.tileTypes[i];
			tile.name = in.readUTF();
			tile.cellCount = GraphicsUtil.toUnsignedByte(in.readByte());
			tile.cellWidth = in.readShort();
			tile.cellHeight = in.readShort();
			tile.flags = in.readByte();
			// Low nibble picks one of three mirror cases (1, 2, anything else), high nibble picks
			// rotation 1, 2 or 4, and other rotation values give each case's default transform.
			int mirrorFlag = tile.flags & 15;
			int rotationFlag = tile.flags >> 4 & 15;
			int transform = switch (mirrorFlag)
			{
				case 1 ->
					switch (rotationFlag)
					{
						case 1 -> Sprite.TRANS_MIRROR_ROT270;
						case 2 -> Sprite.TRANS_MIRROR;
						case 4 -> Sprite.TRANS_MIRROR_ROT90;
						default -> Sprite.TRANS_MIRROR_ROT180;
					};
				case 2 -> switch (rotationFlag)
				{
					case 1 -> Sprite.TRANS_MIRROR_ROT90;
					case 2 -> Sprite.TRANS_MIRROR_ROT180;
					case 4 -> Sprite.TRANS_MIRROR_ROT270;
					default -> Sprite.TRANS_MIRROR;
				};
				default -> switch (rotationFlag)
				{
					case 1 -> Sprite.TRANS_ROT90;
					case 2 -> Sprite.TRANS_ROT180;
					case 4 -> Sprite.TRANS_ROT270;
					default -> Sprite.TRANS_NONE;
				};
			};
			tile.transform = transform;
			tile.maskName = in.readUTF();
			// Each cellMap entry is three bytes: two read from the stream and a third set to 0,
			// which render later adds to a matching frame as an offset.
			int mapCount = GraphicsUtil.toUnsignedByte(in.readByte());
			if (mapCount > 0)
			{
				tile.cellMap = new byte[mapCount * 3];

				for (int k = 0; k < mapCount; ++k)
				{
					tile.cellMap[k * 3] = in.readByte();
					tile.cellMap[k * 3 + 1] = in.readByte();
					tile.cellMap[k * 3 + 2] = 0;
				}
			}

			runningOffset += this.tileTypes[i].cellCount;
		}

		// Two bytes per cell per layer, so a 20x15 map with 2 layers needs 1200 bytes.
		this.tileGrid = new byte[(this.rows * this.columns << 1) * this.layerCount];

		for (int layer = 0; layer < this.layerCount; ++layer)
		{
			int layerOffset = layer * this.rows * this.columns << 1;

			for (int y = 0; y < this.rows; ++y)
			{
				for (int x = 0; x < this.columns; ++x)
				{
					int tileRef = GraphicsUtil.toUnsignedByte(in.readByte());
					byte[] indices = null;
					// A byte that falls in no type's frame range, or 0xFF itself, leaves indices
					// null and is stored as the empty cell (-1, -1).
					if (tileRef != UNLOADED_TILE)
					{
						for (int k = 0; k < this.tileTypes.length; ++k)
						{
							if (tileRef >= this.tileTypes[k].firstFrame && tileRef < this.tileTypes[k].firstFrame + this.tileTypes[k].cellCount)
							{
								int frame = tileRef - this.tileTypes[k].firstFrame;
								indices = new byte[]
								{ (byte) k, GraphicsUtil.toSignedByte(frame) };
								break;
							}
						}
					}

					if (indices == null)
					{
						indices = new byte[]
						{ -1, -1 };
					}

					this.tileGrid[layerOffset + (y * this.columns + x << 1)] = indices[0];
					this.tileGrid[layerOffset + (y * this.columns + x << 1) + 1] = indices[1];
				}
			}
		}

		int bitCount = this.rows * this.columns;
		// Rounds up to whole bytes: 100 cells need 13 bytes.
		this.solidMask = new byte[bitCount / 8 + (bitCount % 8 != 0 ? 1 : 0)];

		for (int i = 0; i < this.solidMask.length; ++i)
		{
			this.solidMask[i] = in.readByte();
		}

		// Same length as solidMask, so both use the same bit addressing.
		this.drawnMask = new byte[this.solidMask.length];
	}

	/**
	 * Paints every layer of the map-pixel rectangle starting at (startX, startY) into g with its
	 * top-left at (originX, originY), clipped to width x height; the caller's clip is restored
	 * afterwards.
	 */
	private void drawTiles(Graphics g, int startX, int startY, int width, int height, int originX, int originY)
	{
		if (width == 0 || height == 0)
		{
			return;
		}

		int[] clip = GraphicsUtil.saveClip(g);
		g.clipRect(originX, originY, width, height);
		int startTileX = startX / TILE_EXTENT;
		int startTileY = startY / TILE_EXTENT;
		int endX = startX + width;
		// Rows up to 96 px below the area are visited too, so cells of lower rows that reach up
		// into the clip are still painted; the clip discards everything outside it.
		int endY = startY + height + 96;

		for (int layer = 0; layer < this.layerCount; ++layer)
		{
			int layerOffset = layer * 2 * this.columns * this.rows;

			for (int pixelY = startTileY << 4; pixelY < endY; pixelY += TILE_EXTENT)
			{
				for (int pixelX = startTileX << 4; pixelX < endX; pixelX += TILE_EXTENT)
				{
					int tileX = pixelX / TILE_EXTENT;
					int tileY = pixelY / TILE_EXTENT;
					// Cells outside the map, for example from a negative start coordinate, are
					// skipped.
					if (tileX >= 0 && tileX < this.columns && tileY >= 0 && tileY < this.rows)
					{
						int tileIndex = layerOffset + (tileY * this.columns + tileX << 1);
						int tileType = GraphicsUtil.toUnsignedByte(this.tileGrid[tileIndex]);
						byte frame = this.tileGrid[tileIndex + 1];
						if (tileType != UNLOADED_TILE && tileType < this.tileTypes.length)
						{
							// The y passed is the cell's bottom edge, its top plus 16.
							this.tileTypes[tileType].drawCell(g, frame, 1, pixelX - startX + originX, pixelY - startY + originY + TILE_EXTENT);
						}
					}
				}
			}
		}

		GraphicsUtil.restoreClip(g, clip);
	}

	/**
	 * Repaints the buffer strips exposed by a scroll of (horizontalDelta, verticalDelta), with the
	 * seam at (destX, destY) and the view's map origin at (sourceX, sourceY). Each strip is
	 * cleared to black and drawn as two pieces, one on each side of the seam in the other axis,
	 * because the ring buffer splits the strip there.
	 */
	private void wrapBufferEdges(Image target, int destX, int destY, int horizontalDelta, int verticalDelta, int sourceX, int sourceY)
	{
		int width = target.getWidth();
		int height = target.getHeight();
		Graphics g = target.getGraphics();

		if (horizontalDelta != 0)
		{
			if (horizontalDelta > 0)
			{
				g.setColor(0);
				g.fillRect(destX - horizontalDelta, 0, horizontalDelta, height);
				// Example: width 240, destX 100, horizontalDelta 8 refills buffer columns 92-99
				// with map x from sourceX+232, the view's new right edge.
				this.drawTiles(g, sourceX + width - horizontalDelta, sourceY, horizontalDelta, height - destY, destX - horizontalDelta, destY);
				this.drawTiles(g, sourceX + width - horizontalDelta, sourceY + height - destY, horizontalDelta, destY, destX - horizontalDelta, 0);
			}
			else
			{
				// Scrolling left refills the columns just after the seam with the view's left edge
				// at sourceX.
				g.setColor(0);
				g.fillRect(destX, 0, -horizontalDelta, height);
				this.drawTiles(g, sourceX, sourceY, -horizontalDelta, height - destY, destX, destY);
				this.drawTiles(g, sourceX, sourceY + height - destY, -horizontalDelta, destY, destX, 0);
			}
		}

		if (verticalDelta != 0)
		{
			if (verticalDelta > 0)
			{
				// Scrolling down refills the rows just above the seam with the view's bottom
				// strip, split at destX.
				g.setColor(0);
				g.fillRect(0, destY - verticalDelta, width, verticalDelta);
				this.drawTiles(g, sourceX, sourceY + height - verticalDelta, width - destX, verticalDelta, destX, destY - verticalDelta);
				this.drawTiles(g, sourceX + width - destX, sourceY + height - verticalDelta, destX, verticalDelta, 0, destY - verticalDelta);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, destY, width, -verticalDelta);
				this.drawTiles(g, sourceX, sourceY, width - destX, -verticalDelta, destX, destY);
				this.drawTiles(g, sourceX + width - destX, sourceY, destX, -verticalDelta, 0, destY);
			}
		}
	}

	/**
	 * Walks from the goal node back to the start via neighborCell and the closed list, collecting
	 * the opposite of each stored direction, then reverses them so path[0] is the first step.
	 * Returns null when node is null, when it is the start itself, or when a parent cell is
	 * missing from the closed list.
	 */
	private byte[] buildPath(Vector closedList, int[] node, int originX, int originY)
	{
		if (node != null && (node[0] != originX || node[1] != originY))
		{
			int[] parentNode = neighborCell(node[0], node[1], node[3]);
			Vector directions = new Vector();
			directions.addElement(new Integer(Entity.oppositeDirection(node[3])));

			while (parentNode[0] != originX || parentNode[1] != originY)
			{
				int[] current = findNode(parentNode[0], parentNode[1], closedList);
				if (current == null)
				{
					return null;
				}

				parentNode = neighborCell(current[0], current[1], current[3]);
				directions.addElement(new Integer(Entity.oppositeDirection(current[3])));
			}

			byte[] path = new byte[directions.size()];

			for (int i = 0; i < path.length; ++i)
			{
				path[i] = ((Integer) directions.elementAt(path.length - 1 - i)).byteValue();
			}

			return path;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Linear search by cell; returns the first node with those coordinates, or null.
	 */
	private static int[] findNode(int x, int y, Vector nodes)
	{
		for (int i = 0; i < nodes.size(); ++i)
		{
			int[] node = (int[]) nodes.elementAt(i);
			if (node[0] == x && node[1] == y)
			{
				return node;
			}
		}

		return null;
	}

	/**
	 * Strict < keeps the earliest-added node among equal costs; an empty list gives null, which
	 * ends findPath's loop.
	 */
	private static int[] cheapestNode(Vector nodes)
	{
		if (nodes.size() == 0)
		{
			return null;
		}
		int[] best = (int[]) nodes.elementAt(0);

		for (int i = 1; i < nodes.size(); ++i)
		{
			int[] candidate = (int[]) nodes.elementAt(i);
			if (candidate[2] < best[2])
			{
				best = candidate;
			}
		}

		return best;
	}

	/**
	 * Cells off the map are ignored, so callers may pass the neighbour of an edge cell.
	 */
	private void markDrawn(int x, int y)
	{
		if (x < 0 || x >= this.columns || y < 0 || y >= this.rows)
		{
			return;
		}

		int byteIndex = (y * this.columns + x) / 8;
		int bitIndex = (y * this.columns + x) % 8;
		if (byteIndex >= 0 && byteIndex < this.drawnMask.length)
		{
			this.drawnMask[byteIndex] |= 1 << bitIndex;
		}
	}

	/**
	 * Directions 0-3 step +x, -x, +y, -y; any other value, such as the start node's 4, gives null.
	 */
	private static int[] neighborCell(int x, int y, int direction)
	{
		switch (direction)
		{
			case 0:
				return new int[]
				{ x + 1, y };
			case 1:
				return new int[]
				{ x - 1, y };
			case 2:
				return new int[]
				{ x, y + 1 };
			case 3:
				return new int[]
				{ x, y - 1 };
			default:
				return null;
		}
	}

	/**
	 * Returns null when nothing is left to read or the count is zero or negative; otherwise reads
	 * count object bodies in stream order.
	 */
	private static MapObject[] readSprites(DataInputStream in) throws IOException
	{
		if (in == null || in.available() == 0)
		{
			return null;
		}

		short count = in.readShort();
		if (count <= 0)
		{
			return null;
		}
		MapObject[] sprites = new MapObject[count];

		for (int i = 0; i < count; ++i)
		{
			sprites[i] = new MapObject();
			sprites[i].readBody(in);
		}

		return sprites;
	}

	/**
	 * Returns null when no map object carries tag.
	 */
	public final MapObject getSprite(int tag)
	{
		Entity e = MapScreen.findSprite(this.sprites, tag);
		return e != null ? (MapObject) e : null;
	}

	/**
	 * Returns the first map object in array order standing on that tile; with onlyActive, inactive
	 * ones are passed over.
	 */
	public final MapObject getSpriteAt(int tileX, int tileY, boolean onlyActive)
	{
		if (this.sprites == null || this.sprites.length <= 0)
		{
			return null;
		}
		for (int i = 0; i < this.sprites.length; ++i)
		{
			MapObject sprite = this.sprites[i];
			if (sprite.getTileX() == tileX && sprite.getTileY() == tileY && (!onlyActive || sprite.active))
			{
				return sprite;
			}
		}

		return null;
	}

	/**
	 * Finds section sectionId in the cached map bytes and reads a ScriptCommand from it, also
	 * setting the static ScriptCommand.engine. Returns null without map data, with no sections,
	 * for an unknown id, or on a read error.
	 */
	public final ScriptCommand loadSection(int sectionId, MapScreen engine)
	{
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;

		try
		{
			if (this.mapData == null)
			{
				return null;
			}

			byteStream = new ByteArrayInputStream(this.mapData);
			in = new DataInputStream(byteStream);
			// Skips the header fields that loadMap reads: the name, the save flag and its two
			// ints.
			in.readUTF();
			in.readByte();
			in.skip(8L);
			int sectionCount = GraphicsUtil.toUnsignedByte(in.readByte());
			if (sectionCount <= 0)
			{
				return null;
			}
			boolean found = false;
			int bytesToSkip = 0;

			// The table lists (id, size) pairs and bodies follow in table order, so sizes before
			// the match are summed. Example: entries (3, 40) and (5, 12) with id 5 skip 40 bytes
			// past the table; only the first match counts.
			for (int i = 0; i < sectionCount; ++i)
			{
				byte id = in.readByte();
				int size = in.readInt();
				if (!found)
				{
					if (sectionId == id)
					{
						found = true;
					}
					else
					{
						bytesToSkip += size;
					}
				}
			}

			if (!found)
			{
				return null;
			}
			// The whole table has been read by now, so the skip is measured from the first body.
			in.skip(bytesToSkip);
			ScriptCommand command = ScriptCommand.read(in, null);
			ScriptCommand.engine = engine;
			return command;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.closeQuietly(in);
			GraphicsUtil.closeQuietly(byteStream);
		}

		return null;
	}

	/**
	 * Lets tile types that share an image file and palette reuse an already loaded image: matches
	 * a type with the same name and a loaded image whose masks are both blank or equal. Returns
	 * null for a blank name or when no tile types exist.
	 */
	public final Image findTileImage(String fileName, String maskName)
	{
		if (this.tileTypes != null && fileName != null && fileName.trim().length() != 0)
		{
			for (int i = 0; i < this.tileTypes.length; ++i)
			{
				if ((this.tileTypes[i] != null) && (this.tileTypes[i].name != null) && (this.tileTypes[i].image != null) && (this.tileTypes[i].name.equals(fileName)))
				{
					String existingMask = this.tileTypes[i].maskName;
					if ((maskName == null || maskName.trim().length() == 0) && (existingMask == null || existingMask.trim().length() == 0)
							|| maskName != null && existingMask != null && existingMask.equals(maskName))
					{
						return this.tileTypes[i].image;
					}
				}
			}

			return null;
		}
		else
		{
			return null;
		}
	}

	public final void refreshObjects()
	{
		// With partyFollows every unit updates; otherwise only unit 0. Sprites update last to first.
		if (MapScreen.instance.partyFollows)
		{
			for (int i = 0; i < MapScreen.instance.units.length; ++i)
			{
				MapScreen.instance.units[i].tick();
			}
		}
		else
		{
			MapScreen.instance.units[0].tick();
		}

		if (this.sprites != null)
		{
			for (int i = this.sprites.length - 1; i >= 0; --i)
			{
				this.sprites[i].update();
			}
		}

	}

	/**
	 * Draws one frame: an optional effect, then the tile buffer, then objects, units and tall
	 * tiles row by row. Returns early when buffer is null, so loadTileImages must have run first.
	 */
	public final void render(Graphics g)
	{
		boolean skipTileDraw = false;

		// Example with on 3 and off 2: three effect frames with no map drawn, two normal frames,
		// then again; with off 0 the effect runs once and stops, because effectOnTicks is never
		// reset.
		if (this.effectType != 0)
		{
			if (this.effectOnTicks < this.effectOnDuration)
			{
				++this.effectOnTicks;
				Graphics gg = GameScreen.graphics;
				switch (this.effectType)
				{
					case 1:
					{
						// Removes the previous shake offset before applying a new random one, so
						// offsets do not pile up.
						gg.translate(-gg.getTranslateX(), -gg.getTranslateY());
						int effectX = GraphicsUtil.randomInt(this.effectValue);
						int effectY = GraphicsUtil.randomInt(this.effectValue);
						gg.translate(effectX, effectY);
						break;
					}
					case 2:
						GameScreen.fillScreen(gg, this.effectValue);
						break;
				}

				if (this.effectOnTicks >= this.effectOnDuration)
				{
					this.effectOffTicks = 0;
				}

				skipTileDraw = true;
			}
			else if (this.effectOffTicks < this.effectOffDuration)
			{
				++this.effectOffTicks;
				if (this.effectOffTicks >= this.effectOffDuration)
				{
					this.effectOnTicks = 0;
				}
			}
		}

		if (!skipTileDraw)
		{
			if (GameData.mapBlackout)
			{
				GameScreen.fillScreen(g, 0);
			}
			else
			{
				int layerOffset;
				if (this.buffer == null)
				{
					return;
				}

				int bufferWidth = this.buffer.getWidth();
				int bufferHeight = this.buffer.getHeight();
				int dx = this.scrollX - this.lastScrollX;
				int dy = this.scrollY - this.lastScrollY;
				// Incremental path only while the buffer is valid and the scroll moved less than
				// one buffer size in both axes; larger jumps repaint everything.
				if (!this.needFullRedraw && Math.abs(dx) < bufferWidth && Math.abs(dy) < bufferHeight)
				{
					int bufferDx = 0;
					int bufferDy = 0;
					// The wrap steps below change scrollX and scrollY to draw pre-wrap strips;
					// these copies restore them.
					int realScrollX = this.scrollX;
					int realScrollY = this.scrollY;

					// Horizontal wrap: the part up to the edge is drawn inside scrollBufferY with
					// the vertical part, then the seam moves to 0 and bufferDx keeps the rest.
					// Example: width 240, bufferX 230, dx 16 draws 10 columns, then 6 more at seam
					// 0.
					if (dx > 0 && this.bufferX + dx > bufferWidth)
					{
						bufferDx = bufferWidth - this.bufferX;
						this.bufferX = bufferWidth;
						this.scrollX -= dx - bufferDx;
						bufferDy = this.scrollBufferY(dy, bufferHeight, bufferDx);
						bufferDx = dx - bufferDx;
						this.bufferX = 0;
					}
					else if (dx < 0 && this.bufferX + dx < 0)
					{
						bufferDx = -this.bufferX;
						this.bufferX = 0;
						this.scrollX -= dx - bufferDx;
						bufferDy = this.scrollBufferY(dy, bufferHeight, bufferDx);
						bufferDx = dx - bufferDx;
						this.bufferX = bufferWidth;
					}
					else
					{
						// No horizontal wrap: scrollBufferY draws the whole dx, so nothing is left
						// for the final call.
						bufferDx = 0;
						this.bufferX += dx;
						bufferDy = this.scrollBufferY(dy, bufferHeight, dx);
					}

					// Moves the seam past both remainders and draws them from the real scroll
					// position.
					this.bufferX += bufferDx;
					this.bufferY += bufferDy;
					this.scrollX = realScrollX;
					this.scrollY = realScrollY;
					this.wrapBufferEdges(this.buffer, this.bufferX, this.bufferY, bufferDx, bufferDy, this.scrollX, this.scrollY);
					g.setColor(0);
					g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					// The four pieces around the seam are stitched into one view: the buffer part
					// before the seam ends at the screen's bottom-right, and the part from the seam
					// starts at its top-left.
					GraphicsUtil.drawImageRegion(g, this.buffer, 0, 0, this.bufferX, this.bufferY, Sprite.TRANS_NONE, GameScreen.screenWidth + this.centerX, GameScreen.screenHeight + this.centerY, Graphics.BOTTOM | Graphics.RIGHT);
					GraphicsUtil.drawImageRegion(g, this.buffer, this.bufferX, 0, GameScreen.screenWidth - this.bufferX, this.bufferY, Sprite.TRANS_NONE, this.centerX, GameScreen.screenHeight + this.centerY, Graphics.BOTTOM | Graphics.LEFT);
					GraphicsUtil.drawImageRegion(g, this.buffer, 0, this.bufferY, this.bufferX, GameScreen.screenHeight - this.bufferY, Sprite.TRANS_NONE, GameScreen.screenWidth + this.centerX, this.centerY, Graphics.TOP | Graphics.RIGHT);
					GraphicsUtil.drawImageRegion(g, this.buffer, this.bufferX, this.bufferY, GameScreen.screenWidth - this.bufferX, GameScreen.screenHeight - this.bufferY, Sprite.TRANS_NONE, this.centerX, this.centerY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// Full repaint: the buffer is filled from the current scroll and the seam
					// reset, so buffer and view line up at (0, 0).
					Graphics tileGraphics = this.buffer.getGraphics();
					tileGraphics.setColor(0);
					tileGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
					this.drawTiles(tileGraphics, this.scrollX, this.scrollY, bufferWidth, bufferHeight, 0, 0);
					this.bufferX = 0;
					this.bufferY = 0;
					g.setColor(0);
					g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					g.drawImage(this.buffer, this.centerX, this.centerY, Graphics.TOP | Graphics.LEFT);
					this.needFullRedraw = false;
				}

				this.lastScrollX = this.scrollX;
				this.lastScrollY = this.scrollY;

				// Rebuilt from scratch each frame by the object pass below.
				for (int i = 0; i < this.drawnMask.length; ++i)
				{
					this.drawnMask[i] = 0;
				}

				// Visits the visible columns plus one partly shown, and the visible rows plus five
				// below, so tall tiles anchored below the screen still draw.
				int startColumn = Math.max(0, this.scrollX / TILE_EXTENT);
				int startRow = Math.max(0, this.scrollY / TILE_EXTENT);
				int endColumn = Math.min(this.columns, startColumn + GameScreen.screenWidth / TILE_EXTENT + 1);
				int endRow = Math.min(this.rows, startRow + GameScreen.screenHeight / TILE_EXTENT + 5);
				// Reads only the layer stored right after layer 0 in tileGrid.
				layerOffset = 2 * this.rows * this.columns;
				// screenY is the bottom edge of the current row's cells on screen, matching
				// drawTiles' +16.
				int screenY = (startRow << 4) - this.scrollY + TILE_EXTENT + this.centerY;

				for (int row = startRow; row < endRow; ++row)
				{
					int screenX = (startColumn << 4) - this.scrollX + this.centerX;
					for (int column = startColumn; column < endColumn; ++column)
					{
						int cellIndex = layerOffset + (row * this.columns + column << 1);
						int tileType = GraphicsUtil.toUnsignedByte(this.tileGrid[cellIndex]);
						if (tileType != UNLOADED_TILE && tileType < this.tileTypes.length && this.tileTypes[tileType].cellHeight > TILE_EXTENT)
						{
							byte frameIndex = this.tileGrid[cellIndex + 1];
							if (this.tileTypes[tileType].image != null)
							{
								// A tall tile is drawn again over anything already drawn in the rows it covers above
								boolean drawTile = false;
								int remainingHeight = this.tileTypes[tileType].cellHeight;
								int tilesAbove = 1;

								// Checks the rows the tile reaches above its own: cellHeight 48
								// checks row-1 then row-2, and the tile is redrawn as soon as one
								// of them has a drawn bit.
								while (remainingHeight > TILE_EXTENT)
								{
									int aboveY = row - tilesAbove;
									boolean aboveDrawn = false;
									if (column >= 0 && column < this.columns && aboveY >= 0 && aboveY < this.rows)
									{
										int byteIndex = (aboveY * this.columns + column) / 8;
										int bitIndex = (aboveY * this.columns + column) % 8;
										aboveDrawn = byteIndex >= 0 && byteIndex < this.drawnMask.length && (this.drawnMask[byteIndex] & 1 << bitIndex) != 0;
									}

									if (!aboveDrawn)
									{
										remainingHeight -= TILE_EXTENT;
										++tilesAbove;
									}
									else
									{
										drawTile = true;
										break;
									}
								}

								if (drawTile)
								{
									byte offset = 0;
									TileSprite tile = this.tileTypes[tileType];

									// A cellMap entry whose first byte equals the frame supplies
									// the offset in its third byte; parseMap stores 0 there.
									if (tile.cellMap != null && tile.cellMap.length >= 3)
									{

										for (int i = 0; i < tile.cellMap.length; i += 3)
										{
											if (tile.cellMap[i] == frameIndex)
											{
												offset = tile.cellMap[i + 2];
												break;
											}
										}
									}
									int frame = frameIndex + offset;
									this.tileTypes[tileType].drawCell(g, frame, 1, screenX, screenY);
									// Marking this cell lets a taller tile in a lower row that
									// reaches it be redrawn over it too.
									this.markDrawn(column, row);
								}
							}
						}

						screenX += TILE_EXTENT;
					}

					// Objects on this row are drawn after the row's tall tiles, last array entry
					// first; each marks its cell and the cells left and right, so tall tiles in
					// later rows covering those cells are drawn over them.
					if (this.sprites != null)
					{
						for (int spriteIndex = this.sprites.length - 1; spriteIndex >= 0; --spriteIndex)
						{
							MapObject sprite = this.sprites[spriteIndex];

							if (sprite != null && sprite.visible && (sprite.getAnimation() != null & sprite.getTileY() == row))
							{
								sprite.draw(g, sprite.x - this.scrollX + 8 + this.centerX, sprite.y - this.scrollY + TILE_EXTENT + this.centerY);
								this.markDrawn(sprite.getTileX(), row);
								this.markDrawn(sprite.getTileX() - 1, row);
								this.markDrawn(sprite.getTileX() + 1, row);
							}
						}
					}

					int unitIndex = 0;

					if (MapScreen.instance.units != null)
					{
						// With partyFollows every unit is drawn, last to first; otherwise only unit 0.
						for (unitIndex = MapScreen.instance.partyFollows ? MapScreen.instance.units.length - 1 : 0; unitIndex >= 0; --unitIndex)
						{
							Character unit = MapScreen.instance.units[unitIndex];

							// Null slots are skipped; units are drawn after this row's objects, so
							// they appear over them.
							if (unit != null && unit.getTileY() == row)
							{
								unit.draw(g, unit.x - this.scrollX + 8 + this.centerX, unit.y - this.scrollY + TILE_EXTENT + this.centerY);
								this.markDrawn(unit.getTileX(), row);
								this.markDrawn(unit.getTileX() - 1, row);
								this.markDrawn(unit.getTileX() + 1, row);
							}
						}
					}

					screenY += TILE_EXTENT;
				}
			}
		}
	}

	public final void centerOn(Entity entity)
	{
		if (entity == null)
		{
			return;
		}

		// Aims to put the entity at GameScreen.centerX/centerY, bounded through GraphicsUtil.clamp
		// by 0 and the map's pixel size minus the screen size; a null entity leaves the scroll as
		// it is.
		this.scrollX = GraphicsUtil.clamp(entity.x + 8 - GameScreen.centerX, (this.columns << 4) - GameScreen.screenWidth, 0);
		this.scrollY = GraphicsUtil.clamp(entity.y - 8 - GameScreen.centerY, (this.rows << 4) - GameScreen.screenHeight, 0);
	}

	/**
	 * Restores map objects from saveState output: a map id byte (not checked), a count, then per
	 * record a tag and that object's fields. Read errors are printed, not thrown.
	 */
	public final void loadState(byte[] data)
	{
		if (data == null)
		{
			return;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(stream);

		try
		{
			in.readByte();
			int count = GraphicsUtil.toUnsignedShort(in.readByte());
			if (count < 0)
			{
				return;
			}

			for (int i = 0; i < count; ++i)
			{
				int tag = in.readByte();
				MapObject sprite = this.getSprite(tag);
				if (sprite != null)
				{
					try
					{
						// The saved values are multiplied by 16: 5 becomes pixel 80.
						sprite.x = in.readShort() << 4;
						sprite.y = in.readShort() << 4;
						byte flags = in.readByte();

						// Actualizando estado (descompactando flags)
						sprite.visible = (flags & 0x4) != 0;
						sprite.passable = (flags & 0x2) != 0;
						sprite.active = (flags & 0x1) != 0;

						sprite.setFacing(in.readByte());
						sprite.savedAnimId = in.readByte();
						sprite.index = in.readByte();
						sprite.setName(in.readUTF());
						sprite.savedFrame = in.readByte();
						sprite.flipped = in.readBoolean();
						sprite.portraitId = in.readByte();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.closeQuietly(stream);
			GraphicsUtil.closeQuietly(in);
		}

	}

	/**
	 * Blocked when off the map, when a non-passable object (active or not) stands there, or when
	 * the cell's solidMask bit is set. Example: with 20 columns, tile (3, 2) is cell 43, bit 3 of
	 * byte 5.
	 */
	public final boolean isPassable(int tileX, int tileY)
	{
		if (tileX < 0 || tileY < 0 || tileY >= this.rows || tileX >= this.columns)
		{
			return false;
		}
		MapObject sprite = this.getSpriteAt(tileX, tileY, false);
		if (sprite != null && !sprite.passable)
		{
			return false;
		}
		int byteIndex = (tileY * this.columns + tileX) / 8;
		int bitIndex = (tileY * this.columns + tileX) % 8;
		if (byteIndex >= 0 && byteIndex < this.solidMask.length)
		{
			return (this.solidMask[byteIndex] & 1 << bitIndex) == 0;
		}
		else
		{
			return true;
		}
	}

	// A* search over passable tiles; returns the directions to walk, or null
	public final byte[] findPath(int fromX, int fromY, int toX, int toY)
	{
		// Same start and goal returns null, as does an unreachable goal; a goal that isPassable
		// rejects, such as one holding a non-passable object, is never queued.
		if (fromX == toX && fromY == toY)
		{
			return null;
		}
		Vector openList = new Vector();
		Vector closedList = new Vector();
		// The start goes straight to the closed list; its direction 4 has no neighbour, and
		// buildPath stops before reaching it.
		int[] startNode =
		{ fromX, fromY, GraphicsUtil.manhattanDistance(fromX, fromY, toX, toY), 4 };
		closedList.addElement(startNode);
		int currentX = startNode[0];
		int currentY = startNode[1];
		// Neighbours are queued up, down, left, right; the stored direction points back to this
		// cell through neighborCell.
		this.addPathNode(currentX, currentY - 1, fromX, fromY, toX, toY, openList, closedList, 2);
		this.addPathNode(currentX, currentY + 1, fromX, fromY, toX, toY, openList, closedList, 3);
		this.addPathNode(currentX - 1, currentY, fromX, fromY, toX, toY, openList, closedList, 0);
		this.addPathNode(currentX + 1, currentY, fromX, fromY, toX, toY, openList, closedList, 1);

		int[] bestOpen;
		while ((bestOpen = cheapestNode(openList)) != null)
		{
			openList.removeElement(bestOpen);
			closedList.addElement(bestOpen);
			currentX = bestOpen[0];
			currentY = bestOpen[1];
			// The goal is recognised when it leaves the open list, not when it is queued.
			if (bestOpen[0] == toX && bestOpen[1] == toY)
			{
				return this.buildPath(closedList, bestOpen, fromX, fromY);
			}
			this.addPathNode(currentX, currentY - 1, fromX, fromY, toX, toY, openList, closedList, 2);
			this.addPathNode(currentX, currentY + 1, fromX, fromY, toX, toY, openList, closedList, 3);
			this.addPathNode(currentX - 1, currentY, fromX, fromY, toX, toY, openList, closedList, 0);
			this.addPathNode(currentX + 1, currentY, fromX, fromY, toX, toY, openList, closedList, 1);
		}

		return this.buildPath(closedList, null, fromX, fromY);
	}

	public final Character getActor(int tag)
	{
		// The lead unit units[0] wins when its tag matches; otherwise the map object with that
		// tag, or null.
		if (MapScreen.instance != null && MapScreen.instance.units != null && MapScreen.instance.units[0].tag == tag)
		{
			return MapScreen.instance.units[0];
		}
		else
		{
			return this.getSprite(tag);
		}
	}

	public final void followCameraTarget()
	{
		// Only camera mode 1 moves the view, recentring on GameData.cameraTarget on each call;
		// other modes leave the scroll alone.
		switch (GameData.cameraMode)
		{
			case 1:
				this.centerOn(GameData.cameraTarget);
				break;
		}

	}

	public final boolean canEnter(Entity entity)
	{
		if (entity == null)
		{
			return false;
		}
		else
		{
			// Tests the tile returned by getNeighborTile; a null entity cannot enter.
			int[] neighborTile = entity.getNeighborTile();
			return this.isPassable(neighborTile[0], neighborTile[1]);
		}
	}

	public final void resetAll()
	{
		// Each map object is ticked here, then refreshObjects ticks the units and calls update on
		// every object.
		if (this.sprites != null && this.sprites.length != 0)
		{
			for (int i = 0; i < this.sprites.length; ++i)
			{
				this.sprites[i].tick();
			}
		}

		this.refreshObjects();
	}

	/**
	 * Reads /map/<mapId>.m2 on first use and keeps the bytes. The header is the name, a save flag
	 * byte, the length of a globals block, one more int and that block (read by loadSection),
	 * followed by the map body and the objects. Exceptions are printed, which can leave fields
	 * only partly filled.
	 */
	public final void loadMap()
	{
		ByteArrayInputStream byteStream = null;
		DataInputStream in = null;

		try
		{
			if (this.mapData == null)
			{
				this.mapData = GraphicsUtil.readResource("/map/" + this.mapId + ".m2");
			}

			if (this.mapData == null)
			{
				return;
			}

			byteStream = new ByteArrayInputStream(this.mapData);
			in = new DataInputStream(byteStream);
			this.mapName = in.readUTF();
			// Saving is allowed for any flag value except 1.
			this.saveAllowed = in.readByte() != 1;
			int globalsLength = in.readInt();
			in.readInt();
			in.skip(globalsLength);
			this.parseMap(in);
			this.sprites = readSprites(in);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.closeQuietly(byteStream);
			GraphicsUtil.closeQuietly(in);
		}
	}

	public final void loadTileImages()
	{
		// Tries /m0.pak, then /m1.pak; each pass fills only images still null. Any missing image
		// clears allLoaded, so the second pass runs whenever the first found one missing, and the
		// loop ends early only when all were already present.
		for (int attempt = 0; attempt < 2; ++attempt)
		{
			ResourcePack pack = ResourcePack.load("/m" + attempt + ".pak");
			boolean allLoaded = true;
			for (int i = 0; i < this.tileTypes.length; ++i)
			{
				if (this.tileTypes[i].image == null)
				{
					allLoaded = false;
					TileSprite tile = this.tileTypes[i];
					String fileName = tile.name;
					String maskName = tile.maskName;
					Image image;
					if (fileName != null && fileName.length() != 0)
					{
						// Reuses an image already loaded for another type with the same file and
						// palette.
						image = tile.owner.findTileImage(fileName, maskName);
						if (image == null)
						{
							if (maskName != null && maskName.trim().length() != 0)
							{
								if (pack != null)
								{
									byte[] tileBytes = pack.getBytes(fileName + ".png");
									if (tileBytes == null)
									{
										image = null;
									}
									else
									{
										// replacePalette receives a copy, so the pack's own byte
										// array is not passed in.
										byte[] sourcePixels = new byte[tileBytes.length];
										System.arraycopy(tileBytes, 0, sourcePixels, 0, tileBytes.length);
										image = GraphicsUtil.replacePalette(sourcePixels, GraphicsUtil.readResource("/map/" + maskName + ".pl"));
									}
								}
								else
								{
									image = GraphicsUtil.loadImageWithPalette("/map/" + fileName + ".png", "/map/" + maskName + ".pl");
								}
							}
							else if (pack != null)
							{
								image = pack.getImage(fileName + ".png");
							}
							else
							{
								image = GraphicsUtil.loadImage("/map/" + fileName + ".png");
							}
						}
					}
					else
					{
						image = null;
					}
					this.tileTypes[i].image = image;

					if (this.tileTypes[i].image != null)
					{
						// With high nibble 1 or 4, the values that pick the ROT90 and ROT270
						// transforms (mirrored or not) in parseMap, the frame count comes from the
						// image height instead of its width.
						int rotationFlag = this.tileTypes[i].flags >> 4 & 15;
						if (rotationFlag != 1 && rotationFlag != 4)
						{
							this.tileTypes[i].columns = this.tileTypes[i].image.getWidth() / TILE_EXTENT;
						}
						else
						{
							this.tileTypes[i].columns = this.tileTypes[i].image.getHeight() / TILE_EXTENT;
						}
					}
				}
			}

			if (allLoaded)
			{
				break;
			}
		}

		// The buffer is exactly screen-sized, which render's four-piece compositing with screen
		// dimensions relies on; the next render repaints it fully.
		this.buffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		this.needFullRedraw = true;
	}

	/**
	 * Reloads the source and replays the saved animation, frame, loop count and flip for visible
	 * objects and for active shape-2 ones.
	 */
	public final void restartAnimations()
	{
		if (this.sprites == null)
		{
			return;
		}

		for (int i = 0; i < this.sprites.length; ++i)
		{
			MapObject sprite = this.sprites[i];
			if (sprite.visible || sprite.shape == 2 && sprite.active)
			{
				sprite.loadSource();
				sprite.play(sprite.savedAnimId, sprite.savedFrame, sprite.savedLoops, sprite.flipped);
			}
		}
	}

	/**
	 * Writes the map id byte, a count byte, then each object's tag followed by its toBytes record,
	 * the layout loadState reads. Returns null if writing fails.
	 */
	public final byte[] saveState()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);

		try
		{
			out.writeByte(GraphicsUtil.toSignedByte(this.mapId));
			int count = this.sprites == null ? 0 : this.sprites.length;
			// writeByte keeps only the low 8 bits of the count.
			out.writeByte(count);
			if (count > 0)
			{
				for (int i = 0; i < this.sprites.length; ++i)
				{
					MapObject sprite = this.sprites[i];
					out.writeByte(sprite.tag);
					out.write(sprite.toBytes());
				}
			}

			return byteStream.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GraphicsUtil.closeQuietly(byteStream);
			GraphicsUtil.closeQuietly(out);
		}

		return null;
	}

	public final void releaseImages()
	{
		// Drops the buffer and every tile image; render returns before drawing the map until
		// loadTileImages runs again.
		this.buffer = null;
		if (this.tileTypes != null)
		{
			for (int i = this.tileTypes.length - 1; i >= 0; --i)
			{
				this.tileTypes[i].image = null;
			}
		}

	}
}
