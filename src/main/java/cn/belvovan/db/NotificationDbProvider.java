/*
 * Wraps the app's SQLite database through the DbProvider base class and its db handle. The
 * database holds two tables: TABLE_NOTIFICATION, which stores ad Suggest records, and
 * TABLE_DOWNLOAD, which DownloadDAO uses. initDbProvider lazily builds a single instance whose
 * DbInfo carries both CREATE statements, and passes it to AppContext.initDb. Each synchronized
 * method opens the database, runs one statement or query, maps rows to Suggest objects by column
 * name, and closes the database again. The trailing Simple methods skip open and close;
 * DownloadDAO calls them between its own open and close.
 */
package cn.belvovan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cn.wap3.base.AppContext;
import cn.wap3.base.db.DbInfo;
import cn.wap3.base.db.DbProvider;
import cn.wap3.base.util.LogUtils;
import cn.belvovan.model.Suggest;
import cn.belvovan.ps.AdService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 对通知栏广告做SQL记录
 */
public class NotificationDbProvider extends DbProvider {

    /**
     * The single instance created by initDbProvider. It is separate from the static field of the
     * same name in DownloadDAO.
     */
    private static NotificationDbProvider mDbProvider;
    public final static String db_name_notification = "wap3AdSDK";
    public final static String table_name_notification = "TABLE_NOTIFICATION";
    /**
     * Projection passed to db.query in querryByAdId and getTodaySuggests. Every name listed must
     * exist in TABLE_NOTIFICATION, or those queries fail and fall into their exception handlers.
     */
    public final static String[] TABLE_NOTIFY_COLS = { "_id", "AD_ID", "TYPE", "ICON_URL", "TITLE", "DESCRIPTION",
            "GO_URL", "TICKER", "DATE","FROMM","PUSH_ID"};

    /**
     * Private, so instances come only from initDbProvider.
     */
    private NotificationDbProvider(Context context, DbInfo dbInfo) {
        super(context, dbInfo);
    }

    /**
     * Same builder as DownloadDAO.combineCreateTableSQL: the _id autoincrement key comes first,
     * then each map entry as "name type" in HashMap iteration order.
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
     * 初始化数据库
     *
     * @param appContext
     * @return
     */
    public static NotificationDbProvider initDbProvider(AppContext appContext) {
        // Only the first call builds the provider. Later calls return the same instance and do not
        // use appContext.
        if (mDbProvider == null) {
            DbInfo dbInfo = new DbInfo(db_name_notification, 2);
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("AD_ID", "INTEGER");
            fields.put("TYPE", "INTEGER");
            fields.put("FROMM", "INTEGER");
            fields.put("ICON_URL", "TEXT");
            fields.put("TITLE", "TEXT");
            fields.put("DESCRIPTION", "TEXT");
            fields.put("GO_URL", "TEXT");
            fields.put("TICKER", "TEXT");
            fields.put("PUSH_ID", "TEXT");
            fields.put("DATE", "TEXT");
            // Both schemas are attached to the one DbInfo built with db_name_notification.
            String createSql = combineCreateTableSQL(table_name_notification, fields);
            dbInfo.addTable(table_name_notification, createSql);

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
            // Same eleven columns as DownloadDAO.createTable. A column change has to be made in
            // both places to keep the two definitions in step.
            String createSql2 = combineCreateTableSQL(DownloadDAO.table_name_download, downloadedfields);
            dbInfo.addTable(DownloadDAO.table_name_download, createSql2);

            mDbProvider = new NotificationDbProvider(appContext.getApplicationContext(), dbInfo);
            appContext.initDb(mDbProvider);
        }

        return mDbProvider;
    }


