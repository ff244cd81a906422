/*
 * Runs real downloads against a local HTTP server started for each test on a free port, with the
 * statistics property pointed at it. Progress is observed through notifications, the task table
 * and the statistic queries the server records.
 */
package cn.belvovan.ps;

import static cn.belvovan.TestSdk.ad;
import static cn.belvovan.TestSdk.await;
import static cn.belvovan.TestSdk.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.belvovan.R;
import cn.belvovan.TestSdk;
import cn.belvovan.db.NotificationDbProvider;
import cn.belvovan.model.StatInfo;
import cn.belvovan.model.Suggest;
import cn.wap3.base.AppContext;
import cn.wap3.base.net.FileDownloadJob;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.AdServerStub;

/**
 * The download through the stub, its pause and resume, the install that follows it,
 * and the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	/**
	 * The file the server hands out; every finished download must match it byte for byte.
	 */
	static final File SERVED = new File("target/served/demo.apk");

	AdServerStub stub;
	AppContext appContext;
	Application app;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; setting the property here sends every statistic
		// of this test to this server.
		stub = new AdServerStub(SERVED.getParentFile(), 0);
		System.setProperty(SuggestManager.SERVER, stub.address());
		appContext = TestSdk.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		stub.stop();
	}

	FileDownloadJob startDownload(Suggest suggest) {
		FileDownloadJob job = new FileDownloadJob();
		job.setFileUrl(stub.address() + "/demo.apk");
		// The path ends with a slash because FileDownloadJob joins path and name directly.
		job.setPath(app.getFilesDir() + "/apk/");
		job.setFileName("demo.apk");
		job.setFileTitle(suggest.getTitle());
		job.setNotification(DownloadManager.initNotification(suggest));
		DownloadManager.startTask(job, suggest);
		return job;
	}

	/**
	 * The task map drops the job only once the download has finished, so only then is the file
	 * compared.
	 */
	void awaitEnd(FileDownloadJob job) throws Exception {
		await(() -> !DownloadManager.downloadSuggestTasks.containsKey(job));
		assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(job.getFile().toPath()));
	}

	void awaitStat(String query) throws Exception {
		await(() -> stub.stats.contains(query));
	}

	String notificationText(int id, int view) {
		Notification notification = shadowOf(appContext.getNotificationManager()).getNotification(id);
		if (notification == null) {
			return null;
		}
		// Inflates the notification's RemoteViews to read a TextView's text as the user would see
		// it.
		View root = notification.contentView.apply(app, null);
		return ((TextView) root.findViewById(view)).getText().toString();
	}

	@Test
	public void downloadsTheApkAndOpensTheInstaller() throws Exception {
		FileDownloadJob job = startDownload(ad(11, "Demo"));
		int id = job.getNotificationId();
		assertEquals(DownloadManager.DOWNLOADING, notificationText(id, R.id.notify_title));
		boolean[] seen = new boolean[2];
		await(() -> {
			String text = notificationText(id, R.id.notify_progress);
			// Progress text is a number from 1 to 99, a percent sign, four spaces and the title;
			// each flag only needs to hold once while the download runs.
			seen[0] |= text != null && text.matches("[1-9]\\d?%    Demo");
			seen[1] |= count("select * from TABLE_DOWNLOAD where AD_ID=11") == 1;
			return !DownloadManager.downloadSuggestTasks.containsKey(job);
		});
		assertEquals(Arrays.asList(true, true), Arrays.asList(seen[0], seen[1]));
		awaitEnd(job);
		// A completed download reports statistic type 8 for the ad.
		awaitStat("type=8&from=2&adId=11");
		assertEquals(0, count("select * from TABLE_DOWNLOAD"));
		assertEquals(0, DownloadManager.readPosition(11));
		assertNull(shadowOf(appContext.getNotificationManager()).getNotification(id));
		// The downloaded app's package is kept in pkgMaps to match a later install.
		assertTrue(DownloadManager.pkgMaps.containsKey("cn.belvovan.demo"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(job.getFile()), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void pausesAndResumesFromTheSavedPosition() throws Exception {
		FileDownloadJob job = startDownload(ad(12, "Demo"));
		// Waits until a position has been saved, so that the pause lands mid-file.
		await(() -> DownloadManager.readPosition(12) > 0);
		DownloadManager.stopTasks();
		assertEquals(3, job.getStatus());
		Thread.sleep(300);
		// The first sleep lets an in-flight buffer finish; the position sampled then must not move
		// during the next 500 ms, which shows that the transfer really stopped.
		int pos = job.getCurPos();
		Thread.sleep(500);
		await(() -> true);
		int saved = DownloadManager.readPosition(12);
		assertEquals(pos, job.getCurPos());
		// The saved position may lag the live one but never pass it, and the file must still be
		// incomplete, which the server's paced chunks make likely.
		assertTrue(saved > 0 && saved <= pos && pos < SERVED.length());
		DownloadManager.startTasks();
		awaitEnd(job);
		// The resumed transfer began at the saved offset, so the server answered its Range with
		// 206.
		assertEquals(saved, job.getStartPos());
		awaitStat("type=9&from=2&adId=12");
	}

	@Test
	public void tellsTheHandlerOnceTheStatisticIsSent() throws Exception {
		List<Integer> whats = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
		// The handler runs on the main looper, so await idles it until the message arrives;
		// exactly one message, what=1, must come.
		SuggestManager.getManager().commitStatisticsInfo(new StatInfo(6, 2, 13), handler, appContext);
		await(() -> !whats.isEmpty());
		assertEquals(Arrays.asList(1), whats);
		assertTrue(stub.stats.contains("type=6&from=2&adId=13"));
	}

	@Test
	public void followsTheInstallOfTheDownloadedAppOnly() throws Exception {
		List<Intent> told = new ArrayList<Intent>();
		AdService.getInstance().setOnInstallReceive((context, intent) -> told.add(intent));
		Suggest suggest = ad(14, "Demo");
		NotificationDbProvider ads = (NotificationDbProvider) appContext.getDbProvider();
		ads.insert(suggest);
		// Posts a notification under the ad's notification id, so the test can see the install
		// clear it.
		appContext.getNotificationManager().notify(suggest.getNotificationId(), new Notification());
		awaitEnd(startDownload(suggest));
		// Discards the installer intent, so that the next check sees only what the install itself
		// starts.
		shadowOf(app).getNextStartedActivity();
		String pkg = "cn.belvovan.demo";
		PackageInfo installed = new PackageInfo();
		installed.packageName = pkg;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// Registers the package with a launcher activity, so that the SDK can find an intent to
		// open it.
		packages.installPackage(installed);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);

		// An install of another package must be ignored: no callback, no launch, and the receiver
		// and the pending entry stay.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
		await(() -> true);
		assertEquals(0, told.size());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(DownloadManager.pkgMaps.containsKey(pkg));
		assertEquals(1, installReceivers());

		// The matching install must do all the work in full, ending with the receiver
		// unregistered.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		await(() -> !told.isEmpty());
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		awaitStat("type=4&from=2&adId=14");
		awaitStat("type=5&from=2&adId=14");
		assertNull(shadowOf(appContext.getNotificationManager()).getNotification(suggest.getNotificationId()));
		assertEquals(false, ads.exist(14));
		assertEquals(false, DownloadManager.pkgMaps.containsKey(pkg));
		assertEquals(0, installReceivers());
	}

	/**
	 * Counts the registered InstallBroadcastReceiver instances, to see whether the SDK still
	 * listens for installs.
	 */
	int installReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			n += wrapper.broadcastReceiver instanceof InstallBroadcastReceiver ? 1 : 0;
		}
		return n;
	}
}
