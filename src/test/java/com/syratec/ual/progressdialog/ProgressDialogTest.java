/*
 * Drives a real progress window on screen. A ProgressDialog is opened with a listener whose opened
 * callback releases a latch and whose tryAgain reruns the resource manager's update. The test then
 * finds the progress bar and buttons in the splash screen's glass pane and polls the bar text. One
 * test checks that the window still opens when the splash properties name nothing that exists. The
 * other makes a download fail, serves the file, clicks Try Again and waits for success.
 */
package com.syratec.ual.progressdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.ual.TestUtils;
import com.syratec.ual.cache.ResourceManager;
import com.syratec.ual.cache.ResourceManagerAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgressDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Counted down once by the listener's opened callback; tests wait on it to know the window is
     * up.
     */
    private final CountDownLatch opened = new CountDownLatch(1);
    /**
     * Only assigned after open(), so tryAgain would fail if it were clicked before the manager is
     * built.
     */
    private ResourceManager resourceManager;
    private ProgressDialog dialog;

    @After
    public void tearDown() {
        System.clearProperty("five9.ual.company");
        System.clearProperty("five9.ual.app");
        if (dialog != null) {
            dialog.close();
        }
    }

    /** Opens the window with a listener wired as LaunchManager wires it. */
    private void open() {
        dialog = new ProgressDialog(new ProgressDialogListener() {
            public void opened() {
                opened.countDown();
            }

            public void tryAgain() {
                resourceManager.update();
            }

            public void exit() {}
        }, "copyright", "1.4111.0");
        dialog.show();
    }

    /**
     * Searches only direct children. A non-null text casts the match to JButton, so text matching
     * works only for buttons.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
        }
        throw new AssertionError(type + " not found");
    }

    /**
     * Uses the first splash window that is still displayable, so a closed window from an earlier
     * test is skipped.
     */
    private static Container glassPane() {
        for (Window window : Window.getWindows()) {
            if (window instanceof SplashScreen && window.isDisplayable()) {
                return (Container) ((SplashScreen) window).getGlassPane();
            }
        }
        throw new AssertionError("no progress window");
    }

    private static void waitForText(String text) throws Exception {
        JProgressBar bar = find(glassPane(), JProgressBar.class, null);
        // Polls up to 200 times at 50 ms, about ten seconds. The empty invokeAndWait lets pending
        // event-thread updates to the bar run before its text is read again.
        for (int i = 0; i < 200 && !text.equals(bar.getString()); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {});
        }
        assertEquals(text, bar.getString());
    }

    @Test
    public void opensWithTheDefaultSplashWhenTheNamedOneIsMissing() throws Exception {
        System.setProperty("five9.ual.company", "nocompany");
        System.setProperty("five9.ual.app", "noapp");
        open();
        assertTrue(opened.await(10, TimeUnit.SECONDS));

        dialog.done("lib");
        waitForText("lib is being saved");
    }

    @Test
    public void tryAgainDownloadsTheResourceOnceItIsServed() throws Exception {
        // Clearing the cache ensures the jar is not already present, so the first update must
        // download it.
        TestUtils.clearCache();
        File served = tmp.newFolder();
        open();
        // The served folder is still empty, so this first update's download fails.
        resourceManager = new ResourceManager(TestUtils.document("<config><root version=\"1.4111.0\" path=\"" + served.toURI()
                + "\"/><resource name=\"ual\" type=\"ual\" path=\"ual__V9.0.jar\" main-class=\"Main\"/></config>"), dialog);
        CountDownLatch success = new CountDownLatch(1);
        resourceManager.addListener(new ResourceManagerAdapter() {
            public void onSuccessUpdate() {
                success.countDown();
            }
        });
        resourceManager.update();
        waitForText("Downloading of ual failed.");
        JButton tryAgain = find(glassPane(), JButton.class, "Try Again");
        assertTrue(tryAgain.isVisible());

        // Publishes the jar only now, with a single one-byte Main.class entry, so the retry can
        // succeed.
        TestUtils.jar(new File(served, "ual__V9.0.jar"), null, Collections.singletonMap("Main.class", new byte[1]));
        // Clicks on the event thread, as a user click would.
        SwingUtilities.invokeAndWait(tryAgain::doClick);

        assertTrue(success.await(20, TimeUnit.SECONDS));
        assertTrue(new File(ResourceManager.ROOTDIR, "ual__V9.0.jar").isFile());
        waitForText("All resouces have been downloaded");
    }
}
