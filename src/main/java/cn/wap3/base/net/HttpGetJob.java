/*
 * Sends one GET and drains the reply, discarding it; failures are only logged.
 */
package cn.wap3.base.net;

import cn.wap3.base.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET, run by whichever thread runs this job; finished once the request has ended,
 * answered or failed.
 */
public class HttpGetJob implements Runnable {

	private final String url;

	private volatile boolean finished;

	public HttpGetJob(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			// Reading to the end lets the request complete before finished is set.
			while (in.read() != -1) {
			}
			in.close();
		} catch (IOException e) {
			LogUtils.e("HttpGetJob", url + " " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Set in finally, so pollers see the end after a failure too.
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}
}