    /**
     * Creates TABLE_NOTIFICATION with the same ten columns that initDbProvider registers, through
     * execSQL. It has no effect if the table already exists.
     */
    public void createTable(String tableName){
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("AD_ID", "INTEGER");
        fields.put("TYPE", "INTEGER");
        fields.put("FROMM", "INTEGER");
        fields.put("ICON_URL", "TEXT");
        fields.put("TITLE", "TEXT");
        fields.put("DESCRIPTION", "TEXT");
        fields.put("GO_URL", "TEXT");
        fields.put("TICKER", "TEXT");
        fields.put("PUSH_ID", "TEXT");
        fields.put("DATE", "TEXT");
        String createSql = combineCreateTableSQL(table_name_notification, fields);
       execSQL(createSql);
    }

    /**
     * 插入自定义通知
     *
     * @param data
     */
    public synchronized long insert(Suggest data) {
        // Null data returns 0 without writing. There is no duplicate check, so inserting one ad
        // twice adds two rows; exist(adId) can test for a row beforehand.
        long rowsID = 0;
        try {
            if (data != null) {
                ContentValues cv = new ContentValues();
                cv.put("AD_ID", data.getId());
                cv.put("TYPE", data.getType());
                cv.put("FROMM", data.getFrom());
                cv.put("ICON_URL", data.getIconUrl());
                cv.put("TITLE", data.getTitle());
                cv.put("DESCRIPTION", data.getDescription());
                cv.put("GO_URL", data.getGoUrl());
                cv.put("TICKER", data.getTicker());
                // The notification id is stored in a TEXT column, and the readers below convert it
                // back with getInt.
                cv.put("PUSH_ID", data.getNotificationId());
                // 保存时间
                String date = getToday();
                cv.put("DATE", date);
                open();
                rowsID = db.insert(table_name_notification, null, cv);
            }
        } catch (Exception e) {
            Log.d(AdService.tag, "insert error !");
            e.printStackTrace();
        } finally {
            close();
        }
        return rowsID;
    }

    /**
     * Removes every row with this AD_ID. Errors are swallowed without logging.
     */
    public synchronized void deleteByAdId(int adId) {
        String SqlCmd = "delete from " + table_name_notification + " where AD_ID in (" + adId + ")";
        try {
            open();
            db.execSQL(SqlCmd);
        } catch (Exception e) {
        } finally {
            close();
        }
    }

    /**
     * The table name is spliced in verbatim. An exception, for example when the table does not
     * exist, is logged rather than thrown.
     */
    public synchronized void deleteTable(String tableName) {
        String SqlCmd = "DROP TABLE " + tableName + ";";
        try {
            open();
            db.execSQL(SqlCmd);
        } catch (Exception e) {
            LogUtils.d(AdService.tag, "TABLE_NOTIFICATION not exitst");
        } finally {
            close();
        }
    }

