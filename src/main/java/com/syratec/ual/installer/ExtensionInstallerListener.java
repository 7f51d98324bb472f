package com.syratec.ual.installer;

/**
 * Each installation run delivers exactly one of these two calls.
 */
public interface ExtensionInstallerListener {

    /**
     * Extensions successfully installed.
     */
    void onInstallCompleted();

    /**
     * Extensions installation failed.
     * @param cause the failure description
     */
    void onInstallFailed(String cause);

}
