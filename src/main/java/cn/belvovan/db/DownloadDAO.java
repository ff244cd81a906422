/*
 * Persists download jobs in the TABLE_DOWNLOAD table of the shared notification database, and
 * rebuilds the in-memory map DownloadManager.downloadSuggestTasks from that table. Most methods
 * fetch the NotificationDbProvider from AdService's app context into the static mDbProvider, open
 * it, work through its "Simple" helpers, and close it. insert pairs a FileDownloadJob with the
 * Suggest mapped to it and stamps the row with the current time. getAllTasks does the reverse: it
 * restores rows younger than 48 hours and deletes older ones. In practice rows are keyed by AD_ID,
 * because insert skips an AD_ID that is already stored and deleteByAdId removes rows by it.
 */
package cn.belvovan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cn.wap3.base.AppContext;
import cn.wap3.base.net.FileDownloadJob;
import cn.wap3.base.util.LogUtils;
import cn.belvovan.model.Suggest;
import cn.belvovan.ps.AdService;
import cn.belvovan.ps.DownloadManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadDAO {

    /**
     * Reassigned from AdService's app context at the start of most methods, so it holds whichever
     * provider was fetched last; it is shared by every static and instance method here.
     */
    private static NotificationDbProvider mDbProvider;
    public final static String db_name_notification = "wap3AdSDK";
    public final static String table_name_download = "TABLE_DOWNLOAD";
    public final static String[] TABLE_NOTIFY_COLS = { "_id", "FILETITLE", "FILEURL", "PATH", "FILENAME", "TOTALSIZE",
            "startPos", "endPos","AD_ID", "TYPE","FROMM","time"};

    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement that starts with an autoincrementing _id key,
     * followed by one "name type" pair per map entry in the map's iteration order. For example,
     * name T and {A=TEXT} give "CREATE TABLE IF NOT EXISTS T (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT,A TEXT);", and an empty map gives a table with only _id.
     */
    public static String combineCreateTableSQL(String name, Map<String, String> fields) {
        StringBuilder table_info = new StringBuilder();
        table_info.append("CREATE TABLE IF NOT EXISTS ").append(name).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        Iterator<Map.Entry<String, String>> iterator = fields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String field = entry.getKey();
            String type = entry.getValue();
            table_info.append(",").append(field).append(" ").append(type);
        }
        table_info.append(");");
        return table_info.toString();
    }


    /**
     * Builds the TABLE_DOWNLOAD statement with the same eleven columns that
     * NotificationDbProvider.initDbProvider registers, then runs it through execSQL. IF NOT EXISTS
     * means nothing changes when the table is already there. Column order follows HashMap
     * iteration, not the order of the put calls.
     */
    public void createTable(String tableName){
        HashMap<String, String> downloadedfields = new HashMap<String, String>();
        downloadedfields.put("FILETITLE", "TEXT");
        downloadedfields.put("FILEURL", "TEXT");
        downloadedfields.put("PATH", "TEXT");
        downloadedfields.put("FILENAME", "TEXT");
        downloadedfields.put("TOTALSIZE", "INTEGER");
        downloadedfields.put("startPos", "INTEGER");
        downloadedfields.put("endPos", "INTEGER");
        downloadedfields.put("AD_ID", "INTEGER");
        downloadedfields.put("TYPE", "INTEGER");
        downloadedfields.put("FROMM", "INTEGER");
        downloadedfields.put("time", "INTEGER");
        String createSql2 = NotificationDbProvider
                .combineCreateTableSQL(table_name_download, downloadedfields);
        execSQL(createSql2);
    }


    /**
     * 插入下载数据
     *
     * @param downloadedRec
     */
    public static synchronized long insert(FileDownloadJob downloadedRec) {
        // Returns the new row id. It returns 0 when a row with this job's AD_ID already exists, or
        // when anything before the insert throws.
        long rowsID = 0;
        mDbProvider = (NotificationDbProvider) AdService.getInstance()
                .getAppContext().getDbProvider();
        // 与数据库中进行比对
        try {
            mDbProvider.open();
            // Any existing row with the same AD_ID makes the method close and return 0 without
            // writing, so this path leaves at most one download row per ad.
            String sqlExist = "select * from TABLE_DOWNLOAD where AD_ID='" + downloadedRec.getAdId() + "'";
            Cursor cursor = mDbProvider.rawQuerySimple(sqlExist, null);
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                mDbProvider.close();
                return 0;
            }
            if (downloadedRec != null) {
                ContentValues cv = new ContentValues();
                LogUtils.i(AdService.tag,"   "+downloadedRec.getFileTitle());
                LogUtils.i(AdService.tag,"   "+downloadedRec.getUrl().toString());
                LogUtils.i(AdService.tag,"   "+downloadedRec.getFile().toString());
                LogUtils.i(AdService.tag, "   " + downloadedRec.getFileName());
                LogUtils.i(AdService.tag, "   " + downloadedRec.getTotalSize());
                LogUtils.i(AdService.tag, "   " + downloadedRec.getStartPos());
                LogUtils.i(AdService.tag, "   " + downloadedRec.getEndPos());
                cv.put("FILETITLE", downloadedRec.getFileTitle());
                cv.put("FILEURL", downloadedRec.getUrl().toString());
                cv.put("PATH", downloadedRec.getPath());
                cv.put("FILENAME", downloadedRec.getFileName());
                cv.put("TOTALSIZE", downloadedRec.getTotalSize());
                cv.put("startPos", downloadedRec.getStartPos());
                cv.put("endPos", downloadedRec.getEndPos());
                // The ad id, type and source come from the Suggest that DownloadManager has mapped
                // to this job. The job must therefore be registered in downloadSuggestTasks before
                // insert is called, or currentSuggest is null and the exception handler below
                // takes over.
                Suggest currentSuggest = DownloadManager.downloadSuggestTasks
                        .get(downloadedRec);
                LogUtils.i(AdService.tag, "   "+currentSuggest.getId());
                LogUtils.i(AdService.tag, "   "+currentSuggest.getType());
                LogUtils.i(AdService.tag, "   "+currentSuggest.getFrom());
                cv.put("AD_ID", currentSuggest.getId());
                cv.put("TYPE", currentSuggest.getType());
                cv.put("FROMM", currentSuggest.getFrom());
                // Wall-clock milliseconds at insert time. getAllTasks compares this value against
                // the 48-hour limit, and deleteByTime matches rows by it exactly.
                cv.put("time", System.currentTimeMillis());
                rowsID = mDbProvider.insert(table_name_download, null, cv);
            }
        } catch (Exception e) {
            Log.d(AdService.tag, "insert error !");
            e.printStackTrace();
        } finally {
            mDbProvider.close();
        }
        return rowsID;
    }

    /* 获取TABLE_DOWNLOAD所有记录 */
    public static synchronized void getAllTasks(AppContext appContext) {
        // Returns nothing. Its result is the set of entries it puts into
        // DownloadManager.downloadSuggestTasks, one per unexpired row, read newest first by _id.
        Cursor cursor = null;
        String sqlAllRec = "SELECT * FROM " + table_name_download + " order by _id DESC ";
        mDbProvider = (NotificationDbProvider) AdService.getInstance()
                .getAppContext().getDbProvider();
        mDbProvider.open();
        try {
            cursor = mDbProvider.rawQuerySimple(sqlAllRec, null);
            // 储存需要删除的任务的时间
            long[] timeToBeDelete = new long[cursor.getCount()];
            int i = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long time = getLong(cursor, "time");
                /*比较距离当前的时间，超过48小时就删除*/
                if ((System.currentTimeMillis() - time) / (60 * 60 * 1000) > 48) {
                    timeToBeDelete[i] = time;
                    i++;
                    cursor.moveToNext();
                    continue;
                }
                FileDownloadJob task = new FileDownloadJob();
                task.setFileTitle(getString(cursor, "FILETITLE"));
                task.setFileUrl(getString(cursor, "FILEURL"));
                task.setPath(getString(cursor, "PATH"));
                task.setFileName(getString(cursor, "FILENAME"));
                task.setTotalSize(getInt(cursor, "TOTALSIZE"));
                task.setStartPos(getInt(cursor, "startPos"));
                task.setEndPos(getInt(cursor, "endPos"));
                int adId = getInt(cursor, "AD_ID");
                task.setAdId(adId);
                // The current position is read from DownloadManager by ad id; the table stores
                // only the start and end positions.
                int curPos = DownloadManager.readPosition(adId);
                task.setCurPos(curPos);
                // Prefers the full Suggest saved in TABLE_NOTIFICATION for this ad. initDbProvider
                // returns the existing singleton once one has been created.
                NotificationDbProvider notifiDBPro = NotificationDbProvider.initDbProvider(appContext);
                Suggest suggest = notifiDBPro.querryByAdId(adId);
                // With no notification row, a minimal Suggest is rebuilt from the id, TYPE and
                // FROMM stored with the download, and its title, icon and URL fields stay unset.
                if(null == suggest){
                    suggest = new Suggest();
                    suggest.setId(adId);
                    suggest.setType(getInt(cursor, "TYPE"));
                    suggest.setFrom(getInt(cursor, "FROMM"));
                }
                LogUtils.e(AdService.tag, "In DB  fileName  "+task.getFileName());
                DownloadManager.downloadSuggestTasks.put(task,suggest);
                cursor.moveToNext();
            }

            // 删除
            for(int j=0;j<timeToBeDelete.length;j++){
                long time = timeToBeDelete[j];
                if(time != 0){
                    LogUtils.d(AdService.tag,"timeToBeDelete   ");
                    deleteByTime(time);
                }
            }

        } catch (Exception e) {
            Log.d(AdService.tag, "getAllTasks error !");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mDbProvider.close();
        }
    }


    /*执行SQL */
    public synchronized void execSQL(String sql) {
        // SQL errors are printed and swallowed, so the caller gets no failure signal.
        mDbProvider = (NotificationDbProvider) AdService.getInstance()
                .getAppContext().getDbProvider();
        try {
            mDbProvider.open();
            mDbProvider.execSQLSimple(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbProvider.close();
        }
    }


    /**
     * Resolves the column index by name on each call, so the name must match a column in the
     * cursor's result set.
     */
    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }


    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * Does not open or close the provider. It runs inside getAllTasks while that method holds it
     * open, and deletes rows whose time equals the given milliseconds.
     */
    private static synchronized  void deleteByTime(long time){
        LogUtils.d(AdService.tag,"deleteByTime   ");
        /*
         *删除过期的数据（超过48小时的）
         */
        mDbProvider = (NotificationDbProvider) AdService.getInstance()
                .getAppContext().getDbProvider();
        String sql = "delete from "+table_name_download+" where time in ("+time+")";
        mDbProvider.execSQLSimple(sql);
    }

    /*
     *根据AD_ID 删除数据
     */
    public static synchronized void deleteByAdId(int adId) {
        // Clears the ad from DownloadManager before touching the table, then deletes every
        // TABLE_DOWNLOAD row with that AD_ID. Database errors are swallowed without logging.
        String SqlCmd = "delete from "+table_name_download+" where AD_ID in (" + adId + ")";
        mDbProvider = (NotificationDbProvider) AdService.getInstance()
                .getAppContext().getDbProvider();
        DownloadManager.deleteByAdId(adId);

        try {
            mDbProvider.open();
            mDbProvider.execSQLSimple(SqlCmd);
        } catch (Exception e) {
        } finally {
            mDbProvider.close();
        }
    }
}
