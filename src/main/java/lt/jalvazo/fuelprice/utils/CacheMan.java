package lt.jalvazo.fuelprice.utils;

import java.io.File;

public final class CacheMan {

	private CacheMan() {
	}

	/**
	 * Empties the folder: every file and sub-folder in it is deleted, the folder itself stays.
	 */
	public static void cleanDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) cleanDir(f);
			f.delete();
		}
	}
}
