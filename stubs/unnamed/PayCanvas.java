/*
 * runTask ignores midlet, back and appId; it stores label, score and text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor's achievement upload service (script command 48). It sends nothing
 * off this machine: it only records what it was handed, in memory.
 */
public final class PayCanvas
{
	/** One String[] { label, score, text } per upload asked for. */
	public static final Vector uploads = new Vector();

	public static void runTask(MIDlet midlet, Displayable back, String label, String appId, String score, String text)
	{
		uploads.addElement(new String[] { label, score, text });
	}
}
