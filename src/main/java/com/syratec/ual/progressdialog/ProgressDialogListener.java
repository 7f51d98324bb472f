/*
 * Callbacks the progress dialog makes when its window opens, retries or closes.
 */
package com.syratec.ual.progressdialog;

public interface ProgressDialogListener {

    void opened();

    void tryAgain();

    void exit();
}
