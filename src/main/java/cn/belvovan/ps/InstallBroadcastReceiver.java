/*
 * Reacts to package installs for apps downloaded through DownloadManager. When an added package is
 * in pkgMaps, it calls the optional callback, launches the app if it has a launch intent and
 * reports install and launch statistics. It then cancels the suggestion's notification, deletes
 * its database row and finally drops the package from pkgMaps. Other installs are only logged.
 */
package cn.belvovan.ps;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.wap3.base.AppContext;
import cn.wap3.base.util.LogUtils;
import cn.wap3.base.util.StringUtils;
import cn.belvovan.callbacks.OnInstallReceive;
import cn.belvovan.db.NotificationDbProvider;
import cn.belvovan.model.StatInfo;
import cn.belvovan.model.Suggest;

/**
 * 安装广播处理类，监听应用是否安装完成
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {

	private OnInstallReceive onInstallReceive;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The data string has the form "package:<name>", so the 8-character prefix is cut off,
			// e.g. "package:com.example.app" becomes "com.example.app".
			String packageName = intent.getDataString().substring(8);
			LogUtils.d(AdService.tag, packageName + " installed");
			if(StringUtils.isNotBlank(packageName) && DownloadManager.pkgMaps.containsKey(packageName)) {
				if (onInstallReceive != null) {
					onInstallReceive.onReceive(context, intent);
				}
				PackageManager packagemanager = context.getPackageManager();
				Intent sintent = packagemanager.getLaunchIntentForPackage(packageName);
				if (sintent != null) {
					context.startActivity(sintent);
				}
				LogUtils.i(AdService.tag, "luanch app " + packageName);
				// The receiver unregisters itself after the first matching install, since one is
				// registered per downloaded package.
				context.unregisterReceiver(this);
				AppContext appContext = AdService.getInstance().getAppContext();
				Suggest suggest = DownloadManager.pkgMaps.get(packageName);
				SuggestManager suggestMan = SuggestManager.getManager();
				int from = suggest.getFrom();
				int adId = suggest.getId();
				int pushId = suggest.getNotificationId();
				NotificationManager notificationManager = appContext.getNotificationManager();
				StatInfo insStatInfo = new StatInfo(4, from, adId);
				suggestMan.commitStatisticsInfo(insStatInfo,null,appContext);
				// The launch statistic is sent only when a launch intent existed and the app was
				// started.
				if (sintent != null) {
					StatInfo launchStatInfo = new StatInfo(5, from, adId);
					suggestMan.commitStatisticsInfo(launchStatInfo,null,appContext);
				}
				LogUtils.e(AdService.tag, "pushID  " + pushId);
				// 0 means no push notification id is recorded, so nothing is cancelled.
				if(pushId != 0) {
					notificationManager.cancel(pushId);
				}
				// A failed database delete is only logged and does not stop the pkgMaps cleanup
				// that follows.
				try {
					NotificationDbProvider dbPro = (NotificationDbProvider) appContext.getDbProvider();
					dbPro.deleteByAdId(adId);
				} catch (Exception e) {
					LogUtils.d(AdService.tag, e.toString());
				}
				DownloadManager.pkgMaps.remove(packageName);
			} else {
				LogUtils.d(AdService.tag, packageName + " not in " + DownloadManager.pkgMaps);
			}
		}
	}

	public void setOnInstallReceive(OnInstallReceive onInstallReceive) {
		this.onInstallReceive = onInstallReceive;
	}
}
