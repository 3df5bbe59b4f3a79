/*
 * Static helpers for a MIDP game that cover integer math, text layout, image loading, drawing and
 * persistence. The integer math includes clamping, stepping toward a target, midpoints, random
 * ranges and a degree-based sine/cosine table scaled by 1024. countWrappedLines, textWidth and
 * drawWrappedText all measure with defaultFont and treat "#" plus six characters from '0' to 'f'
 * as an inline colour code that takes no width, so line counts match what gets drawn. Images come
 * from resources, optionally with their PNG palette chunk swapped, and saved data lives as record
 * 1 of a RecordStore. Callers that clip text should pair saveClip with restoreClip, as
 * drawWrappedText does itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;
import game.GameScreen;

public final class GraphicsUtil {

	/**
	 * Small system font shared by every text routine here; changing it changes both measurement
	 * and drawing.
	 */
	public static final Font defaultFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	
	/**
	 * Vertical step between wrapped lines in drawWrappedText.
	 */
	public static final int fontHeight = defaultFont.getHeight();
	
	/**
	 * Shared generator behind randomBelow, randomInt and randomInRange.
	 */
	private static Random random = new Random();
	
	public static final int toUnsignedByte(int number) {
		// Maps a byte value in -128..127 to 0..255, e.g. -1 becomes 255.
		return number < 0 ? 256 + number : number;
	}
	
	public static final int distance(int first, int second) {
		return Math.abs(first - second);
	}
	
	/**
	 * Moves from toward to by the size of amount without overshooting; the sign of amount is
	 * ignored. E.g. from 10, to 4, amount 5 gives 5, and the next call gives 4, not -1.
	 */
	public static final int approach(int from, int to, int amount) {
		int add = Math.abs(amount);
		
		if(from > to) {
			if((from -= add) < to) {
				from = to;
			}
		} else
		if(from < to) {
			if((from += add) > to) {
				from = to;
			}
		}
		
		return from;
	}
	
	public static final int manhattanDistance(int src_x, int src_y, int dest_x, int dest_y) {
		return Math.abs(src_x - dest_x) + Math.abs(src_y - dest_y);
	}
	
    /**
     * Counts the lines text needs at maxWidth, starting at 1 and adding one per '\n' and per
     * automatic wrap. Returns 0 for null.
     */
    public static final int countWrappedLines(String str, int maxWidth) {
        if(str == null) {
            return 0;
        }

        char n;
    	int nrOfLines = 1;
    	int currLineWidth = 0;
        int charWidth = 0;
        
        StringBuffer color = new StringBuffer();

        chars:
        for(int i = 0; i < str.length(); i++) {
        	char c = str.charAt(i);
        	
        	// A '#' not followed by six valid characters is dropped without adding width, and
        	// scanning resumes at the character after it.
        	if(c == '#') {
        		// skip a "#rrggbb" colour code
        		for(int ii = 1; ii < 7; ii++) {
        			if((i + ii >= str.length())
        					|| ((n = str.charAt(i + ii)) < '0' || n > 'f')) {
        				continue chars;
        			}
        			
        			color.append(n);
        		}
        		
        		// Skips the six code characters; the loop's own i++ then moves past the '#'.
        		i += 6;
        		color.delete(0, color.length());
        	} else {
	            charWidth = defaultFont.charWidth(c);
	            
	            if(c == '\n') {
	            	nrOfLines++;
	            	currLineWidth = 0;
	            } else {
		            // Wraps before the character that would overflow, so a single character wider
		            // than maxWidth still sits alone on its own line.
		            if(currLineWidth + charWidth > maxWidth) {
		                nrOfLines++;
		                currLineWidth = 0;
		            }
		            
		            currLineWidth += charWidth;
	            }
        	}
        }
        
        return nrOfLines;
    }
	
	/**
	 * The strip is read as 13 equal frames, and only the last one (index 12) is drawn. E.g. a
	 * 130-pixel-wide image gives 10-pixel frames, drawn from source x 120. Returns the frame
	 * width, or 0 for a null image.
	 */
	public static final int drawFrameStrip(Graphics g, Image img, int x, int y, int anchor) {
		if(img == null) {
			return 0;
		}

		int frm_w = img.getWidth() / 13;
		final int frm_h = img.getHeight();
		
		drawImageRegion(g, img, frm_w * 12, 0, frm_w, frm_h, 0, x, y, anchor);
		
		return frm_w;
	}
	
	/**
	 * Binary search over an ascending array. Returns the index of a matching entry, or -1 when
	 * there is no match or the array is null.
	 */
	public static final int indexOfSorted(short[] list, int value) {
		if(list == null) {
			return -1;
		}
		
		int min = 0;
		int max = list.length - 1;
		
		while(min <= max) {
			int mid = (min + max) / 2;
			
			if(list[mid] == value) {
				return mid;
			} else
			if(list[mid] < value) {
				min = mid + 1;
			} else {
				max = mid - 1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Builds "month/day HH:MM" from the current local time, e.g. "3/7 09:05". Month and day are
	 * not zero-padded, but hour and minute are. Calendar months start at 0, hence the +1.
	 */
	public static final String formatNow() {
		StringBuffer tmp = new StringBuffer();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		
		tmp.append(calendar.get(Calendar.MONTH) + 1);
		tmp.append('/');
		tmp.append(calendar.get(Calendar.DAY_OF_MONTH));
		tmp.append(' ');
		
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		tmp.append((hour < 10) ? "0" : "").append(hour);
		
		final int minutes = calendar.get(Calendar.MINUTE);
		tmp.append(':').append((minutes < 10) ? "0" : "").append(minutes);
		
		return tmp.toString();
	}
	
	/* GAME */
	
	/**
	 * Loads an image and, if an extra resource is given, writes its bytes over the image's palette data.
	 */
	public static Image loadImageWithPalette(String source, String source_extra) {
		// A blank or null extra name, or an unreadable extra resource, falls back to a plain load.
		// A missing base image gives null.
		if(source_extra != null && source_extra.trim().length() != 0) {
			byte[] extra = readResource(source_extra);
			
			if(extra == null) {
				return loadImage(source);
			}
			
			byte[] basicData = readResource(source);
			
			if(basicData == null) {
				return null;
			}
			
			return replacePalette(basicData, extra);
		} else {
			return loadImage(source);
		}
	}
	
	/**
	 * Overwrites the PLTE chunk data inside pngData in place, so the caller's array is changed,
	 * and then decodes the result. Returns null when either array is null.
	 */
	public static final Image replacePalette(final byte[] pngData, final byte[] palette) {
		if(pngData == null || palette == null) {
			return null;
		}
		
		if(pngData != null && palette != null) {
			// first determine the length and position
			int[] paletteSpan = null;
			
			if(pngData != null) {
				final byte[] target = { 'P', 'L', 'T', 'E' };
				
				// Starts at index 4 because the 4-byte big-endian chunk length sits just before
				// the chunk type.
				for(int i = 4; i + 3 < pngData.length; i++) {
					if(pngData[i + 0] == target[0] && pngData[i + 1] == target[1] && pngData[i + 2] == target[2] && pngData[i + 3] == target[3]) {
						final int len = ((pngData[i - 4] & 0xFF) << 24)
									  | ((pngData[i - 3] & 0xFF) << 16)
									  | ((pngData[i - 2] & 0xFF) << 8)
									  | (pngData[i - 1] & 0xFF);
						
						// Holds the offset where the palette data starts and the data length read
						// from the chunk header.
						paletteSpan = new int[] { i + target.length, len };
						break;
					}
				}
			}
			
			if(paletteSpan != null) {
				// overwrite the palette data with the new palette
				System.arraycopy(palette, 0, pngData, paletteSpan[0], palette.length);
				
				// need to update crc checksum
				final int crc = Checksum.compute(pngData, paletteSpan[0] - 4, paletteSpan[1] + 4);
				
				// The CRC field follows the data directly and is written big-endian.
				final int pos = paletteSpan[0] + paletteSpan[1];
				
				pngData[pos + 0] = (byte)(crc >> 24 & 0x000000FF);
				pngData[pos + 1] = (byte)(crc >> 16 & 0x000000FF);
				pngData[pos + 2] = (byte)(crc >> 8 & 0x000000FF);
				pngData[pos + 3] = (byte)(crc & 0x000000FF);
			}
			
			return Image.createImage(pngData, 0, pngData.length);
		}
		
		return null;
	}
	
	/**
	 * Same mapping as toUnsignedByte, e.g. (byte) -56 gives 200.
	 */
	public static final short toUnsignedShort(final byte num) {
		
		return (short) ((num < 0) ? 256 + num : num);
	}
	
	public static final void sleep(final long ms) {
		// Zero or negative durations return at once, and an interrupt is only printed.
		if(ms > 0) {
			try {
				Thread.sleep(ms);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static final void closeQuietly(final InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch(Exception e) {}
		}
	}
	
	public static final void closeQuietly(final OutputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Keeps exactly one record per store: an empty store gets a new record, and later saves
	 * overwrite record 1. Errors are printed, not thrown, and the store is always closed. Null
	 * data saves nothing.
	 */
	public static final void saveRecord(final String store_name, final byte[] data) {
		if(data == null) {
			return;
		}

		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(store_name, true); // create it
			
			if(store.getNumRecords() == 0) {
				// store is freshly created, add the data!
				store.addRecord(data, 0, data.length);
			} else {
				// store already exists, update it
				store.setRecord(1, data, 0, data.length);
			}
		} catch(Exception rse) {
			rse.printStackTrace();
		} finally {
			closeStore(store);
		}
	}
	
	/* Graphics */
	
	public static void fillCircle(Graphics g, int x, int y, int size) {
		// x, y is the centre and size is the radius.
		g.fillArc(x - size, y - size, size * 2, size * 2, 0, 360);
	}
	
	/**
	 * first is the offset and visible the length of the white part, both in units of max, which
	 * must not be 0. E.g. height 42, max 100, first 25, visible 50 gives y1 10, y2 20.
	 */
	public static void drawBar(Graphics g, int max, int first, int visible, int pos_x, int pos_y, int height) {
		// Draws a grey track, then the white part at the scaled offset, then a black outline. The
		// outline is drawn last so it stays on top.
		g.setColor(0x999999);
		g.fillRect(pos_x + 1, pos_y + 1, 4, height - 2);
		
		int y1 = ((height - 2) * first) / max;
		int y2 = ((height - 2) * visible) / max;

		g.setColor(0xFFFFFF);
		g.fillRect(pos_x + 1, pos_y + 1 + y1, 4, y2);
		
		g.setColor(0x000000);
		g.drawRect(pos_x, pos_y, 5, height - 2);
	}
	
	/**
	 * fill is a percentage capped at 100, and each colors entry draws one horizontal line, so the
	 * array length sets the bar height. E.g. width 50 and fill 40 give fill_x 19, a 20-pixel line.
	 */
	public static final void drawGradientBar(Graphics g, int width, int pos_x, int pos_y, int fill, int[] colors) {
		if(colors == null || fill <= 0) {
			return;
		}
		
		fill = (fill > 100) ? 100 : fill;
		int fill_x = ((width * fill) / 100) - 1;
		
		for(int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawLine(pos_x, pos_y + i, pos_x + fill_x, pos_y + i);
		}
	}
	
	public static void wipeOut(Graphics g, GameScreen canvas) {
		wipeOut(g, canvas, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
	
	public static void wipeOut(Graphics g, GameScreen canvas, int pos_x, int pos_y, int fill_width, int fill_height) {
		// Sixteen frames paint black bars every 15 pixels with width i growing from 0 to 15, so
		// the area is fully black after the last flush.
		for(int i = 0; i <= 15; i++) {
			g.setColor(0x000000);
			
			for(int x = 0; x < fill_width; x += 15) {
				g.fillRect(pos_x + x, pos_y, i, fill_height);
			}
			
			canvas.flushGraphics();
		}
	}
	
	public static void wipeIn(Graphics g, Screen screen, GameScreen canvas) {
		wipeIn(g, screen, canvas, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
	
	public static void wipeIn(Graphics g, Screen screen, GameScreen canvas, int pos_x, int pos_y, int fill_width, int fill_height) {
		// Runs in reverse of wipeOut: each frame repaints the screen content first, then draws
		// shrinking black bars, so the last frame shows the content uncovered.
		for(int i = 15; i >= 0; i--) {
			screen.paintContent(g, screen.x, screen.y);
			
			g.setColor(0x000000);
			
			for(int x = 0; x < fill_width; x += 15) {
				g.fillRect(pos_x + x, pos_y, i, fill_height);
			}
			
			canvas.flushGraphics();
		}
	}
	
	public static void drawImage(Graphics g, Image img, int transform, int pos_x, int pos_y, int anchor) {
		if(img != null) {
			drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, pos_x, pos_y, anchor);
		}
	}
	
	public static void drawImageRegion(Graphics g, Image img, int src_x, int src_y, int width, int height, int transform, int pos_x, int pos_y, int anchor) {
		if(img != null) {
			g.drawRegion(img, src_x, src_y, width, height, transform, pos_x, pos_y, anchor);
		}
	}
	
	/**
	 * values must be laid out as saveClip returns them: x, y, width, height.
	 */
	public static void restoreClip(Graphics g, int[] values) {
		g.setClip(values[0], values[1], values[2], values[3]);
	}
	
	/* Records */
	
	private static void closeStore(final RecordStore store) {
		if(store != null) {
			try {
				store.closeRecordStore();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * text_y is where the first line starts and may lie above pos_y to scroll. Returns true when
	 * every character was processed, and false when drawing stopped at the bottom of the box.
	 */
	public static final boolean drawWrappedText(Graphics g, String str, int color, int text_y, int pos_x, int pos_y, int width, int max_height) {
		if(str == null) {
			return true;
		}

		int[] clip = saveClip(g);
		// Clipping limits drawing to the box, while the caller's clip is saved first and restored
		// at the end.
		g.clipRect(pos_x, pos_y, width, max_height);

		int x_offset = 0;

		char n;

		g.setColor(color);
		StringBuffer colorCode = new StringBuffer();
		
		int i;
		
		chars:
		for(i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			
			if(c == '#') {
				// "#rrggbb" switches the colour
				for(int ii = 1; ii < 7; ii++) {
					// A code that is broken or runs off the end of the string resets the colour to
					// the base colour and drops the '#'.
					if((i + ii >= str.length())
							|| ((n = str.charAt(i + ii)) < '0' || n > 'f')) {
						g.setColor(color);
						colorCode.delete(0, colorCode.length());
						continue chars;
					}
					
					colorCode.append(n);
				}
				
				i += 6;
				// A code that will not parse as hex falls back to the base colour.
				g.setColor(parseHex(colorCode.toString(), color));
				colorCode.delete(0, colorCode.length());
			} else {
	            final int charWidth = defaultFont.charWidth(c);
	            
	            if(c == '\n') {
	            	x_offset = 0;
	            	text_y += fontHeight;
		            continue ;
	            }

	            if(x_offset + charWidth > width) {
	                x_offset = 0;
	                text_y += fontHeight;
	            }
	            
	            // Only lines that overlap the box are drawn. E.g. with pos_y 50 and fontHeight 12,
	            // a line at text_y 30 is skipped and one at 42 is drawn partly clipped. The first
	            // line at or below the bottom edge ends the loop.
	            if(text_y > pos_y - fontHeight) {
		            if(text_y >= pos_y + max_height) {
		            	break ;
		            }
		            
		            g.drawChar(c, pos_x + x_offset, text_y, Graphics.LEFT | Graphics.TOP);
	            }

	            // Skipped characters still advance x_offset, so wrapping stays the same above the
	            // visible area.
	            x_offset += charWidth;
			}
        }

		restoreClip(g, clip);
		
		return i >= str.length();
	}
	
	/* other */
	
	public final static byte[] readResource(final String name) {
		// Returns the whole resource as bytes, read 1000 bytes at a time. Gives null when the name
		// is null, the resource is missing or a read fails.
		if(name == null) {
			return null;
		}

		byte[] data;
		
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		
		is = ContextHolder.getResourceAsStream("".getClass(), name);
		
		if(is != null) {
			byte[] buffer = new byte[1000];
			baos = new ByteArrayOutputStream();

			try {
				for(int i = 0; ((i = is.read(buffer)) != -1); ) {
	                baos.write(buffer, 0, i);
	            }
				
				data = baos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				closeQuietly(is);
				closeQuietly(baos);
			}
		} else {
			data = null;
		}
		
		return data;
	}
	
	public static final int[] saveClip(Graphics g) {
		int[] clip = new int[4];
		
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		
		return clip;
	}
	
	/**
	 * Cuts str at each '\n' into lines entries. When lines is not positive, the count is the
	 * number of newlines plus one. If there are fewer newlines than entries, the remaining text
	 * fills the last slots.
	 */
	private static final String[] splitLines(String str, char split_char, int lines) {
		String rest = str;
		String[] res = null;
		
		if(lines <= 0) {
			// count the lines for array setup
			lines = 1;
			for(int off = -1; (off = str.indexOf('\n', off + 1)) >= 0; lines++);
			
			if(lines < 0) {
				return new String[] { str };
			}
		}
		
		res = new String[lines];
		
		for(int i = 0; i < res.length; i++) {
			int off = rest.indexOf('\n');

			if(off == -1) {
				res[i] = rest;
			} else {
				res[i] = rest.substring(0, off);
				rest = rest.substring(off + 1);
			}
		}
		
		return res;
	}
	
	/**
	 * Breaks text where the next character would overflow, counting one extra pixel per character
	 * for spacing. Null input gives a single marker line rather than an exception.
	 */
	public static final String[] wrapText(String str, Font font, int max_width) {
		if(str == null || font == null) {
			return new String[] { "BUG split: " + str };
		}
		
		final StringBuffer line = new StringBuffer(str);
		
		final char[] txt = str.toCharArray();
		
		int char_width = 0;
		int line_width = 0;
		int lines = 0;
		
		int offset = 0;
		
		for(int i = 0; i < txt.length; i++) {
			if(txt[i] == '\n') {
				lines++;
				line_width = 0;
				continue;
			}
			
			// E.g. with 5-pixel characters and max_width 20, each character adds 6. The fourth
			// reaches 24, so a newline goes before it and the width restarts at 6.
			line_width += (char_width = font.charWidth(txt[i])) + 1;
			
			// we will overflow the line length, append newline!
			if(line_width > max_width) {
				// offset counts the newlines already inserted, which maps the index i in txt to
				// its position in the growing buffer.
				line.insert(i + offset, '\n');
				lines++;
				offset++; // note that we've added one
				line_width = font.charWidth(txt[i]) + 1;
			}
		}

		// Counts the final line, and the appended '\n' gives splitLines a terminator for it.
		lines++;
		
		line.append('\n');
		
		return splitLines(line.toString(), '\n', lines);
	}
	
	public final static byte[] loadRecord(final String store_name) {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(store_name, false); // read file
			
			return store.getRecord(1); // only one entry in the file (see saveRecord above)
		} catch(final Exception rse) {
			return null; // missing store or record
		} finally {
			closeStore(store);
		}
	}
	
	/**
	 * Sums defaultFont widths while skipping valid "#" colour codes. A '#' without a full code
	 * adds no width. Null gives 0.
	 */
	public static final int textWidth(String txt) {
		if(txt == null) {
			return 0;
		}
		
		char n;

		int w = 0;
		
		chars:
		for(int i = 0; i < txt.length(); i++) {
			char c = txt.charAt(i);
			
			if(c == '#') {
				// colour codes take no width
				for(int ii = 1; ii < 7; ii++) {
					if((i + ii >= txt.length())
							|| ((n = txt.charAt(i + ii)) < '0' || n > 'f')) {
						continue chars;
					}
				}
				
				i += 6;
			} else {
				w += defaultFont.charWidth(c);
			}
		}
		
		return w;
	}

	private static short[] sinTable = null;

	private static int circleSteps = 360;
	/**
	 * halfCircle is 180 and quarterCircle is 90; cos uses quarterCircle as its phase shift.
	 */
	private static int halfCircle = (circleSteps / 2);
	private static int quarterCircle = (halfCircle / 2);
	
	// sine table scaled by 1024, built with an integer recurrence
	static {
		sinTable = new short[circleSteps];
		
	    // 360*10000/2/31415 gives 57 in integer steps, about one radian's worth of entries. rest
	    // tracks a scaled cosine and partialSum a scaled sine; each nudges the other by 1/step per
	    // entry. Starting rest at 57*1024 makes value peak near 1024.
	    int step = circleSteps * 10000 / 2 / 31415;
	    int partialSum = 0;
	    
	    int rest = step * 1024;
	    int value = 0;
	    
	    for(int i = 0; i < 360; i++) {
	        // Each entry is the scaled sine, and rest then moves toward the cosine so the next
	        // sine step follows it.
	        value = partialSum / step;
	        sinTable[i] = (short) value;
	        
	        rest -= value;
	        
	        partialSum += rest / step;
	    }

	    // Overwrites the recurrence results at 180 and 270 with their exact values, 0 and -1024.
	    sinTable[180] = 0;
	    sinTable[270] = -1024;
	}
	
    /**
     * Angles are in degrees, and the result is the sine times 1024. Negative angles are first
     * raised into range, e.g. -90 becomes 270 and gives -1024.
     */
    public static short sin(int angle) {
        while(angle < 0) {
            angle += 360;
        }

        angle = angle % 360;
        
        return sinTable[angle];
    }
    
    public static short cos(int angle) {
        while(angle < 0) {
            angle += 360;
        }
        
        // The cosine is the sine 90 degrees ahead, so cos(0) reads sinTable[90].
        angle = (angle + quarterCircle) % 360;
        
        return sinTable[angle];
    }
    
	public static int[] midpoint(int src_x, int src_y, int dest_x, int dest_y) {
		return new int[] { halfwayTo(src_x, dest_x), halfwayTo(src_y, dest_y) };
	}

	/**
	 * Returns the halfway point to the destination point.
	 * 
	 * @param start move from
	 * @param destination move to
	 * @return the halfway point to the destination
	 */
	public static int halfwayTo(int start, int destination) {
		// Gaps of 2 or less snap to the destination so repeated calls always arrive. Otherwise the
		// integer half step truncates toward zero, e.g. 0 to 10 gives 5 and 0 to -5 gives -2.
		if(start != destination) {
			if(Math.abs(destination - start) <= 2) {
				return destination;
			}

			return start + ((destination - start) / 2);
		}
		
		return destination;
	}
    
	public static byte toSignedByte(int i) {
		// Keeps the low 8 bits and reads them as a signed byte, e.g. 200 gives -56.
		i &= 0xFF;
		return (byte) ((i > 127) ? (-(256 - i)) : i);
	}
	
	/* MATH */
	
	/**
	 * Returns a pseudo-random number between minimum and maximum.
	 * 
	 * @param min minimum limit
	 * @param max maximum limit
	 * @return pseudo-random number between min and max
	 */
	public static int randomInRange(int min, int max) {
		// Both bounds are inclusive and their order does not matter. E.g. (5, 2) gives lower 2
		// plus randomBelow(4), which is a value from 2 to 5.
		int lower = Math.min(min, max);
		
		return lower + randomBelow(Math.max(min, max) + 1 - lower);
	}
	
	/**
	 * Note the argument order, max before min.
	 */
	public static int clamp(int value, int max, int min) {
		return addClamped(0, value, max, min);
	}
	
	public static int addClamped(int base, int add, int max, int min) {
		int res = base + add;
		
		if(res > max) {
			res = max;
		}
		
		// min is checked last, so if min is above max the result is min.
		if(res < min) {
			res = min;
		}
		
		return res;
	}
	
	private static int parseHex(String str, int def) {
        int res = def;
        
        if(str != null) {
            try {
                res = Integer.parseInt(str, 16);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        return res;
    }
	
	public static int drawNumber(Graphics g, Image images, int num, int x, int y, int align) {
		if(images != null) {
			// The image is read as 13 equal cells: digits 0-9 in cells 0-9 and the minus sign in
			// cell 10.
			final int width = images.getWidth() / 13;
			final int height = images.getHeight();
			
			int digits = 1;
			
			// Counts digits by repeated division, e.g. 305 gives 3 and -42 gives 2. A negative
			// number adds one more cell of width for its sign.
			for(int i = num; (i = (i / 10)) != 0; digits++);
			
			int img_width = (width * digits) + (num < 0 ? width : 0);

			if((align & Graphics.BOTTOM) != 0) {
				y -= height;
			} else if((align & Graphics.VCENTER) != 0) {
				y -= height / 2;
			}

			if((align & Graphics.LEFT) != 0) {
				// Digits are drawn right-anchored from the rightmost one, so left and centre
				// alignment push x to the right edge first. E.g. with 8-pixel cells, x 10 and num
				// 42, '2' ends at 26 and '4' at 18.
				x += img_width;
			} else if((align & Graphics.HCENTER) != 0) {
				x += img_width / 2;
			}

			int rest = Math.abs(num);

			// digits are drawn right to left
			for(int i = 0; i < digits; i++, rest /= 10, x -= width) {
				drawImageRegion(g, images, (rest % 10) * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.RIGHT | Graphics.TOP);
			}
			
			if(num < 0) {
				// After the loop, x already points at the cell left of the highest digit, which is
				// where the sign goes.
				drawImageRegion(g, images, width * 10, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.RIGHT | Graphics.TOP);
			}
			
			return img_width;
		}
		
		return 0;
	}
	
	/**
	 * Returns null when the image cannot be loaded instead of throwing.
	 */
	public static Image loadImage(String file) {
		Image res = null;
		
		try {
			res = Image.createImage(file);
		} catch(IOException e) {
			res = null;
		}
		
		return res;
	}
	
	public static int randomBelow(int max) {
		// Gives 0 to max-1 for a positive max, and 0 when max is 0.
		return (max != 0) ? Math.abs(random.nextInt() % max) : 0;
	}
	
	public static int randomInt(int max) {
		// Unlike randomBelow, the sign is kept, so the result ranges from -(max-1) to max-1.
		return (max != 0) ? (random.nextInt() % max) : 0;
	}

	/**
	 * Returns the opposite direction.
	 * 
	 * @param direction My direction.
	 * @return My opposite direction, 0 for an unknown one
	 */
	public static final int flipDirection(final int direction) {
		int oppositeDir = 0;

		// Pairs 0 with 2, 1 with 3, 4 with 5 and 6 with 7.
		switch (direction) {
		case 0: {
			oppositeDir = 2;
		}
			break;
		case 1: {
			oppositeDir = 3;
		}
			break;
		case 2: {
			oppositeDir = 0;
		}
			break;
		case 3: {
			oppositeDir = 1;
		}
			break;
		case 4: {
			oppositeDir = 5;
		}
			break;
		case 5: {
			oppositeDir = 4;
		}
			break;
		case 6: {
			oppositeDir = 7;
		}
			break;
		case 7: {
			oppositeDir = 6;
		}
			break;
		}

		return oppositeDir;
	}
	
	/**
	 * Reads all strings of a resource file.
	 * @param path In resources.
	 * @return The strings joined by newlines, null if any error occured.
	 */
	public static final String readText(String path) {
		// The resource holds a big-endian short count followed by that many DataInputStream UTF
		// strings. A count of zero or less gives null.
		String str = null;
		
		InputStream inputStream = null;
		DataInputStream inputData = null;
		
		inputStream = ContextHolder.getResourceAsStream("".getClass(), path);

		if(inputStream == null) {
			return null;
		}
		
		inputData = new DataInputStream(inputStream);

		try {
			final short amount = inputData.readShort();
			
			if (amount <= 0)
			{
				return null;
			}

			final StringBuffer tmp = new StringBuffer();
			final String nl = "\n";

			for (int i = 0; i < amount; i++)
			{
				tmp.append(inputData.readUTF());

				if (i != amount - 1)
				{
					tmp.append(nl);
				}
			}

			str = tmp.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(inputStream);
			closeQuietly(inputData);
		}
		
		return str;
	}
	
	/**
	 * Uses the same count-then-UTF-strings layout as readText, but returns the strings as separate
	 * entries. Null on a missing resource, a non-positive count or a read error.
	 */
	public static String[] readStringArray(String path) {
		String[] array = null;
		
		InputStream input = null;
		DataInputStream inputData = null;
		
		input = ContextHolder.getResourceAsStream("".getClass(), path);

		if(input == null) {
			return null;
		}
		
		inputData = new DataInputStream(input);

		try {
			short amount = inputData.readShort();
			
			if (amount <= 0)
			{
				return null;
			}

			array = new String[amount];
			
			for (int i = 0; i < array.length; i++)
			{
				array[i] = inputData.readUTF();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(input);
			closeQuietly(inputData);
		}
		
		return array;
	}
}
