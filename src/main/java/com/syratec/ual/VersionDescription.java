/*
 * An immutable numeric version, such as 1.10.2 held as [1, 10, 2], compared part by part as
 * numbers and not as text.
 */
package com.syratec.ual;

import java.util.Arrays;

class VersionDescription implements Comparable<VersionDescription> {

	private final int[] versionParts;

	VersionDescription(Integer... version) {
		versionParts = new int[version.length];
		for (int i = 0; i < version.length; i++) {
			versionParts[i] = version[i].intValue();
		}
	}

	VersionDescription(String version) {
		// Accepts only dot-separated digit runs such as "1.10.2". Inputs like "1..2", "1.", ".1"
		// and "v1" throw, and a run too large for int makes Integer.valueOf throw
		// NumberFormatException.
		if (!version.matches("(\\d+\\.)*\\d+")) {
			throw new IllegalArgumentException(version + " is not a valid Five9 resource file version.");
		}

		String[] list = version.split("\\.");

		versionParts = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			versionParts[i] = Integer.valueOf(list[i]).intValue();
		}
	}

	public int[] getVersionParts() {
		// Returns a copy so callers cannot change this instance's parts.
		int[] copy = new int[versionParts.length];
		for (int i = 0; i < versionParts.length; i++) {
			copy[i] = versionParts[i];
		}
		return copy;

	}

	@Override
	public int compareTo(VersionDescription o) {

		if (this.equals(o)) {
			return 0;
		}

		// Shared positions decide first: 1.10 against 1.9 gives 10 - 9 > 0. If one version is a
		// prefix of the other, the shorter sorts first, so 1.2 comes before 1.2.0.
		for (int i = 0; i < Math.min(versionParts.length, o.versionParts.length); i++) {
			int result = versionParts[i] - o.versionParts[i];
			if (result != 0) {
				return result;
			}
		}

		return versionParts.length - o.versionParts.length;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VersionDescription other = (VersionDescription) obj;
		if (!Arrays.equals(versionParts, other.versionParts))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(versionParts);
		return result;
	}

}
