/*
 * Runs one resumable transfer per job on a fresh thread, asking for a Range from the job's saved
 * position and writing into the file at that offset. Every step first checks that the job is not
 * cancelled and still names this downloader as its worker, so a newer downloader on the same job
 * silently retires this one.
 */
package cn.wap3.base.net;

import android.os.Handler;
import android.os.Looper;

import cn.wap3.base.AppContext;
import cn.wap3.base.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * Downloads a job's file over HTTP on a background thread, from the job's current position,
 * keeping its position and sizes current, until the file is whole or the job is cancelled. A
 * failed transfer cancels the job; its position stays, to resume from.
 */
public class AsyncRemoteFileDownloader {

	private static final String TAG = "AsyncRemoteFileDownloader";

	private final FileDownloadJob job;

	public AsyncRemoteFileDownloader(FileDownloadJob job, AppContext appContext) {
		this.job = job;
		job.worker = this;
	}

	/**
	 * The transfer starts once the caller's current work on the main thread is done, so that it
	 * sees the position and flags that the caller sets after this call.
	 */
	public void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						download();
					}
				}).start();
			}
		});
	}

	private boolean current() {
		return !job.isCanceled() && job.worker == this;
	}

	private void download() {
		if (!current()) {
			return;
		}
		HttpURLConnection conn = null;
		try {
			job.initFile();
			int pos = job.getCurPos();
			conn = (HttpURLConnection) job.getUrl().openConnection();
			// Position 0 sends no Range, asking for the whole file.
			if (pos > 0) {
				conn.setRequestProperty("Range", "bytes=" + pos + "-");
			}
			int code = conn.getResponseCode();
			// A 200 means the server ignored the Range and sends from byte 0, so the write
			// restarts there.
			if (code == HttpURLConnection.HTTP_OK) {
				pos = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + job.getUrl());
			}
			job.setStartPos(pos);
			// The content length counts only the bytes still to come. Example: resuming at 1000
			// with 4000 bytes left gives a total of 5000.
			job.setTotalSize(pos + conn.getContentLength());
			job.setEndPos(job.getTotalSize());
			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(job.getFile(), "rw");
			try {
				// Cuts the file to the start position, dropping bytes past it from an earlier try,
				// or all of them after a 200.
				out.setLength(pos);
				out.seek(pos);
				byte[] buffer = new byte[8192];
				int read;
				// Checked before each read, so a cancel or a newer worker stops the copy after at
				// most one 8 KiB buffer.
				while (current() && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					pos += read;
					job.setCurPos(pos);
					job.setDownloadedSize(pos);
				}
			} finally {
				out.close();
				in.close();
			}
			if (current()) {
				if (pos != job.getTotalSize()) {
					throw new IOException("connection closed at " + pos + " of " + job.getTotalSize());
				}
				job.setFinishedInProcess(true);
			}
		} catch (IOException e) {
			LogUtils.e(TAG, e.toString());
			// A retired downloader leaves the job alone, so its failure cannot cancel a newer
			// transfer.
			if (job.worker == this) {
				job.cancel();
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
