/*
 * Polls the job every half second from its own thread, turning its sizes into a percentage for the
 * handler.
 */
package cn.wap3.base.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Reports a job's progress to a Handler: what=1 with the int "downloadedPercent" in hundredths of
 * a percent while the transfer runs, then what=3 once when the file is whole. It stops without a
 * word when the job is cancelled or a newer monitor takes the job over.
 */
public class FileDownloadMonitorThread extends Thread {

	private static final long INTERVAL = 500;

	private final Handler handler;

	private final FileDownloadJob job;

	public FileDownloadMonitorThread(Handler handler, FileDownloadJob job) {
		this.handler = handler;
		this.job = job;
		job.monitor = this;
	}

	@Override
	public void run() {
		while (!job.isCanceled() && job.monitor == this) {
			// Checked before reporting, so a finished job gets the what=3 message in place of one
			// more progress update.
			if (job.isFinishedInProcess()) {
				handler.sendEmptyMessage(3);
				return;
			}
			int total = job.getTotalSize();
			Bundle data = new Bundle();
			// The long product avoids int overflow. Example: 2500 of 10000 bytes gives 2500, that
			// is 25.00%. A total of 0 reports 0.
			data.putInt("downloadedPercent", total > 0 ? (int) (job.getDownloadedSize() * 10000L / total) : 0);
			Message msg = handler.obtainMessage(1);
			msg.setData(data);
			handler.sendMessage(msg);
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
