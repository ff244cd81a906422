/*
 * Polls the given HttpGetJob every 100 ms until it reports finished, then sends message 1 with no
 * data to the handler; interrupts are ignored, so waiting continues.
 */
package cn.belvovan.ps;

import android.os.Handler;

import cn.wap3.base.net.HttpGetJob;

class GetSuggestThread extends Thread {

	private Handler handler;

	private HttpGetJob loggerJob;

	public GetSuggestThread(Handler handler, HttpGetJob loggerJob) {
		this.handler = handler;
		this.loggerJob = loggerJob;
	}

	@Override
	public void run() {
		while (true) {
			if (loggerJob.isFinished()) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		AdService.sendMsg(handler, 1, null);
	}
}
