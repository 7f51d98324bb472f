/*
 * Checks that FileLock counts nested lock calls, that each release lowers the count, and that only
 * the last release frees the file so another channel can lock it.
 */
package com.syratec.ual.cache;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLockTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nestedLocksReleaseWithTheLastRelease() throws Exception {
        File file = tmp.newFile();
        FileLock lock = new FileLock(file);
        lock.lock();
        lock.lock();
        assertEquals(2, lock.getCounter());
        lock.release();
        assertEquals(1, lock.getCounter());
        lock.release();
        assertEquals(0, lock.getCounter());
        // In the same JVM, tryLock throws OverlappingFileLockException while an overlapping lock
        // is still held, so getting a lock here shows FileLock let go of its own.
        try (FileChannel other = new RandomAccessFile(file, "rw").getChannel()) {
            other.tryLock().release();
        }
        // An extra release at zero leaves the count at zero, and a lock afterwards starts again
        // from one.
        lock.release();
        assertEquals(0, lock.getCounter());
        lock.lock();
        assertEquals(1, lock.getCounter());
    }
}
