/*
 * Deletes a file or a whole directory tree depth-first, children before parent, and returns false
 * at the first delete that fails.
 */
package xtc.server.util;

import java.io.File;

public class FileUtil
{
	
	public static boolean forceRemove (File file)
	{
		if (file.isDirectory())
		{
			for (File child : file.listFiles())
			{
				if (!forceRemove(child))
					return false;
			}
		}
		
		return file.delete();
	}
	
	public static boolean forceRemove (String filename)
	{
		return forceRemove(new File(filename));
	}
}
