package com.syratec.ual.downloader;

import com.syratec.ual.cache.Resource;

import java.io.File;

/**
 * Receiver of download events.
 * All invocations are serialized.
 * No new event can be sent until the current listener execution is finished.
 */
public interface DownloadListener {

	/**
	 * Invoked after {@link #onResourceDownloaded(Resource, File)} and only if downloading every of requested {@code Resource} was successful.
	 * <p>
	 * No other event can be sent while this method is executed.
	 * </p>
	 */
	void onDownloadCompleted();

	/**
	 * Invoked if the signature verification of a downloaded resource fails.
	 * <p>
	 * No other event can be sent while this method is executed.
	 * </p>
	 * @param resource that failed to be downloaded
	 * @param error occurred during downloading
	 */
	void onDownloadFailed(Resource resource, Throwable error);

	/**
	 * Invoked to notify about a successfully downloaded resource.
	 * <p>
	 * No other event can be sent while this method is executed.
	 * </p>
	 * @param resource that has been successfully downloaded
	 * @param file with the downloaded content
	 */
	void onResourceDownloaded(Resource resource, File file);
}
