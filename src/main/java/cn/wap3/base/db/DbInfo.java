/*
 * Describes a database for DbProvider; the LinkedHashMap keeps tables in the order added, and
 * adding a name twice replaces its earlier statement.
 */
package cn.wap3.base.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database's name and version, and the CREATE statement of each of its tables.
 */
public class DbInfo {

	final String name;

	final int version;

	final Map<String, String> tables = new LinkedHashMap<String, String>();

	public DbInfo(String name, int version) {
		this.name = name;
		this.version = version;
	}

	public void addTable(String table, String createSql) {
		tables.put(table, createSql);
	}
}
