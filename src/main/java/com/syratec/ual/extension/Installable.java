package com.syratec.ual.extension;

/**
 * Interface to be implemented by UAL extension files.
 *
 */
public interface Installable {
    
    /**
     * Called by UAL to initiate the installation procedure.
     *
     * @param callback callback for notifying UAL about the installation status
     * @throws Exception if the installation fails
     */
    void install(InstallableCallback callback) throws Exception;
    
    /**
     * Called by UAL to initiate the uninstall procedure.
     */
    void uninstall();
}
