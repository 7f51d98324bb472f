/*
 * No-op ExtensionInstallerListener, so a caller can override only the event it needs.
 */
package com.syratec.ual.installer;

public class ExtensionInstallerAdapter implements ExtensionInstallerListener {

    public void onInstallCompleted() {}

    public void onInstallFailed(String cause) {}
}
