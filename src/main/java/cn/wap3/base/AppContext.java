/*
 * Holds the application context rather than the caller's own, hands out system services from it,
 * and carries the DbProvider that the start installs.
 */
package cn.wap3.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.wap3.base.db.DbProvider;

/**
 * The host application's context as the SDK uses it, with the database it works on.
 */
public class AppContext {

	private final Context applicationContext;

	private DbProvider dbProvider;

	public AppContext(Context context) {
		this.applicationContext = context.getApplicationContext();
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public PackageManager getGlobalPackageManager() {
		return applicationContext.getPackageManager();
	}

	public void initDb(DbProvider dbProvider) {
		this.dbProvider = dbProvider;
	}

	/**
	 * Null until initDb has run.
	 */
	public DbProvider getDbProvider() {
		return dbProvider;
	}
}
