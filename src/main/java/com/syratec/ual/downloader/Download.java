package com.syratec.ual.downloader;

import com.syratec.ual.UpdateListener;
import com.syratec.ual.cache.Resource;
import com.syratec.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.log4j.Level;

/**
 * Downloads a {@link Resource}.
 */
public class Download implements Runnable {

	private static final Logger LOG = new Logger(Download.class);
	private static final String PREFIX = "ual";
	private static final int SIZE = 1024;
	/**
	 * A negative value that can never be a byte count or the end-of-stream -1. It tells the main
	 * thread that the worker's read failed.
	 */
	private static final int READING_INTERRUPTED_CODE = -1024;

	private InputStream inputStream;
	private FileOutputStream outputStream;
	private final int size;
	private Thread workerThread;
	private File file;
	private int downloadedDataSize;
	byte[] buf;

	/**
	 * @param resource that should be downloaded
	 * @param readTimeout in millis that URLConnection should use to read the
	 * resource
	 * @throws ResourceUnavailableException if the resource is not available
	 */
	public Download(Resource resource, int readTimeout) throws ResourceUnavailableException {
		LOG.entering("<init>", resource);

		if (copyFromOldStorage(resource)) {
			// The copy from old storage stands in for the download. No connection is opened,
			// inputStream stays null, and execute returns the file at once.
			this.size = (int) this.file.length();
		} else {
			try {
				URLConnection connection = resource.getURL().openConnection();
				connection.setReadTimeout(readTimeout);
				this.inputStream = connection.getInputStream();
				this.size = connection.getContentLength();
				// An unknown length (-1) is rejected here because downloadResource checks the
				// received total against this size.
				if (this.size == -1) {
					close(this.inputStream);
					throw new ResourceUnavailableException(resource);
				}
			} catch (IOException e) {
				throw new ResourceUnavailableException(resource, e);
			}
		}
	}

	/**
	 * @return length of the content that was determined via the connection
	 */
	public int getContentLength() {
		return this.size;
	}

	/**
	 * Downloads the resource.
	 * @param listener that receives update notifications
	 * @return downloaded file
	 * @throws IOException if any I/O error occurs
	 */
	public File execute(UpdateListener<Integer> listener) throws IOException {
		LOG.getImpl().trace("execute");
		// Set only when copyFromOldStorage succeeded, so no worker thread is started.
		if (this.file != null && this.file.exists()) {
			return this.file;
		}

		try {
			openOutputStream();
			startWorkerThread();
			downloadResource(listener);

		} catch (IOException e) {
			deleteFile();
			throw e;

		} finally {
			stopWorkerThread();
			closeOutputStream();
		}

		return this.file;
	}

	/**
	 * Reads data from web.
	 */
	@Override
	public void run() {
		LOG.getImpl().trace("run");

		// Hand-off with the main thread: signal, then wait. The next read into buf happens only
		// after the main thread has written the previous chunk.
		while (true) {
			synchronized (this) {
				notifyAll();
				try {
					wait();
				} catch (InterruptedException e) {
					LOG.info("Worker thread is interrupted");
					break;
				}
			}

			try {
				this.downloadedDataSize = this.inputStream.read(this.buf);
				if (this.downloadedDataSize != -1) {
					// A successful read goes back to the hand-off so the main thread can take the
					// chunk.
					continue;
				} else {
					LOG.getImpl().trace("Data was read");
				}
			} catch (IOException e) {
				LOG.info("Reading is interrupted", e);
				this.downloadedDataSize = READING_INTERRUPTED_CODE;
				// The error code is handed over at the next hand-off instead of ending the loop.
				// The main thread then throws and interrupts this thread.
				continue;
			}
			break;
		}

		// Wakes the main thread once more so it sees the final -1 from the last read.
		synchronized (this) {
			notifyAll();
		}
		close(this.inputStream);
	}

