/*
 * Runs extension installation on a background thread. For each resource-to-path entry it publishes
 * the resource's properties as system properties, loads the resource's main class through a new
 * UALClassLoader over the local file, creates it as an Installable and calls install with the
 * shared callback. Listeners registered through Listenable get onInstallCompleted when every entry
 * installs without interruption, and otherwise onInstallFailed with a short message.
 * startInstallation stores the map and starts the thread; cancel interrupts that thread and waits
 * for it.
 */
package com.syratec.ual.installer;

import com.syratec.ual.Listenable;
import com.syratec.ual.cache.Resource;
import com.syratec.ual.extension.Installable;
import com.syratec.ual.extension.InstallableCallback;
import com.syratec.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Loads and installs all UAL extensions.
 *
 */
public class ExtensionInstaller extends Listenable<ExtensionInstallerListener> implements Runnable {

    private static final Logger LOG = new Logger(ExtensionInstaller.class);
    /**
     * Passed unchanged to every extension's install call, so all of them report status to the same
     * receiver.
     */
    private final InstallableCallback callback;
    private Thread installThread = null;
    /**
     * Written by startInstallation before the thread starts and read only by run.
     */
    private Map<Resource, String> extensions;

    public ExtensionInstaller(InstallableCallback callback) {
        super(ExtensionInstallerListener.class);
        LOG.entering("<init>", callback);
        this.callback = callback;
    }

    /**
     * Starts asynchronous execution
     *
     * @param extensions map of pairs of resource objects and corresponding
     * local storage path names
     */
    public void startInstallation(Map<Resource, String> extensions) {
        // The map must be non-null, since its size is read before anything else.
        LOG.entering("startInstallation", extensions.size());
        // Any earlier run is interrupted and joined before the map field is replaced and a new
        // thread is started.
        if (installThread != null) {
            // canceling previous task
            cancel();
        }
        this.extensions = extensions;
        installThread = new Thread(this, "ExtensionInstallerImpl");
        installThread.start();
    }

    public void cancel() {
        LOG.entering("cancel");
        // run checks the interrupt only after each install returns, so join can block until the
        // current extension finishes unless its install reacts to the interrupt itself.
        if (installThread != null && installThread.isAlive()) {
            installThread.interrupt();
            try {
                installThread.join();
            } catch (InterruptedException e) {
                LOG.debug("installThread Join was interrupted...");
            }
        }
    }

    public void run() {
        LOG.entering("run");
        String errMsg = "";
        try {
            for (Map.Entry<Resource, String> entry : extensions.entrySet()) {
                Resource resource = entry.getKey();
                String extensionPath = entry.getValue();
                String className = resource.getMainClass();
                // Three slashes give a file URL with an empty host, and the stored path is
                // appended as is.
                URL extURL = new URL("file:///" + extensionPath);
                // add resource properties
                for (Map.Entry<String, String> property : resource.getProperties().entrySet()) {
                    // Properties are set JVM-wide before the class is loaded, so the extension can
                    // see them, and they stay set afterwards.
                    System.setProperty(property.getKey(), property.getValue());
                }
                // The parent is this class's loader and the signers come from this class's own
                // code source; UALClassLoader grants all permissions when those signers are null
                // or equal the extension's.
                UALClassLoader loader =
                    new UALClassLoader(new URL[] {extURL}, ExtensionInstaller.class.getClassLoader(),
                                       getClass().getProtectionDomain().getCodeSource().getCodeSigners());
                Class<?> claz = loader.loadClass(className);
                // This needs an accessible no-argument constructor; a class that is not an
                // Installable fails the cast and lands in the generic catch.
                Installable installer = (Installable) claz.newInstance();
                installer.install(callback);
                // Thread.interrupted also clears the flag; breaking here skips the remaining
                // extensions and reports failure.
                if (Thread.interrupted()) {
                    errMsg = "Interrupted ...";
                    break;
                }
            }
            // An empty map skips the loop and also counts as success.
            if (errMsg.isEmpty()) {
                proxy().onInstallCompleted();
                return;
            }
        } catch (MalformedURLException e) {
            errMsg = "Extension's URL is incorrect";
        } catch (ClassNotFoundException e) {
            errMsg = "Couldn't load extension, class not found";
        } catch (InstantiationException e) {
            errMsg = "Couldn't create extension's instance";
        } catch (IllegalAccessException e) {
            errMsg = "Couldn't create extension's instance, access denied";
        } catch (Exception e) {
            errMsg = "Extension installation failed";
        }
        // This is reached only on failure because success returns above, so the exit log records
        // failures only.
        proxy().onInstallFailed(errMsg);
        LOG.exiting("run", "Exit status message: " + errMsg);
    }
}
