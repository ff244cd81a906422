/*
 * Each test calls start first, then builds ads, drives background work by idling the main looper
 * and checks tables by row count, all through the one provider that start installs.
 */
package cn.belvovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import cn.belvovan.db.NotificationDbProvider;
import cn.belvovan.model.Suggest;
import cn.belvovan.ps.AdService;
import cn.belvovan.ps.DownloadManager;
import cn.wap3.base.AppContext;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as a host app does, afresh for each test, since Robolectric keeps statics. */
public final class TestSdk {

	/**
	 * Nulls the singleton and the provider field by reflection and empties DownloadManager's
	 * static maps, so init builds a new AppContext instead of reusing the previous test's.
	 */
	public static AppContext start() throws Exception {
		clear(AdService.class, "instance");
		clear(NotificationDbProvider.class, "mDbProvider");
		DownloadManager.downloadSuggestTasks.clear();
		DownloadManager.pkgMaps.clear();
		AdService.getInstance().init(RuntimeEnvironment.getApplication());
		return AdService.getInstance().getAppContext();
	}

	private static void clear(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		// Background threads post to the main looper, so idling it on each 50 ms pass lets those
		// posts run; the assertion fails the test after 30 seconds.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static Suggest ad(int id, String title) {
		Suggest ad = new Suggest();
		ad.setId(id);
		ad.setType(1);
		ad.setFrom(2);
		ad.setIconUrl("http://ads/icon" + id);
		ad.setTitle(title);
		ad.setDescription("about " + title);
		ad.setGoUrl("http://ads/go" + id);
		ad.setTicker("ticker " + id);
		// Type 1 and from 2 are fixed, which is why the expected statistics read from=2; the
		// notification id is the ad id plus 50.
		ad.setNotificationId(id + 50);
		return ad;
	}

	public static int count(String sql) {
		NotificationDbProvider db = (NotificationDbProvider) AdService.getInstance().getAppContext().getDbProvider();
		db.open();
		// The open and close nest with any open the provider already has, so counting never closes
		// the database under another caller.
		try (Cursor cursor = db.rawQuerySimple(sql, null)) {
			return cursor.getCount();
		} finally {
			db.close();
		}
	}
}
