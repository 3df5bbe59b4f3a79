/*
 * returns strings by 1-based id from an array loaded from /text.dat. Before load(), or for an id
 * outside the array, getText returns an empty string.
 */
package unnamed;

public final class TextResources
{

	private static String texts[];

	static 
	{
		texts = null;
	}
	
	public static String getText(int id)
	{
		int idx;
		String retval;
		retval = "";
		do
		{
			idx = id - 1;
			if (texts != null && idx >= 0 && idx < texts.length)
			{
				retval = texts[idx];
			}
			break;
		} 
		while (true);
		
		return retval;
	}

	public static void load()
	{
		texts = GraphicsUtil.readStringArray("/text.dat");
		
		return;
	}

}
