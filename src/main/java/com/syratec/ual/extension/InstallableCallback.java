package com.syratec.ual.extension;

/**
 * Interface to be implemented by UAL itself. UAL callback to be called by UAL extension to report its status
 *
 */
public interface InstallableCallback {

    /**
     * Called by UAL extension each time the installation status is changed.
     * The status object may be used to notify the user if there is a problem.
     *
     * @param status the status description
     */
    void onStatusChanged(String status);
}
