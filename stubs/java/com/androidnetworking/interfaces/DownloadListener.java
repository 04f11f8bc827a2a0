// Stand-in for Fast Android Networking (not served): listener of startDownload.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Told when the file is written, or why it was not. Called on an OkHttp thread.
 */
public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError error);
}
