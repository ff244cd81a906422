/*
 * Each test starts the SDK afresh and works directly on the NotificationDbProvider it installed
 * and on DownloadDAO and DownloadManager's static state, checking results by row counts and
 * looked-up records.
 */
package cn.belvovan.db;

import static cn.belvovan.TestSdk.ad;
import static cn.belvovan.TestSdk.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import cn.belvovan.TestSdk;
import cn.belvovan.model.Suggest;
import cn.belvovan.ps.DownloadManager;
import cn.wap3.base.AppContext;
import cn.wap3.base.net.FileDownloadJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the ad records and the download tasks. */
@RunWith(RobolectricTestRunner.class)
public class DbJobsTest {

	/**
	 * In LIKE the underscore matches any one character, so this counts tables named TABLE followed
	 * by at least one more character.
	 */
	private static final String TABLES = "select name from sqlite_master where name like 'TABLE_%'";

	private AppContext appContext;
	private NotificationDbProvider db;

	@Before
	public void start() throws Exception {
		appContext = TestSdk.start();
		db = (NotificationDbProvider) appContext.getDbProvider();
	}

	@Test
	public void startOpensTheAdDatabaseWithBothTables() {
		// A second initDbProvider call on the same context returns the existing provider instead
		// of building a new one.
		assertSame(db, NotificationDbProvider.initDbProvider(appContext));
		assertEquals(2, count(TABLES));
		assertTrue(appContext.getApplicationContext().getDatabasePath("wap3AdSDK").exists());
	}

	@Test
	public void recordsAnAdAndLooksItUp() {
		// insert returns a positive row id on success, and the round trip must keep all nine ad
		// fields.
		assertTrue(db.insert(ad(5, "Demo")) > 0);
		assertTrue(db.exist(5));
		Suggest back = db.querryByAdId(5);
		Suggest ad = ad(5, "Demo");
		assertEquals(Arrays.asList(ad.getId(), ad.getType(), ad.getFrom(), ad.getNotificationId()),
				Arrays.asList(back.getId(), back.getType(), back.getFrom(), back.getNotificationId()));
		assertEquals(Arrays.asList(ad.getIconUrl(), ad.getTitle(), ad.getDescription(), ad.getGoUrl(), ad.getTicker()),
				Arrays.asList(back.getIconUrl(), back.getTitle(), back.getDescription(), back.getGoUrl(), back.getTicker()));
		assertFalse(db.exist(6));
		// An unknown ad id reads as false from exist and as null from querryByAdId.
		assertNull(db.querryByAdId(6));
	}

	@Test
	public void listsTodaysAdsAndAllAdsNewestFirst() {
		db.insert(ad(1, "Old"));
		db.insert(ad(2, "New"));
		// Moving ad 1's DATE into the past leaves it out of today's list but not out of the full
		// one, which lists ad 2 before ad 1.
		db.execSQL("update TABLE_NOTIFICATION set DATE='2000年01月01日' where AD_ID=1");
		assertEquals(Arrays.asList(2), ids(db.getTodaySuggests()));
		assertEquals(Arrays.asList(2, 1), ids(db.getAllNotify()));
	}

	@Test
	public void forgetsOneAdAndKeepsTheOthers() {
		db.insert(ad(1, "One"));
		db.insert(ad(2, "Two"));
		db.deleteByAdId(1);
		assertFalse(db.exist(1));
		assertTrue(db.exist(2));
	}

	@Test
	public void dropsAndRecreatesTheAdTable() {
		db.insert(ad(1, "One"));
		db.deleteTable("TABLE_NOTIFICATION");
		assertEquals(1, count(TABLES));
		// Dropping a table that is already gone must not throw; createTable then brings it back
		// empty, so only the ad inserted afterwards is listed.
		db.deleteTable("TABLE_NOTIFICATION");
		db.createTable("TABLE_NOTIFICATION");
		assertEquals(2, count(TABLES));
		assertTrue(db.insert(ad(2, "Two")) > 0);
		assertEquals(Arrays.asList(2), ids(db.getAllNotify()));
	}

