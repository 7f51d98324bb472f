/*
 * Checks the resource file comparator, the grouping of names by major version and the file name
 * filter, all on names of the form name__Vversion.jar.
 */
package com.syratec.ual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void ordersByNameThenNumericVersionAndGroupsByMajorPart() {
        List<File> files = Arrays.asList(new File("b__V1.0.jar"), new File("a__V1.10.jar"), new File("a__V2.0.jar"), new File("a__V1.9.jar"));
        files.sort(VersionUtils.FIVE9_RESOURCE_FILE_COMPARATOR);
        // a__V1.9 sorting before a__V1.10 shows that version parts compare as numbers, not as
        // text; the name compares first, so b comes after every a.
        assertEquals(Arrays.asList(new File("a__V1.9.jar"), new File("a__V1.10.jar"), new File("a__V2.0.jar"), new File("b__V1.0.jar")), files);

        // The major part runs up to and including the dot after the first version number, so 1.9
        // and 1.10 share a group and 2.0 is apart.
        assertEquals("a__V1.", VersionUtils.getMajorResourceFileNamePart("a__V1.10.jar"));
        assertEquals("a__V1.", VersionUtils.getMajorResourceFileNamePart("a__V1.9.jar"));
        assertEquals("a__V2.", VersionUtils.getMajorResourceFileNamePart("a__V2.0.jar"));

        // The directory argument is null; only the name is tested, and names without a version
        // marker are refused.
        assertTrue(VersionUtils.FIVE9_RESOURCE_FILE_FILTER.accept(null, "a__V1.0.jar"));
        assertFalse(VersionUtils.FIVE9_RESOURCE_FILE_FILTER.accept(null, "cache.xml"));
        assertFalse(VersionUtils.FIVE9_RESOURCE_FILE_FILTER.accept(null, "a.jar"));
    }
}