    public synchronized List<Suggest> getAllNotify() {
        // Rows come newest first by _id. An empty table yields an empty list, because isAfterLast
        // is true right away. An error returns the rows collected before it.
        List<Suggest> allRecords = new LinkedList<Suggest>();
        Cursor cursor = null;
        String sqlAllRec = "SELECT * FROM " + table_name_notification + " order by _id DESC ";
        open();
        try {
            cursor = db.rawQuery(sqlAllRec, null);
            cursor.moveToFirst(); // 从第一行开始
            while (!cursor.isAfterLast()) {
                Suggest suggest = new Suggest();
                suggest.setId(getInt(cursor, "AD_ID"));
                suggest.setType(getInt(cursor, "TYPE"));
                suggest.setFrom(getInt(cursor, "FROMM"));
                suggest.setDescription(getString(cursor, "DESCRIPTION"));
                suggest.setGoUrl(getString(cursor, "GO_URL"));
                suggest.setIconUrl(getString(cursor, "ICON_URL"));
                suggest.setTicker(getString(cursor, "TICKER"));
                suggest.setTitle(getString(cursor, "TITLE"));
                suggest.setNotificationId(getInt(cursor, "PUSH_ID"));
                allRecords.add(suggest);
                cursor.moveToNext();// 移到下一行
            }
        } catch (Exception e) {
            LogUtils.d(AdService.tag, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return allRecords;
    }

    /**
     * 是否已经存在
     *
     * @param adId
     * @return
     */
    public synchronized boolean exist(int adId) {
        Cursor cursor = null;
        // True when any row has this AD_ID. Any exception yields false, the same result as an
        // absent ad. The finally block still closes the cursor and the database after the return
        // value is chosen.
        String sql = "select * from TABLE_NOTIFICATION where AD_ID='" + adId + "'";
        try {
            open();
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * 根据adId查询该记录
     *
     * @param adId
     * @return
     */
    public synchronized Suggest querryByAdId(int adId) {
        // Returns the first matching row as a Suggest, or null when no row matches or the query
        // throws.
        Cursor cursor = null;
        Suggest suggest = null;
        try {
            open();
            cursor = db.query(true, table_name_notification, TABLE_NOTIFY_COLS, "AD_ID='" + adId + "'", null, null,
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst(); // 取第一行
                suggest = new Suggest();
                suggest.setId(getInt(cursor, "AD_ID"));
                suggest.setType(getInt(cursor, "TYPE"));
                suggest.setFrom(getInt(cursor, "FROMM"));
                suggest.setDescription(getString(cursor, "DESCRIPTION"));
                suggest.setGoUrl(getString(cursor, "GO_URL"));
                suggest.setIconUrl(getString(cursor, "ICON_URL"));
                suggest.setTicker(getString(cursor, "TICKER"));
                suggest.setTitle(getString(cursor, "TITLE"));
                suggest.setNotificationId(getInt(cursor, "PUSH_ID"));
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return suggest;
    }

    /**
     * 查询当天插入的数据
     * @return
     */
    public synchronized List<Suggest> getTodaySuggests(){
        // Selects rows whose DATE equals today's formatted string. No orderBy is passed, so row
        // order is whatever the query returns. An error returns the rows collected before it.
        List<Suggest> todayList = new LinkedList<Suggest>();
        Cursor cursor = null;
        try {
            open();
            String today = getToday();
            cursor = db.query(true, table_name_notification, TABLE_NOTIFY_COLS, "DATE='" + today + "'", null, null,
                    null, null, null);
            LogUtils.d(AdService.tag,"querry db   "+today + "  count  "+cursor.getCount());
            cursor.moveToFirst(); // 从第一行开始
            while(!cursor.isAfterLast()){
                Suggest suggest = new Suggest();
                suggest.setId(getInt(cursor, "AD_ID"));
                suggest.setType(getInt(cursor, "TYPE"));
                suggest.setFrom(getInt(cursor, "FROMM"));
                suggest.setDescription(getString(cursor, "DESCRIPTION"));
                suggest.setGoUrl(getString(cursor, "GO_URL"));
                suggest.setIconUrl(getString(cursor, "ICON_URL"));
                suggest.setTicker(getString(cursor, "TICKER"));
                suggest.setTitle(getString(cursor, "TITLE"));
                suggest.setNotificationId(getInt(cursor, "PUSH_ID"));
                todayList.add(suggest);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return todayList;
    }

    /**
     * Resolves the column by name on each call; the name must be in the cursor's projection.
     */
    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /*
     * 执行SQL
     */
    public synchronized void execSQL(String sql) {
        // Errors are printed and swallowed. The finally block closes the SQLite handle directly
        // through db.close() rather than through close().
        try {
            open();
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * 获取系统时间
     *
     * @return
     */
    private static String getToday() {
        // A formatter is built on each call using the device's default time zone, so "today"
        // changes at local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(new Date());
    }

    /*
     * 以下的方法是对DownloadDAO单独处理
     */
    public void execSQLSimple(String sql) {
        // These three methods use db as it stands, without opening, closing or locking. Callers
        // must open the provider first and close it afterwards, as DownloadDAO does.
        db.execSQL(sql);
    }

    public Cursor rawQuerySimple(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }
}
