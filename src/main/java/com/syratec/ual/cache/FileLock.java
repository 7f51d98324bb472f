/*
 * Counting wrapper around an exclusive lock on a file channel, so one instance can be locked
 * repeatedly and is freed only when releases balance locks. lock blocks until the OS lock is taken
 * if none is held. release resets the count when the lock is already gone.
 */
package com.syratec.ual.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLock {

    private final AtomicInteger counter = new AtomicInteger(0);
    private final FileChannel channel;
    private java.nio.channels.FileLock lock = null;

    public FileLock(File lockFile) throws FileNotFoundException {
        channel = new RandomAccessFile(lockFile, "rw").getChannel();
    }

    public synchronized void lock() throws IOException {
        if (lock == null || !lock.isValid()) {
            lock = channel.lock();
        }
        counter.incrementAndGet();
    }

    public synchronized void release() throws IOException {
        if (lock == null || !lock.isValid()) {
            counter.set(0);
        } else if (counter.decrementAndGet() == 0) {
                lock.release();
        }
    }

    int getCounter() {
        return counter.get();
    }
}
