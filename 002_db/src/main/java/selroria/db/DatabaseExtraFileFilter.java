package selroria.db;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Description: Extra file filter used for the CSS, GIF and JPG files.
 */

public class DatabaseExtraFileFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		// The match is case-sensitive: "a.GIF" is rejected.
		return (name.endsWith(".css") || name.endsWith(".gif") || name.endsWith(".jpg"));
	}
}