	private void downloadResource(UpdateListener<Integer> listener) throws IOException {
		int length = 0;
		int totalLength = 0;

		while (true) {
			length = readDataFromURLConnection();
			// End of stream is accepted only if the byte total equals the Content-Length taken in
			// the constructor.
			if (length == -1) {
				if (totalLength != this.size) {
					throw new IOException("Downloaded file has wrong length");
				} else {
					break;
				}
			} else if (length == READING_INTERRUPTED_CODE) {
				throw new IOException();
			}

			writeDataToFile(length);
			totalLength += length;
			listener.onUpdate(totalLength);
		}
	}

	private int readDataFromURLConnection() throws IOException {
		int dataSize;

		synchronized (this) {
			/*
			 * Signal to the worker thread that required data has been read and written.
			 */
			notifyAll();
			try {
				/*
				 * Wait until the worker thread signals about reading.
				 */
				wait();
			} catch (InterruptedException e) {
				LOG.info("Downloading is interrupted");
				throw new IOException();
			}

			/*
			 * At this point, downloadedDataSize contains the data size which has been read by the worker thread.
			 * After all, set downloadedDataSize to zero to prevent second reading of the same data.
			 */
			dataSize = this.downloadedDataSize;
			this.downloadedDataSize = 0;
		}

		return dataSize;
	}

	private void openOutputStream() throws IOException {
		this.buf = new byte[SIZE];
		this.file = File.createTempFile(PREFIX, null);
		this.outputStream = new FileOutputStream(this.file);
	}

	private boolean copyFromOldStorage(Resource resource) {
		try {
			if (resource.getOldLocation() == null) {
				return false;
			}

			File oldFile = new File(resource.getOldLocation());
			if (oldFile.exists()) {
				this.file = File.createTempFile(PREFIX, null);
				copy(oldFile, this.file);
				// The old copy is used only if its length matches the source. Otherwise the temp
				// file is removed and the resource is downloaded.
				if (this.file.exists() && this.file.length() == oldFile.length()) {
					return true;
				}
			}

			deleteFile();
			return false;
		} catch (Exception e) {
			/*
			 * If we can't get it from old store, let's download it from the Internet.
			 */
			deleteFile();
			return false;
		}
	}

	private void copy(File from, File to) throws Exception {
		FileOutputStream out = null;
		FileInputStream in = null;
		try {
			out = new FileOutputStream(to);
			in = new FileInputStream(from);
			int length = -1;
			byte[] buf = new byte[SIZE];
			while ((length = in.read(buf)) != -1) {
				out.write(buf, 0, length);
			}
		} finally {
			close(out);
			close(in);
		}
	}

	/**
	 * Starts the worker thread that reads the resource and waits until it signals about start.
	 * @throws IOException if waiting is interrupted
	 */
	private void startWorkerThread() throws IOException {
		LOG.getImpl().trace("startWorkerThread");
		this.workerThread = new Thread(this, "DownloadWorker");
		synchronized (this) {
			this.workerThread.start();
			try {
				/*
				 * Wait until the worker thread sends a signal about start.
				 */
				wait();
				LOG.getImpl().trace("Worker thread was started");
			} catch (InterruptedException e) {
				LOG.info("Start is interrupted", e);
				throw new IOException();
			}
		}
	}

	private void writeDataToFile(int length) throws IOException {
		LOG.entering(Level.TRACE, "writeDataToFile", length);
		this.outputStream.write(this.buf, 0, length);
	}

	private void closeOutputStream() {
		LOG.getImpl().trace("closeOutputStream");
		close(this.outputStream);
	}

	private void stopWorkerThread() {
		LOG.getImpl().trace("stopWorkerThread");
		if (this.workerThread != null) {
			// The interrupt breaks the worker out of its wait. The worker then closes inputStream
			// itself.
			this.workerThread.interrupt();
		} else {
			// No worker was started to read the stream and close it at its end.
			close(this.inputStream);
		}
	}

	private void deleteFile() {
		LOG.entering("deleteFile");
		close(this.outputStream);
		if (this.file != null) {
			this.file.delete();
			this.file = null;
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				LOG.warn("IOError on close", e);
			}
		}
	}
}