	@Test
	public void keepsOneTaskPerAdAndDeletesItWithItsPosition() {
		DownloadDAO dao = new DownloadDAO();
		dao.execSQL("DROP TABLE TABLE_DOWNLOAD");
		dao.createTable("TABLE_DOWNLOAD");
		FileDownloadJob job = new FileDownloadJob();
		job.setFileUrl("http://localhost/demo.apk");
		job.setPath("/tmp/");
		job.setFileName("demo.apk");
		job.setAdId(7);
		DownloadManager.downloadSuggestTasks.put(job, ad(7, "Demo"));
		assertTrue(DownloadDAO.insert(job) > 0);
		// A second insert for the same ad id is refused and returns 0.
		assertEquals(0, DownloadDAO.insert(job));
		DownloadManager.savePosition(7, 1234);
		DownloadDAO.deleteByAdId(7);
		assertEquals(0, count("select * from TABLE_DOWNLOAD"));
		// Deleting the task also clears its saved position, which then reads back as 0.
		assertEquals(0, DownloadManager.readPosition(7));
	}

	@Test
	public void restoresStoredTasksAndDropsExpiredOnes() {
		db.insert(ad(1, "Stored"));
		long now = System.currentTimeMillis();
		storeTask(1, now);
		storeTask(2, now);
		// Forty-nine hours old, so getAllTasks treats this row as expired.
		storeTask(3, now - 49 * 3600 * 1000L);
		DownloadManager.savePosition(1, 100);
		DownloadManager.savePosition(2, 200);
		// Restores the stored rows into downloadSuggestTasks; the jobs are then found by their ad
		// ids, since the map's keys are job objects.
		DownloadDAO.getAllTasks(appContext);
		Map<Integer, FileDownloadJob> jobs = new HashMap<Integer, FileDownloadJob>();
		for (FileDownloadJob job : DownloadManager.downloadSuggestTasks.keySet()) {
			jobs.put(job.getAdId(), job);
		}
		assertEquals(Arrays.asList(1, 2), new ArrayList<Integer>(jobs.keySet()));
		assertEquals(100, jobs.get(1).getCurPos());
		assertEquals("/tmp/apk1.apk", jobs.get(1).getFile().getPath());
		// Ad 1 has a record in the ad table, so its job is paired with that stored Suggest.
		assertEquals("Stored", DownloadManager.downloadSuggestTasks.get(jobs.get(1)).getTitle());
		assertEquals(200, jobs.get(2).getCurPos());
		Suggest rebuilt = DownloadManager.downloadSuggestTasks.get(jobs.get(2));
		// Ad 2 has no ad record, so its Suggest is rebuilt from the task row's AD_ID, TYPE and
		// FROMM columns: 2, 3 and 4.
		assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(rebuilt.getId(), rebuilt.getType(), rebuilt.getFrom()));
		// The expired row is deleted from the table, not just skipped.
		assertEquals(2, count("select * from TABLE_DOWNLOAD"));
	}

	/**
	 * Writes a task row straight into the download table, so that its time column can be set
	 * freely.
	 */
	private void storeTask(int adId, long time) {
		ContentValues cv = new ContentValues();
		cv.put("FILETITLE", "App " + adId);
		cv.put("FILEURL", "http://localhost/apk" + adId + ".apk");
		cv.put("PATH", "/tmp/");
		cv.put("FILENAME", "apk" + adId + ".apk");
		cv.put("TOTALSIZE", 1000);
		cv.put("startPos", 0);
		cv.put("endPos", 1000);
		cv.put("AD_ID", adId);
		cv.put("TYPE", 3);
		cv.put("FROMM", 4);
		cv.put("time", time);
		db.open();
		db.insert(DownloadDAO.table_name_download, null, cv);
		db.close();
	}

	private static List<Integer> ids(List<Suggest> ads) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Suggest ad : ads) {
			ids.add(ad.getId());
		}
		return ids;
	}
}
