package com.syratec.ual.downloader;

import com.syratec.ual.Listenable;
import com.syratec.ual.StringConstants;
import com.syratec.ual.UALException;
import com.syratec.ual.UpdateListener;
import com.syratec.ual.cache.Resource;
import com.syratec.ual.launcher.Properties;
import com.syratec.ual.progressdialog.ProgressDialog;
import com.syratec.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Level;

/**
 * DownloadManager is responsible for downloading resources.
 * <p>
 * The synchronization is based on the semantics of atomic primitives.
 * </p>
 * 
 */
public class DownloadManager extends Listenable<DownloadListener> {
	private static final Logger LOG = new Logger(DownloadManager.class);

	public int readTimeout = Integer.getInteger(Properties.PROP_READ_TIMEOUT, 15000);

	private static final CodeSigner SIGNER;

	private final ProgressDialog progressDialog;

	private Thread workThread;

	private final AtomicBoolean isRunning = new AtomicBoolean(false);

	private Collection<Resource> resources = Collections.emptyList();

	static {
		/**
		 * Get the signer to be used for signature validation of all downloaded classes.
		 */
		CodeSigner[] signers = DownloadManager.class.getProtectionDomain().getCodeSource().getCodeSigners();
		if (signers != null && signers.length > 0) {
			SIGNER = signers[0]; // the first signer is used
		} else {
			SIGNER = null; // jar file isn't signed, so the signer is null
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *                    progress dialog
	 */
	public DownloadManager(ProgressDialog dialog) {
		super(DownloadListener.class);
		LOG.entering("<init>");
		this.progressDialog = dialog;
	}

	/**
	 * Starts downloading resources in the separate thread. Calling this method interrupts the current downloading and the new one starts.
	 * 
	 * @param resources
	 *                    to download
	 */
	public synchronized void download(Collection<Resource> resources) {
		// Throws NullPointerException on a null collection before anything is cancelled.
		LOG.entering("download", resources.size());
		cancel();
		if (this.workThread != null) {
			try {
				// Cancelling only stops the loop between resources. The join can therefore wait
				// until the resource in progress is fully downloaded.
				this.workThread.join();
			} catch (InterruptedException e) {
				LOG.error("join is interrupted", e);
				// Restores the interrupt flag. The previous run stays cancelled and no new one
				// starts.
				Thread.currentThread().interrupt();
				return;
			}
		}
		this.resources = resources;
		this.workThread = new Thread(createRunnable(), "DownloadManager");
		// Set before the start, so that a cancel or download coming before run() stops this one.
		this.isRunning.set(true);
		this.workThread.start();
	}

	/**
	 * @return true if the downloading was running and is interrupted now
	 */
	public synchronized boolean cancel() {
		LOG.entering("cancel");
		// Returns true only for the call that switches the flag off, so a second cancel returns
		// false.
		return this.isRunning.compareAndSet(true, false);
	}

	/**
	 * Creates Runnable for {@link Thread#Thread(Runnable, String)}
	 * 
	 * @return Runnable that is ready to run in a new thread
	 */
	private Runnable createRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				LOG.entering("run");
				try {
					int resourceIndex = 0;
					// Each resource owns an equal share of 100 percent. With 4 resources and the
					// second one half done, the dialog shows 25 * (1 + 0.5) = 37.
					double resourcePercentPart = DownloadManager.this.resources.isEmpty() ? 1.0 : 100d / DownloadManager.this.resources.size();
					for (Resource resource : DownloadManager.this.resources) {
						try {
							// The cancel flag is checked only here, before each resource.
							if (!DownloadManager.this.isRunning.get()) {
								return;
							}

							Download download = new Download(resource, readTimeout);
							String text = StringConstants.formatText(StringConstants.TEXT_BEING_DOWNLOADED, resource.getName());
							DownloadManager.this.progressDialog.setText(text, null);
							int index = resourceIndex;
							final int contentLength = download.getContentLength();
							File file = download.execute(new UpdateListener<Integer>() {
								@Override
								public void onUpdate(Integer e) {
									int percent = (int) (resourcePercentPart * (index + (double) e / contentLength));
									LOG.entering(Level.TRACE, "onUpdate", e, percent);
									DownloadManager.this.progressDialog.progress(percent);
								}
							});

							// The downloaded temp file is removed when the JVM exits, even after
							// it has been handed to listeners.
							file.deleteOnExit();
							verifySignature(file);
							DownloadManager.this.progressDialog.done(resource.getName());
							// Counted only after verification, so the progress base moves only for
							// verified files.
							resourceIndex++;
							proxy().onResourceDownloaded(resource, file);
						} catch (IOException e) {
							LOG.info("Thread interrupted", e);
							DownloadManager.this.progressDialog.fail(StringConstants.formatText(StringConstants.TEXT_DOWNLOADING_FAILED, resource.getName()));
							return;
						} catch (ResourceUnavailableException e) {
							LOG.info("Resource unavailable", e);
							DownloadManager.this.progressDialog.fail(StringConstants.formatText(StringConstants.TEXT_DOWNLOADING_FAILED, resource.getName()));
							return;
						} catch (UALException e) {
							LOG.error("Signature verification failed", e);
							DownloadManager.this.progressDialog.fail(StringConstants.formatText(StringConstants.TEXT_DOWNLOADING_FAILED, resource.getName()));
							proxy().onDownloadFailed(resource, e);
							return;
						}
					}

					// onDownloadCompleted is skipped if cancel happened during the last resource.
					if (DownloadManager.this.isRunning.get()) {
						DownloadManager.this.progressDialog.finish();
						proxy().onDownloadCompleted();
					}
				} finally {
					// Clears the flag when the thread ends, including on failure, so a later
					// cancel returns false.
					DownloadManager.this.isRunning.compareAndSet(true, false);
				}
			}
		};
	}

	/**
	 * Verifies all of the entries in a JAR file. The jar file validation is performed in its entirety in order to verify
	 * that each signed entry is signed with the same key as this class and that every class file is signed.
	 * 
	 * @param f
	 *                    file to be verified
	 * @throws UALException
	 *                     if verification fails
	 */
	private static void verifySignature(File f) throws UALException {
		// check that the jar file is signed with the same key as this class
		LOG.entering("verifySignature", f);
		// If this class comes from an unsigned jar, downloaded jars are not checked at all.
		if (SIGNER == null) {
			return;
		}
		
		byte[] buf = new byte[1024];
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(f, true);
			Enumeration<JarEntry> en = jarFile.entries();

			while (en.hasMoreElements()) {
				JarEntry entry = en.nextElement();
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(jarFile.getInputStream(entry));
					// JarFile reports an entry's signers only after the entry has been read to its
					// end.
					while (in.read(buf) != -1) {
						// read the whole entry
					}
				} finally {
					if (in != null) {
						in.close();
					}
				}

				CodeSigner[] signs = entry.getCodeSigners();
				// Signed entries must carry this class's signer. Unsigned entries fail only if
				// they are class files.
				if (signs != null) {
					if (!Arrays.asList(signs).contains(SIGNER)) {
						LOG.entering("verifySignature", "Signatures are different: " + entry);
						LOG.entering("verifySignature", "Original:\n" + SIGNER);
						LOG.entering("verifySignature", "Recieved:\n" + Arrays.toString(signs));
						throw new UALException("Unknown signature: " + entry);
					}
				} else if (entry.getName().endsWith(".class")) {
					LOG.entering("verifySignature", "The class is not signed: " + entry);
					throw new UALException("The class is not signed: " + entry);
				}
			}
		} catch (IOException e) {
			LOG.error("Failed to verify the signature", e);
			throw new UALException("Failed to verify the signature", e);
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
