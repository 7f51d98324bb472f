package com.syratec.ual.cache;

/**
 * No-op listener, so subclasses override only the callbacks they need.
 */
public class ResourceManagerAdapter implements ResourceManagerListener {

    public void onStartUpdate(int totalFiles) {
    }

    public void onSuccessUpdate() {
    }

    public void onFailedUpdate(String message) {
    }
}
