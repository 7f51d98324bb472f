/*
 * Covers two failure paths of downloading. A Download that cannot create its temporary file must
 * let that IOException through. A DownloadManager.cancel asked before the first worker gets going
 * must stop that batch, so that only the next, empty batch reports completion.
 */
package com.syratec.ual.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.ual.TestUtils;
import com.syratec.ual.cache.Resource;
import com.syratec.ual.progressdialog.ProgressDialog;
import com.syratec.ual.progressdialog.ProgressDialogListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (the build forks one for each test class), whose temp folder is made missing
 * before anything creates a temp file, so the download cannot create its file.
 */
public class DownloadTest {

    @BeforeClass
    public static void missingTempFolder() {
        // The folder is never created; File.createTempFile reads this property once, so it has to
        // be set before the first temporary file of the JVM.
        System.setProperty("java.io.tmpdir", new File("target", "missing-tmp").getAbsolutePath());
    }

    @Test
    public void reportsTheIOErrorWhenTheTempFileCannotBeCreated() throws Exception {
        // The path names this test class's own file under a class path root URL, so the source
        // exists and only the temporary file is missing.
        Resource resource = Resource.element2Resource(TestUtils.document("<resource name=\"self\" type=\"app\""
                + " path=\"com/syratec/ual/downloader/DownloadTest.class\"/>").getDocumentElement(),
                DownloadTest.class.getResource("/").toString());
        Download download = new Download(resource, 1000);
        try {
            // Progress lengths are ignored; only the outcome matters.
            download.execute(length -> {});
            fail("downloaded without a temp folder");
        } catch (IOException e) {
            // the cause, not a failure of the clean-up
        }
    }

    @Test
    public void cancelStopsADownloadThatHasNotStartedRunning() throws Exception {
        ProgressDialog dialog = new ProgressDialog(new ProgressDialogListener() {
            public void opened() {}
            public void tryAgain() {}
            public void exit() {}
        }, "copyright", "version");
        DownloadManager manager = new DownloadManager(dialog);
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        manager.addListener(new DownloadListener() {
            public void onDownloadCompleted() {
                events.add("completed");
            }

            public void onDownloadFailed(Resource resource, Throwable error) {}

            public void onResourceDownloaded(Resource resource, File file) {}
        });

        CountDownLatch gate = new CountDownLatch(1);
        // The list is empty; the override only delays the worker's emptiness check until the gate
        // opens and then answers as a plain list would.
        manager.download(new ArrayList<Resource>() {
            @Override
            public boolean isEmpty() {
                // holds the first worker until the cancel has been asked for
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.isEmpty();
            }
        });
        // The cancel is asked while the worker is still held at the gate, and it must report that
        // it took effect.
        assertTrue(manager.cancel());
        // Releasing the gate lets the held worker go on and see the cancel.
        gate.countDown();
        // A second, empty batch whose completion is the one event the test expects.
        manager.download(Collections.<Resource>emptyList());

        assertEquals("completed", events.poll(10, TimeUnit.SECONDS));
        // No completion from the cancelled batch has arrived by this point.
        assertTrue(events.isEmpty());
        dialog.close();
    }
}
