/*
 * Process-wide singleton: init wraps the host's context and sets up the notification database on
 * it, and later code reaches both through getAppContext. It also keeps the install listener and a
 * helper for optional Handlers.
 */
package cn.belvovan.ps;

import android.content.Context;
import android.os.Handler;

import cn.wap3.base.AppContext;
import cn.belvovan.callbacks.OnInstallReceive;
import cn.belvovan.db.NotificationDbProvider;

/**
 * The SDK's entry: the host app starts it once with init(Context); every part then reaches the
 * app's context and the database through getAppContext().
 */
public class AdService {

	public static final String tag = "belvovan";

	private static AdService instance;

	private AppContext appContext;

	OnInstallReceive onInstallReceive;

	/**
	 * Lazily creates the one instance; synchronized so two threads cannot each create their own.
	 */
	public static synchronized AdService getInstance() {
		if (instance == null) {
			instance = new AdService();
		}
		return instance;
	}

	/**
	 * Only the first call has effect; later calls, even with another context, keep the first
	 * AppContext and database. Before any call, getAppContext returns null.
	 */
	public synchronized void init(Context context) {
		if (appContext == null) {
			appContext = new AppContext(context);
			NotificationDbProvider.initDbProvider(appContext);
		}
	}

	public AppContext getAppContext() {
		return appContext;
	}

	/** Told when an app that an ad downloaded has been installed. */
	public void setOnInstallReceive(OnInstallReceive onInstallReceive) {
		this.onInstallReceive = onInstallReceive;
	}

	/**
	 * A null handler makes this a no-op, so callers may pass none.
	 */
	public static void sendMsg(Handler handler, int what, Object obj) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
