/*
 * One shared manager builds statistics URLs from the server property and fires each as a
 * background GET.
 */
package cn.belvovan.ps;

import android.os.Handler;

import cn.wap3.base.AppContext;
import cn.wap3.base.net.HttpGetJob;
import cn.belvovan.model.StatInfo;

/**
 * Talks to the ad server, whose address is the system property belvovan.server.
 */
public class SuggestManager {

	public static final String SERVER = "belvovan.server";

	private static final SuggestManager manager = new SuggestManager();

	public static SuggestManager getManager() {
		return manager;
	}

	/**
	 * Sends a statistic to the server in the background; a given handler gets what=1 once the
	 * request has finished.
	 */
	public void commitStatisticsInfo(StatInfo statInfo, Handler handler, AppContext appContext) {
		// The property is read on every call, so changing it redirects later requests; when it is
		// unset, a built-in local default is used. Example: type 6, from 2, ad 13 gives the path
		// /stat?type=6&from=2&adId=13.
		String url = System.getProperty(SERVER, "http://localhost:8089") + "/stat?type=" + statInfo.getType()
				+ "&from=" + statInfo.getFrom() + "&adId=" + statInfo.getAdId();
		HttpGetJob job = new HttpGetJob(url);
		new Thread(job).start();
		if (handler != null) {
			// This thread is handed the same job that the request thread runs.
			new GetSuggestThread(handler, job).start();
		}
	}
}
