package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

/**
 * Holds the file transfer in progress; its INVITE going unanswered fails it.
 */
final class FileTransferManager {
    private Object currentTransfer;

    final Object getCurrentTransfer() {
        return this.currentTransfer;
    }

    final void onTransferFailed(Object transfer) {
        Log.e("FileTransferManager", "File transfer failed: " + transfer);
    }

    final void reset() {
        this.currentTransfer = null;
    }
}
