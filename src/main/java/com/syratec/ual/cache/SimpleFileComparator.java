package com.syratec.ual.cache;

import java.io.File;

/**
 * Implementation of {@link FileComparator}.
 * The information about files is taken from the file system.
 */
public class SimpleFileComparator implements FileComparator {

	/**
	 * @return true if oldFile exists and oldFile.length equals newFile.length.
	 */
	@Override
	public boolean equals(File newFile, File oldFile) {
		// Only the sizes are compared. Two files of the same length but with different content
		// count as equal.
		return oldFile.exists() && oldFile.length() == newFile.length();
	}
}
