/*
 * Extends the superclass file comparison with a content check. Two files count as equal only when
 * the inherited check passes and MD5 digests of both files can be computed and match. A single
 * MessageDigest, created once when the class loads, is shared by all callers. For that reason,
 * digest computation is serialized.
 */
package com.syratec.ual.cache;

import com.syratec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeepFileComparator extends SimpleFileComparator {

    private static final Logger LOG = new Logger(DeepFileComparator.class);
    private static final String NAME = "MD5";
    /**
     * Null when MD5 is unavailable on the platform; equals then returns false for every pair that
     * passes the inherited check.
     */
    private static final MessageDigest ALG;
    private static final int SIZE = 1024;

    static {
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance(NAME);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Couldn't find the MD5 algorithm", e);
            instance = null;
        }
        ALG = instance;
    }

    @Override
    public boolean equals(File newFile, File oldFile) {
        LOG.entering("equals", newFile, oldFile);
        if (!super.equals(newFile, oldFile)) {
            return false;
        }
        boolean result = (ALG != null && checkMD5Sum(newFile, oldFile));
        LOG.exiting("equals", result);
        return result;
    }

    private static boolean checkMD5Sum(File newFile, File oldFile) {
        byte[] newDigest = computeMD5Sum(newFile);
        byte[] oldDigest = computeMD5Sum(oldFile);
        return newDigest != null && oldDigest != null && MessageDigest.isEqual(newDigest, oldDigest);
    }

    /**
     * Synchronized on the class because reset, update and digest on the shared ALG must not
     * interleave between threads. The file is read in 1024-byte chunks, and any read error returns
     * null, which checkMD5Sum treats as not equal.
     */
    private static synchronized byte[] computeMD5Sum(File file) {
        FileInputStream in = null;
        byte[] b = new byte[SIZE];
        ALG.reset();
        try {
            in = new FileInputStream(file);
            int size = 0;
            while ((size = in.read(b)) != -1) {
                ALG.update(b, 0, size);
            }
        } catch (IOException e) {
            LOG.error("IOException in computeMD5Sum", e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOG.error("Stream closed with exception", e);
            }
        }
        return ALG.digest();
    }
}
