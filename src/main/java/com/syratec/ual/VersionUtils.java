/*
 * Recognizes jar names of the form name__V followed by dot-terminated digit runs and "jar". Files
 * are ordered by the text before the first "__V", then numerically by the version after it.
 */
package com.syratec.ual;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {

	public static final Comparator<File> FIVE9_RESOURCE_FILE_COMPARATOR;
	public static final FilenameFilter FIVE9_RESOURCE_FILE_FILTER;

	private static final Pattern FIVE9_RESOURCE_FILE_PATTERN;
	private static final Pattern FIVE9_RESOURCE_FILE_MAJOR_PART_PATTERN;

	private static final String VERSION_DELIMITER = "__V";
	
	static {
		String majorPart = ".+" + VERSION_DELIMITER + "(\\d+\\.)";
		FIVE9_RESOURCE_FILE_MAJOR_PART_PATTERN = Pattern.compile(majorPart);
		// The trailing + repeats the digits-and-dot group, so "app__V1.2.3.jar" matches but
		// "app__V.jar" does not.
		FIVE9_RESOURCE_FILE_PATTERN = Pattern.compile(majorPart + "+jar");

		FIVE9_RESOURCE_FILE_FILTER = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return FIVE9_RESOURCE_FILE_PATTERN.matcher(name).matches();
			}

		};

		FIVE9_RESOURCE_FILE_COMPARATOR = new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				String[] split1 = o1.getName().split(VERSION_DELIMITER, 2);
				String[] split2 = o2.getName().split(VERSION_DELIMITER, 2);
				// Base names compare case-sensitively as strings, and versions decide only on a
				// tie: app__V1.10.jar sorts after app__V1.9.jar because [1, 10] > [1, 9].
				int result = split1[0].compareTo(split2[0]);
				return result == 0 ? getVersionValue(split1[1]).compareTo(getVersionValue(split2[1])) : result;
			}
		};

	}

	public static String getMajorResourceFileNamePart(String resourceFileName) {
		Matcher matcher = FIVE9_RESOURCE_FILE_MAJOR_PART_PATTERN.matcher(resourceFileName);
		// lookingAt anchors only at the start, and the greedy .+ ends the match at the last "__V"
		// and its first digit run, so "app__V1.2.3.jar" gives "app__V1.".
		if (matcher.lookingAt()) {
			return matcher.group();
		}
		throw new IllegalArgumentException(resourceFileName + " is not a valid Five9 resource filename.");
	}

	public static VersionDescription getResourceVersionValue(String resourceFileName) {
		// The name must contain "__V". Without it, split yields one element and split[1] throws.
		String[] split = resourceFileName.split(VERSION_DELIMITER, 2);
		return getVersionValue(split[1]);
	}

	private static VersionDescription getVersionValue(String strVersion) {
		List<Integer> list = new ArrayList<Integer>();

		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(strVersion);

		// Every digit run becomes a part, so "1.2.3.jar" gives [1, 2, 3].
		while (m.find()) {
			list.add(Integer.valueOf(m.group()));
		}

		return new VersionDescription(list.toArray(new Integer[list.size()]));
	}

}
