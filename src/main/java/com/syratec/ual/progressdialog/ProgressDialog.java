/*
 * Drives a splash window that reports launcher progress and passes user actions back to a
 * ProgressDialogListener. Installer callbacks and launcher status calls all go through update.
 * Update passes six nullable values to SplashScreen.updateSplashScreen, where null leaves that
 * part of the display unchanged. Window-opened and Try Again events are handed to a single worker
 * thread, so listener code runs off the Swing event thread, one call at a time, in arrival order.
 * Window closing calls exit directly on the event thread. show waits until the window is
 * displayed, whereas hide and close only queue their work and return at once.
 */
package com.syratec.ual.progressdialog;

import com.syratec.ual.StringConstants;
import com.syratec.ual.extension.InstallableCallback;
import com.syratec.ual.installer.ExtensionInstallerListener;
import com.syratec.ual.launcher.Properties;
import com.syratec.util.Logger;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Implements extension installer listener
 */
public class ProgressDialog implements ExtensionInstallerListener, InstallableCallback {
    
    private static final Logger LOG = new Logger(ProgressDialog.class);
    public static final int MAX_PROGRESS_VALUE = 100;
    private static final String RESOURCES = "/resources/ual/";
    private static final String DEFAULT_SPLASH = "ualsplash.png";
    /**
     * A single thread means opened and tryAgain callbacks never overlap; a tryAgain clicked while
     * opened is still running waits in the queue behind it.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LauncherPooler");
        }
    });

    /**
     * Created once in the constructor; every later display change goes through it.
     */
    private final SplashScreen frame;

    public ProgressDialog(final ProgressDialogListener listener, final String copyright, final String version) {
        LOG.entering("<init>", listener, copyright, version);


        // Button clicks arrive on the event thread, so tryAgain is handed to the pool to keep
        // listener work from blocking painting and input.
        final ActionListener tryAgainActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.tryAgain();
                    }
                });
            }
        };
        // The splash image is resolved before the window is built, because its size decides the
        // window position computed below.
        frame = new SplashScreen(getSplash(), tryAgainActionListener, MAX_PROGRESS_VALUE, copyright, version);

        // windowOpened fires on first display, from show. windowClosed follows dispose, from close
        // or from the Cancel button, and calls exit on the event thread itself rather than on the
        // pool.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent we) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.opened();
                    }
                });
            }

            @Override
            public void windowClosed(WindowEvent we) {
                listener.exit();
            }
        });
        
        // Centers by the image size: a 1920x1080 screen and a 400x300 image give x = 760, y = 390.
        final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        final int x = (dim.width - frame.getLabelWidth()) / 2;
        final int y = (dim.height - frame.getLabelHeight()) / 2;
       
        frame.setLocation(x, y);
    }
        
    /**
     * Picks the image in this order: the splash property, then company/app.png built from two
     * other properties, then the default. With company "c", app "a" and no splash property, the
     * lookup is /resources/ual/c/a.png. Any exception during the lookup also falls back to the
     * default.
     */
    private ImageIcon getSplash(){
        URL resource;
        
        try{
            String splash = System.getProperty(Properties.PROP_SPLASH);
            
            if (splash == null){
                final String company = System.getProperty(Properties.PROP_COMPANY);
                final String app = System.getProperty(Properties.PROP_APP_TYPE);
                
                if (company != null && app != null){
                    splash = company + "/" + app + ".png";
                }else{
                    splash = DEFAULT_SPLASH;
                }
            }
            
            // getResource returns null for a missing file rather than throwing; that falls back
            // to the default image as well.
            resource = getClass().getResource(RESOURCES + splash);
            if (resource == null) {
                resource = getClass().getResource(RESOURCES + DEFAULT_SPLASH);
            }
        
        }catch(Exception e){
            LOG.error("Error in receiving app image: ", e);
            resource = getClass().getResource(RESOURCES + DEFAULT_SPLASH);
        }
        return new ImageIcon(resource);
    }

    /**
     * Leaves the display unchanged when an install completes.
     */
    @Override
    public void onInstallCompleted() {
    }

    @Override
    public void onInstallFailed(String cause) {
        LOG.entering("onInstallFailed", cause);
        // Shows the message with progress reset to 0 and the Try Again button visible.
        fail(StringConstants.MSG_ERROR_INSTALL_EXTENSION + ": " + cause);
    }

    @Override
    public void onStatusChanged(String status) {
        LOG.entering("onStatusChanged", status);
        // Changes only the status text; the null cancelText keeps the current Cancel caption.
        setText(status, null);
    }

    public void init() {
        LOG.entering("init");
        // Sets the reading-config text, hides Try Again and starts the indeterminate animation.
        update(StringConstants.TEXT_READING_CONFIG, null, false, null, true, null);
    }

    /**
     * Runs inline when already on the event thread, since invokeAndWait throws if called from that
     * thread. Otherwise it blocks the caller until the window is packed and shown. Interrupts and
     * errors thrown by the runnable are only logged.
     */
    public void show() {
        LOG.entering("show");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                frame.pack();
                frame.setVisible(true);
                if(frame.getGlassPane() != null) {
                    // The glass pane holds the progress bar and buttons, so it must be visible for
                    // them to appear over the image.
                    frame.getGlassPane().setVisible(true);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (Exception e) {
                LOG.error("", e);
            }
        }
    }

    /**
     * Queued, not waited for; the window keeps its components and can be shown again.
     */
    public void hide() {
        LOG.entering("hide");
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.setVisible(false);
            }
        });
    }

    /**
     * Disposing triggers windowClosed, which in turn calls listener.exit.
     */
    public void close() {
        LOG.entering("close");
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.dispose();
            }
        });
    }

    public void fatalError(String error) {
        LOG.entering("fatalError", error);
        // Final error state: progress 0, Try Again hidden, Cancel relabelled Close and shown,
        // animation stopped.
        update("Error: " + error, 0, false, "Close", false, true);
    }

    public void fail(String error) {
        LOG.entering("fail", error);
        // Unlike fatalError, this offers Try Again and leaves the Cancel button as it is.
        update(error, 0, true, null, null, null);
    }

    public void finish() {
        LOG.entering("finish");
        // Fills the bar to its maximum of 100; the non-null value also stops indeterminate mode.
        update(StringConstants.TEXT_RESOURCES_DOWNLOADED, frame.getMaxValue(), null, null, null, null);
    }

    public void done(String name) {
        LOG.entering("done", name);
        update(StringConstants.formatText(StringConstants.TEXT_BEING_SAVED, name), null, null, null, null, null);
    }

    public void progress(Integer value) {
        // The value is on the 0..100 scale, and any non-null value switches the bar out of
        // indeterminate mode.
        update(null, value, null, null, null, null);
    }

    public void setText(String text, String cancelText) {
        LOG.entering("setText", text, cancelText);
        update(text, null, null, cancelText, null, null);
    }
    
    public void startUI(){
        LOG.entering("startUI");
        // Restarts the indeterminate animation while the application starts.
        update(StringConstants.TEXT_START_APPLICATION, null, null, null, true, null);
    }
    
    /**
     * Any argument may be null, meaning leave that part unchanged; the change is applied later on
     * the event thread.
     */
    private void update(String text, Integer progress, Boolean tryAgain, String cancel, Boolean showWait, Boolean showCancel){
        frame.updateSplashScreen(text, progress, tryAgain, cancel, showWait, showCancel);
    }
}
