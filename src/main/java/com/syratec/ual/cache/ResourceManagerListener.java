package com.syratec.ual.cache;

/**
 * Update callbacks: the file count at start, then success or a failure message.
 */
public interface ResourceManagerListener {

    public void onStartUpdate(int totalFiles);

    public void onSuccessUpdate();

    public void onFailedUpdate(String message);
}
