/*
 * Base for background jobs that download a ZIP over HTTP into a temporary folder and then extract
 * it. Cancellation, a free-space flag and the last download percentage are kept in shared fields.
 * The subclass's run calls downloadFile, then descompressFile if that succeeded, then
 * removeTempFiles. Each change in whole percentage is pushed out through the abstract
 * broadcastStatus. isCanceled is volatile because a broadcast receiver sets it on another thread
 * while these loops poll it.
 */
package net.bravara.android.playkids.animals.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class DownloadItemHandler implements Runnable {

		protected Context context;

		/**
		 * isNewApi gates File.getFreeSpace, which exists only from Gingerbread on. noSpaceError is
		 * set to true only when isNewApi holds.
		 */
		protected boolean isNewApi;
		protected boolean noSpaceError;
		/**
		 * Last whole percentage reported, so updateProgress broadcasts only when this value
		 * changes.
		 */
		protected int downloadingPercentage;
		protected volatile boolean isCanceled;

		protected DownloadItemHandler() {
			isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
			noSpaceError = false;
			downloadingPercentage = 0;
			isCanceled = false;
		}

		protected abstract void broadcastStatus(boolean entireUpdate);

		/**
		 * Returns true on success. A non-200 code, or a content length of zero or -1 (unknown),
		 * counts as an error, and the copy loop then writes nothing. The output file has already
		 * been created empty by then. Error status codes usually throw from getInputStream, which
		 * the catch turns into an error.
		 */
		protected boolean downloadFile(String fileUrl, String folder, String zipFileName, String progKey, boolean dontReportProgress) {
			boolean error = false;
			Log.i("TEST", "downloading file: " + fileUrl);
			FileOutputStream f = null;
			InputStream in = null;

			try {
				//conect
				URL url = new URL(fileUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				File tempDirectory = new File(folder);
				tempDirectory.mkdirs();
				File outputFile = new File(tempDirectory, zipFileName);
				f = new FileOutputStream(outputFile);
				in = urlConnection.getInputStream();

				int httpCode = urlConnection.getResponseCode();
				int totalSize = urlConnection.getContentLength();
				// Example: code 200 with length -1, as for a response without Content-Length,
				// still sets error, so such downloads are rejected.
				error = !(httpCode == HttpURLConnection.HTTP_OK && totalSize > 0);

				Log.i("TEST", "httpCode: " + httpCode + " totalSize: " + totalSize + " hasError: " + error);

				// This check does not stop the copy; the subclass only reports it when the
				// download or extraction fails.
				if (isNewApi)
					noSpaceError = outputFile.getFreeSpace() <= totalSize;

				byte[] buffer = new byte[1024];
				int len1 = 0;
				int downloadedSize = 0;

				// The loop ends on cancel, on error or at end of stream. A cancelled download
				// leaves error false and so returns true, which means callers must check
				// isCanceled themselves.
				while (!isCanceled && !error && (len1 = in.read(buffer)) > 0) {
					f.write(buffer, 0, len1);

					downloadedSize += len1;
					if (!dontReportProgress)
						this.updateProgress(progKey, downloadedSize, totalSize);
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} finally {
				try {
					if (f != null)
						f.close();
					if (in != null)
						in.close();
				} catch (IOException ignored) {
				}
			}

			Log.i("TEST", "result error: " + error);
			return !error;
		}

		/**
		 * Extracts every entry of the ZIP at zipFilePath/zipFileName into unzipDestination and
		 * returns false on any exception. From Gingerbread on, an exception also marks
		 * noSpaceError.
		 */
		protected boolean descompressFile(String zipFilePath, String unzipDestination, String zipFileName, String progKey) {
			boolean error = false;

			_dirChecker(unzipDestination, "");
			InputStream is;
			ZipInputStream zis;
			try {
				String filename;
				File zipDirectory = new File(zipFilePath);
				zipDirectory.mkdirs();
				is = new FileInputStream(new File(zipDirectory, zipFileName));
				zis = new ZipInputStream(is);
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;

				// Cancel is checked before each entry and during each entry's copy. A cancelled
				// extraction keeps the files written so far and returns true.
				while (!isCanceled && (ze = zis.getNextEntry()) != null) {
					// zapis do pliku
					filename = ze.getName();
					// An entry whose resolved path leaves the destination, such as '../x', is
					// skipped instead of failing the whole extraction.
					if (!isInsideDestination(unzipDestination, filename)) {
						zis.closeEntry();
						continue;
					}
					if (ze.isDirectory()) {
						// jezeli katalog, to tylko sprawdzenie i ew. tworzenie
						_dirChecker(unzipDestination, "/" + filename);
					} else {
						FileOutputStream fout = new FileOutputStream(unzipDestination + "/" + filename);

						while (!isCanceled && (count = zis.read(buffer)) > 0) {
							fout.write(buffer, 0, count);
						}

						zis.closeEntry();
						fout.close();
					}
				}

				zis.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (isNewApi)
					noSpaceError = true;
				error = true;
			}
			return !error;
		}

		/**
		 * Compares canonical paths, which resolve '..' and symbolic links. The trailing separator
		 * on the base stops a sibling such as '/data/out2/f' from passing as inside '/data/out'.
		 * Example: destination '/data/out' with entry '../etc/x' resolves to '/data/etc/x'. That
		 * path lacks the '/data/out/' prefix, so the entry is rejected.
		 */
		private boolean isInsideDestination(String unzipDestination, String filename) throws IOException {
			String base = new File(unzipDestination + "/").getCanonicalPath();
			String target = new File(unzipDestination + "/" + filename).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}

		/**
		 * dir is empty or starts with '/', so plain string concatenation forms the path. A failed
		 * mkdirs is not reported here; it shows up later when a file in that folder is opened.
		 */
		protected void _dirChecker(String unzipDestination, String dir) {
			File f = new File(unzipDestination + dir);

			if (!f.isDirectory()) {
				f.mkdirs();
			}
		}

		/**
		 * Deletes only the downloaded ZIP. The result of delete is not checked, so a missing file
		 * is not an error.
		 */
		protected void removeTempFiles(String folder, String zipFileName) {
			File temp = new File(folder, zipFileName);
			temp.delete();
		}


		/**
		 * Whole percentage of bytes received. The long cast keeps value*100 from overflowing int
		 * once more than about 21 MB has arrived. Example: 512000 of 1024000 bytes gives 50.
		 * maxValue is positive here, because the download loop runs only while error is false, and
		 * that requires totalSize > 0.
		 */
		private void updateProgress(String key, int value, int maxValue) {
			int percentage = (int) (((long) value * 100) / maxValue);

			if (percentage != downloadingPercentage) {
				downloadingPercentage = percentage;
				this.broadcastStatus(false);
			}
		}

	}
