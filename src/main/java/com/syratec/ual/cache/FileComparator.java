/*
 * Contract for deciding whether a newly obtained file matches an existing one.
 */
package com.syratec.ual.cache;

import java.io.File;

public interface FileComparator {
 	public boolean equals(File newFile, File oldFile);
}
