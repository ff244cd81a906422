/*
 * Runs suggested-app downloads and keeps their status-bar notifications up to date. startTask
 * registers a job with its Suggest in downloadSuggestTasks, then starts an
 * AsyncRemoteFileDownloader and a FileDownloadMonitorThread that reports to a MyHandler. Progress
 * messages redraw the notification through modifiDownloadNotify, which tries several guesses at
 * the inflated layout's structure. They also save the position in SharedPreferences, so stopTasks
 * and startTasks can cancel the jobs and later resume them from that point. On completion the
 * handler opens the package installer and records the APK's package name in pkgMaps for
 * InstallBroadcastReceiver.
 */
package cn.belvovan.ps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.wap3.base.AppContext;
import cn.wap3.base.net.AsyncRemoteFileDownloader;
import cn.wap3.base.net.FileDownloadJob;
import cn.wap3.base.net.FileDownloadMonitorThread;
import cn.wap3.base.util.LogUtils;
import cn.wap3.base.util.StringUtils;
import cn.belvovan.db.DownloadDAO;
import cn.belvovan.model.StatInfo;
import cn.belvovan.model.Suggest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DownloadManager {
	
	/**
	 * Next notification id handed out by startTask, starting at 100 and incremented once per
	 * started task.
	 */
	private static int notificationId = 100;
	/**
	 * Type codes returned by getType; VIEW is the catch-all for any view not matched by a more
	 * specific code.
	 */
	public static int VIEW = 1;
	public static int TEXTVIEW = 2;
	public static int IMAGEVIEW = 3;
	public static int PROGRESSBAR = 4;
	public static int VIEWGROUP = 5;
	public static final String DOWNLOADING = "正在下载...";
	public static final String DOWNLOAD_FINISH = "下载完成";
	/**
	 * Name of the SharedPreferences file that holds each job's saved position, keyed by the ad id
	 * written as a decimal string.
	 */
	public static final String DOWNLOAD_POS = "download_pos";
	
	/**
	 * Scratch list filled by analyLinearLayout and read by creatDownloadCust; it is static and
	 * shared, so its content only holds right after creatDownloadCust clears it and walks a
	 * layout.
	 */
	static List<View> viewList = new LinkedList<View>();
	
	/**
	 * Every active job mapped to the Suggest it downloads. startTask adds entries and MyHandler
	 * removes them on completion. resumeTask and MyHandler look the Suggest up here, so a job must
	 * be registered before its monitor thread reports, or suggest.getFrom() throws.
	 */
	public static HashMap<FileDownloadJob, Suggest> downloadSuggestTasks = new HashMap<FileDownloadJob, Suggest>();
	/**
	 * Package names of finished downloads mapped to their Suggest; filled when a download
	 * completes and consumed by InstallBroadcastReceiver when that package is installed.
	 */
	public static HashMap<String, Suggest> pkgMaps = new HashMap<String, Suggest>();
	
	/**
	 * 暂停所有下载
	 */
	public static void stopTasks() {
		Set<FileDownloadJob> taskSet = downloadSuggestTasks.keySet();
		LogUtils.e(AdService.tag, "pause download tasks    " + taskSet.size());
		Iterator<FileDownloadJob> it = taskSet.iterator();
		while(it.hasNext()) {
			FileDownloadJob fileDownloadJob = it.next();
			if(fileDownloadJob != null) {
				LogUtils.e(AdService.tag, "pause download tasks    " + fileDownloadJob.getFileTitle());
				// The job is cancelled and given status 3 but left in downloadSuggestTasks, so
				// startTasks can find it and resume it later.
				fileDownloadJob.cancel();
				fileDownloadJob.setStatus(3);
			}
		}
	}
	
	/**
	 * 重新开始下载
	 */
	public static void startTasks() {
		AppContext appContext = AdService.getInstance().getAppContext();
		NotificationManager notificationManager = appContext.getNotificationManager();
		// Clears notification ids 100 to 109, the first ten ids startTask assigns, before each
		// remaining job posts again under its own id.
		for(int i = 100; i < 110; i ++) {
			notificationManager.cancel(i);
		}
		Set<FileDownloadJob> taskSet = downloadSuggestTasks.keySet();
		LogUtils.e(AdService.tag, "resume download tasks    " + taskSet.size());
		Iterator<FileDownloadJob> it = taskSet.iterator();
		while(it.hasNext()) {
			FileDownloadJob fileDownloadJob = it.next();
			if(fileDownloadJob != null) {
				LogUtils.e(AdService.tag, "resume download tasks    " + fileDownloadJob.getFileTitle());
				resumeTask(appContext, fileDownloadJob);
			}
		}
	}
	
	/**
	 * 恢复任务
	 */
	public static void resumeTask(AppContext appContext, FileDownloadJob fileDownloadJob) {
		NotificationManager notificationManager = appContext.getNotificationManager();
		// Each resume starts a fresh downloader and a fresh MyHandler for the job, and the job's
		// flags are reset so it reads as running again.
		AsyncRemoteFileDownloader asyncRemoteFileDownloader = new AsyncRemoteFileDownloader(fileDownloadJob, appContext);
		asyncRemoteFileDownloader.execute();
		fileDownloadJob.setStatus(2);
		fileDownloadJob.setCanceled(false);
		fileDownloadJob.setFinishedInProcess(false);
		// A notification is built only if the job has none, using the Suggest registered for the
		// job.
		if(fileDownloadJob.getNotification() == null) {
			fileDownloadJob.setNotification(initNotification(downloadSuggestTasks.get(fileDownloadJob)));
		}
		// The restart point is the position last saved by savePosition for this ad id, or 0 if
		// none was saved.
		fileDownloadJob.setCurPos(readPosition(fileDownloadJob.getAdId()));
		fileDownloadJob.setDownloadedSize(fileDownloadJob.getCurPos());
		// Percent for the first notification is downloaded*100/total in long arithmetic, so large
		// byte counts don't overflow int; e.g. 2,500,000 of 10,000,000 gives 25. When that yields
		// 0 and an end position is known, curPos/endPos is used instead, e.g. curPos 300 with
		// endPos 1200 gives 25.
		int percent = fileDownloadJob.getTotalSize() > 0 ? (int) (fileDownloadJob.getDownloadedSize()*100L / fileDownloadJob.getTotalSize()) : 0;
		if(percent == 0 && fileDownloadJob.getEndPos() > 0) {
			percent = (int) (fileDownloadJob.getCurPos()*100L / fileDownloadJob.getEndPos());
		}
		fileDownloadJob.initFile();
		MyHandler handler = new MyHandler(fileDownloadJob);
		new FileDownloadMonitorThread(handler, fileDownloadJob).start();
		modifiDownloadNotify(appContext.getApplicationContext(), fileDownloadJob.getNotification(), DOWNLOADING, fileDownloadJob.getFileTitle(), percent+"%");
		notificationManager.notify(fileDownloadJob.getNotificationId(), fileDownloadJob.getNotification());
		Suggest suggest = downloadSuggestTasks.get(fileDownloadJob);
		int from = suggest.getFrom();
		int adId = suggest.getId();
		SuggestManager suggestman = SuggestManager.getManager();
		StatInfo statInfo = new StatInfo(9, from, adId);
		suggestman.commitStatisticsInfo(statInfo,null,appContext);
	}
	
	/**
	 * Registers and starts a new download. The job goes into downloadSuggestTasks before its
	 * monitor thread starts, so MyHandler can find its Suggest. Its notification id is taken from
	 * notificationId and used for the first notify, and only then does the counter advance. Any
	 * exception is printed and swallowed, so the caller gets no failure signal; a failure after
	 * the put leaves the job registered.
	 */
	public static void startTask(FileDownloadJob fileDownloadJob, Suggest suggest) {
		try {
			AppContext appContext = AdService.getInstance().getAppContext();
			downloadSuggestTasks.put(fileDownloadJob, suggest);
			fileDownloadJob.setAdId(suggest.getId());
			MyHandler handler = new MyHandler(fileDownloadJob);
			NotificationManager notificationManager = appContext.getNotificationManager();
			new FileDownloadMonitorThread(handler, fileDownloadJob).start();
			AsyncRemoteFileDownloader asyncRemoteFileDownloader = new AsyncRemoteFileDownloader(fileDownloadJob, appContext);
			asyncRemoteFileDownloader.execute();
			fileDownloadJob.setNotificationId(notificationId);
			fileDownloadJob.initFile();
			// Uses the notification already attached to the job, so one must be set before this
			// call; the first redraw shows 0%.
			modifiDownloadNotify(appContext.getApplicationContext(), fileDownloadJob.getNotification(), DOWNLOADING, suggest.getTitle(), "0%");
			notificationManager.notify(notificationId, fileDownloadJob.getNotification());
			notificationId ++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the ongoing download notification. FLAG_NO_CLEAR stops the user from clearing it, and
	 * its click target is an empty Intent. The download_notification layout is then filled with
	 * the DOWNLOADING title, the app name and 0% through modifiDownloadNotify.
	 */
	public static Notification initNotification(Suggest suggest){
		AppContext appContext = AdService.getInstance().getAppContext();
		Context context = appContext.getApplicationContext();
		String appName = suggest.getTitle();
		Notification notification = new Notification(android.R.drawable.stat_sys_download,
				appName + "已经开始下载，请稍后...",
				System.currentTimeMillis());
		Intent urlIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, urlIntent, 0);
		notification.contentIntent = pendingIntent;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.contentView = new RemoteViews(context.getPackageName(), cn.belvovan.R.layout.download_notification);
		notification.icon = android.R.drawable.stat_sys_download;
		modifiDownloadNotify(context, notification, DOWNLOADING, appName, "0%");
		return notification;
	}
	
	/**
	 * First layout guess: the inflated root must hold a ViewGroup with an ImageView and a
	 * TextView, then a ViewGroup whose first child is a TextView. The inflated copy only supplies
	 * child ids, and the updates are recorded on the notification's RemoteViews. Any cast or null
	 * failure sends modifiDownloadNotify on to the next guess.
	 */
	public static void creatDownloadNotifyV2_3(Context context, Notification notification, String title, String appName, String percent) {
		RemoteViews remoteViews = notification.contentView;
		ViewGroup mView = (ViewGroup) remoteViews.apply(context, null);
		mView.setId(remoteViews.getLayoutId());
		ViewGroup l = (ViewGroup) mView.getChildAt(0);
		ViewGroup r = (ViewGroup) mView.getChildAt(1);
		ImageView iv = (ImageView) l.getChildAt(0);
		TextView tv = (TextView) l.getChildAt(1);
		TextView tv2 = (TextView) r.getChildAt(0);

		remoteViews.setImageViewResource(iv.getId(), android.R.drawable.stat_sys_download);
		remoteViews.setTextViewText(tv.getId(), title);
		StringBuffer sb = new StringBuffer();
		// The second line reads percent, four spaces, then app name, e.g. "25%    Foo"; the other
		// layout guesses build the same text.
		sb.append(percent).append("    ").append(appName);
		remoteViews.setTextViewText(tv2.getId(), sb.toString());
	}

	/**
	 * Second guess: the root's children are an ImageView and a ViewGroup. That ViewGroup's
	 * children 0 and 2 are ViewGroups, each starting with a TextView, which take the title and the
	 * progress text respectively.
	 */
	public static void creatDownloadNotify4_0(Context context, Notification notification, String title, String appName, String percent) {
		RemoteViews remoteViews = notification.contentView;
		ViewGroup mView = (ViewGroup) remoteViews.apply(context, null);
		ImageView iv = (ImageView) mView.getChildAt(0);
		ViewGroup r = (ViewGroup) mView.getChildAt(1);
		ViewGroup r1 = (ViewGroup) r.getChildAt(0);
		ViewGroup r2 = (ViewGroup) r.getChildAt(2);
		TextView tv = (TextView) r1.getChildAt(0);
		TextView tv2 = (TextView) r2.getChildAt(0);
		remoteViews.setImageViewResource(iv.getId(), android.R.drawable.stat_sys_download);
		remoteViews.setTextViewText(tv.getId(), title);
		StringBuffer sb = new StringBuffer();
		sb.append(percent).append("    ").append(appName);
		remoteViews.setTextViewText(tv2.getId(), sb.toString());
	}

	/**
	 * 修改小米 notification
	 */
	public static void creatDownloadNotifyXIAOMI(Context context, Notification notification, String title, String appName, String percent) {
		// Third guess: the root's children are a ViewGroup holding an ImageView and the title
		// TextView, followed directly by the progress TextView.
		RemoteViews remoteViews = notification.contentView;
		ViewGroup mView = (ViewGroup) remoteViews.apply(context, null);
		mView.setId(remoteViews.getLayoutId());
		ViewGroup g = (ViewGroup) mView.getChildAt(0);
		TextView percentTv = (TextView) mView.getChildAt(1);
		ImageView iv = (ImageView) g.getChildAt(0);
		TextView titleTv = (TextView) g.getChildAt(1);
		remoteViews.setImageViewResource(iv.getId(), android.R.drawable.stat_sys_download);
		remoteViews.setTextViewText(titleTv.getId(), title);
		StringBuffer sb = new StringBuffer();
		sb.append(percent).append("    ").append(appName);
		remoteViews.setTextViewText(percentTv.getId(), sb.toString());
	}

	/**
	 * Last resort; it only inflates the layout and collects its children, and makes no change to
	 * the RemoteViews.
	 */
	public static void creatDownloadDefault(Context context, Notification notification, String title, String appName, String percent) {
		RemoteViews remoteViews = notification.contentView;
		ViewGroup mView = (ViewGroup) remoteViews.apply(context, null);
		View[] views = new View[mView.getChildCount()];
		for (int i = 0; i < mView.getChildCount(); i++) {
			views[i] = mView.getChildAt(i);
		}
	}
	
	/**
	 * 获取view类型
	 */
	public static int getType(View view) {
		// Order matters: TextView is tested first, and only LinearLayout and RelativeLayout count
		// as VIEWGROUP. Any other container, such as a FrameLayout, comes back as VIEW and is
		// treated as a leaf by analyLinearLayout; null gives -1.
		return (view == null) ? -1 : (view instanceof TextView) ? TEXTVIEW : (view instanceof ImageView) ? IMAGEVIEW : (view instanceof LinearLayout) ? VIEWGROUP : (view instanceof RelativeLayout) ? VIEWGROUP : (view instanceof ProgressBar) ? PROGRESSBAR : VIEW;
	}

	/**
	 * 修改通知栏的样式
	 */
	public static void modifiDownloadNotify(Context context, Notification notification, String title, String appName, String percent) {
		// Tries each layout guess in turn and stops at the first that runs without throwing. Only
		// the notification's RemoteViews change, so callers must still call notify() for the new
		// text to show.
		try {
			creatDownloadNotifyV2_3(context, notification, title, appName, percent);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			creatDownloadNotify4_0(context, notification, title, appName, percent);
			return;
		} catch (Exception e) {
		}
		try {
			creatDownloadNotifyXIAOMI(context, notification, title, appName, percent);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			creatDownloadCust(context, notification, title, appName, percent);
			return;
		} catch (Exception e) {
			LogUtils.i(AdService.tag, "Notification layout style exception");
			e.printStackTrace();
		}

		creatDownloadDefault(context, notification, title, appName, percent);
	}
	
	
	/**
	 * Generic guess: flattens the inflated layout into viewList and writes to the leaves by
	 * position. Index 1 gets the title, and the progress text goes to index 2 when there are fewer
	 * than four leaves, otherwise to index 3. E.g. [ImageView, TextView, TextView] puts progress
	 * at 2; with a fourth TextView, index 2 is left alone and index 3 gets it.
	 */
	public static void creatDownloadCust(Context context, Notification notification, String title, String appName, String percent) {
		RemoteViews remoteViews = notification.contentView;
		ViewGroup mView = (ViewGroup) remoteViews.apply(context, null);
		// The list is shared and static, so it must be cleared before each walk or leaves from an
		// earlier call would shift the indexes.
		viewList.clear();
		analyLinearLayout(mView);
		for (int i = 0; i < viewList.size(); i++) {
			View v = viewList.get(i);
			if (getType(v) == TEXTVIEW) {
				if (i == 1) {
					remoteViews.setTextViewText(v.getId(), title);
				}
				if (i == 2 && viewList.size() < 4) {
					StringBuffer sb = new StringBuffer();
					sb.append(percent).append("    ").append(appName);
					remoteViews.setTextViewText(v.getId(), sb.toString());
				}

				if (i == 3) {
					StringBuffer sb = new StringBuffer();
					sb.append(percent).append("    ").append(appName);
					remoteViews.setTextViewText(v.getId(), sb.toString());
				}
			}
		}
	}
	
	/**
	 * 遍历所有布局
	 */
	public static void analyLinearLayout(View view) {
		// Depth-first walk that appends leaves to viewList in child order and recurses into the
		// containers that getType calls VIEWGROUP; the argument must itself be a ViewGroup or the
		// cast throws.
		ViewGroup v = (ViewGroup) view;
		int number = v.getChildCount();
		for (int i = 0; i < number; i++) {
			if (getType(v.getChildAt(i)) == VIEWGROUP) {
				analyLinearLayout(v.getChildAt(i));
			} else {
				viewList.add(v.getChildAt(i));
			}
		}
	}
	
	/**
	 * Receives the monitor thread's messages for one job. saveDb belongs to the instance, so each
	 * new handler, including the one resumeTask creates, inserts the job into DownloadDAO once.
	 */
	public static class MyHandler extends Handler {
		private FileDownloadJob fileDownloadJob;
		boolean saveDb = false;
		public MyHandler(FileDownloadJob fileDownloadJob) {
			super();
			this.fileDownloadJob = fileDownloadJob;
		}

		@Override
		public void handleMessage(Message msg) {
			Notification notification = fileDownloadJob.getNotification();
			AdService adService = AdService.getInstance();
			AppContext appContext = adService.getAppContext();
			Context context = appContext.getApplicationContext();
			NotificationManager notificationManager = appContext.getNotificationManager();
			String appName = fileDownloadJob.getFileTitle();
			// Looked up on every message, so the job must still be in downloadSuggestTasks; case 3
			// removes it only at its very end.
			Suggest  suggest = downloadSuggestTasks.get(fileDownloadJob);
			int from = suggest.getFrom();
			int adId = suggest.getId();
			switch (msg.what) {
			// Progress: once the bundle's downloadedPercent passes 1, the job is inserted into
			// DownloadDAO a single time. Every message redraws the notification and saves curPos
			// so a later resume can continue from there.
			case 1:
				Bundle data = msg.getData();
				int per = data.getInt("downloadedPercent");
				if(per > 1 && !saveDb) {
					saveDb = true;
					DownloadDAO.insert(fileDownloadJob);
				}
				String percent = (per / 100) + "%";
				modifiDownloadNotify(context, notification, DOWNLOADING, appName, percent);
				notificationManager.notify(fileDownloadJob.getNotificationId(), notification);
				savePosition(adId, fileDownloadJob.getCurPos());
				break;
			// Completion: the saved row and the saved position are deleted, the notification is
			// shown as finished and then cancelled, and the installer is opened on the downloaded
			// file.
			case 3:
				SuggestManager suggestman = SuggestManager.getManager();
				StatInfo statInfo = new StatInfo(8, from, adId);
				suggestman.commitStatisticsInfo(statInfo,null,appContext);
				DownloadDAO.deleteByAdId(adId);
				deleteByAdId(adId);
				modifiDownloadNotify(context, notification, DOWNLOAD_FINISH, appName, "100%");
				notificationManager.notify(fileDownloadJob.getNotificationId(), notification);
				notificationManager.cancel(fileDownloadJob.getNotificationId());
				String packageName = "";
				PackageManager pm;
				if (adService.getAppContext() != null) {
					pm = adService.getAppContext().getGlobalPackageManager();
				} else {
					pm = context.getPackageManager();
				}
				// The package name is read from the APK at path plus file name; an unreadable
				// archive leaves it blank, and then no install receiver is set up.
				PackageInfo pi = pm.getPackageArchiveInfo(fileDownloadJob.getPath()+fileDownloadJob.getFileName(), PackageManager.GET_ACTIVITIES);
				if(pi != null) {
					packageName = pi.applicationInfo.packageName;
				}
				// A receiver for ACTION_PACKAGE_ADDED with the package scheme is registered once
				// per package name not already pending. The Suggest must be copied into pkgMaps
				// here, before the job is removed from downloadSuggestTasks below.
				if (StringUtils.isNotBlank(packageName) && !pkgMaps.containsKey(packageName)) {
					pkgMaps.put(packageName, downloadSuggestTasks.get(fileDownloadJob));
					InstallBroadcastReceiver receiver = new InstallBroadcastReceiver();
					receiver.setOnInstallReceive(adService.onInstallReceive);
					IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
					filter.addDataScheme("package");
					context.registerReceiver(receiver, filter);
				}

				Uri uri = Uri.fromFile(fileDownloadJob.getFile());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// non-Activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				downloadSuggestTasks.remove(fileDownloadJob);
				break;
			}
		}
	}
	
	public static void savePosition(int adId, int curPos) {
		AppContext appContext = AdService.getInstance().getAppContext();
		SharedPreferences sp = appContext.getApplicationContext().getSharedPreferences(DOWNLOAD_POS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// E.g. ad 42 at position 5120 is stored as key "42" with value 5120; commit writes
		// synchronously, once per progress message.
		editor.putInt(adId+"", curPos);
		editor.commit();
	}
	
	public static int readPosition(int adId) {
		AppContext appContext = AdService.getInstance().getAppContext();
		SharedPreferences sp = appContext.getApplicationContext().getSharedPreferences(DOWNLOAD_POS, Context.MODE_PRIVATE);
		// Returns 0 when nothing was saved for this ad, so a resume then starts from the
		// beginning.
		int curPos = sp.getInt(adId+"", 0);
		return curPos;
	}
	
	public static void deleteByAdId(int adId) {
		AppContext appContext = AdService.getInstance().getAppContext();
		SharedPreferences sp = appContext.getApplicationContext().getSharedPreferences(DOWNLOAD_POS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Drops the saved position after completion, so readPosition returns 0 for this ad
		// afterwards.
		editor.remove(adId+"");
		editor.commit();
	}
}
