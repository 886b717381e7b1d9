/*
 * Wraps one table in one app-private SQLite database. The constructor stores the database name,
 * the table name and a map from column name to SQL type, and creates the table if `sqlite_master`
 * has no entry of that name. Each operation opens the database through `Open` and closes it in a
 * `finally` block, so no connection is held between calls. Rows are keyed by the `ID` column that
 * `CreateTable` adds, and query results come back as maps from column name to string, with SQL
 * NULL turned into an empty string.
 */
package com.lornevio.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GMSqliteBase {
	public String DATABASE_TABLE;
	private String DATABASE_NAME;
	private Context mContext = null;
	/**
	 * Column name to SQL type string, such as "title" to "TEXT"; `CreateTable` uses both keys and
	 * values, while `GetFieldsString` uses only the keys.
	 */
	private ContentValues Fields;

	public GMSqliteBase(Context ctx, String database_name,
			String database_table, ContentValues table_info) {
		this.mContext = ctx;
		this.DATABASE_NAME = database_name;
		this.DATABASE_TABLE = database_table;
		this.Fields = table_info;
		// The check looks only at the table name, so an existing table is kept as it is even if
		// `table_info` now lists other columns.
		if (!isTableExists(DATABASE_TABLE))
			this.CreateTable(Fields);
	}

	/**
	 * Each call opens a new handle in `MODE_PRIVATE` and creates the file if it is missing; the
	 * caller has to close it, as every method in this class does.
	 */
	public SQLiteDatabase Open() {
		return mContext.openOrCreateDatabase(DATABASE_NAME,
				Context.MODE_PRIVATE, null);
	}

	/**
	 * Appends "name," for each non-empty key in key-set order, then cuts the last character, so
	 * the keys title and content give "title,content", the form the `fields` parameter of `getOne`
	 * and `getList` takes.
	 */
	public String GetFieldsString() {
		StringBuilder db_fields = new StringBuilder();
		for (String field_name : this.Fields.keySet()) {
			if (!field_name.isEmpty())
				db_fields.append(String.format("%s,", field_name));
		}
		String fields = db_fields.toString();
		return fields.substring(0, fields.length() - 1);
	}

	public boolean isTableExists(String tableName) {
		boolean isExist = false;
		SQLiteDatabase db = Open();
		try {
			// `sqlite_master` holds one row per schema object, so any row here means the table
			// name is already in use.
			Cursor cursor = db.rawQuery(String.format(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = '%s'",
					tableName), null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					isExist = true;
				}
				cursor.close();
			}
		} finally {
			db.close();
		}

		return isExist;
	}

	/**
	 * The statement always starts with the ID column, and a key equal to "id" in any case is
	 * skipped so that column is not declared twice; keys with an empty name or type are also
	 * skipped, so {title: TEXT, Id: INTEGER} gives "CREATE TABLE t (ID INTEGER PRIMARY KEY
	 * AUTOINCREMENT,title TEXT )".
	 */
	public void CreateTable(ContentValues table_info) {
		SQLiteDatabase db = Open();
		try {
			StringBuilder create_table_sql = new StringBuilder(
					String.format(
							"CREATE TABLE %s (ID INTEGER PRIMARY KEY AUTOINCREMENT,",
							DATABASE_TABLE));

			StringBuilder db_fields = new StringBuilder();
			for (String field_name : table_info.keySet()) {
				String field_type = table_info.get(field_name).toString();
				if (field_name.toLowerCase().equals("id"))
					continue;
				if (field_name.isEmpty() || field_type.isEmpty())
					continue;
				db_fields.append(String.format("%s %s,", field_name, field_type));
			}

			String fields = db_fields.toString();
			// Drops the trailing comma left by the loop before the closing parenthesis is
			// appended.
			fields = fields.substring(0, fields.length() - 1);

			create_table_sql.append(String.format("%s )", fields));
			db.execSQL(create_table_sql.toString());
		} finally {
			db.close();
		}
	}

	public long Insert(ContentValues values) {
		// Empty values return 0 without opening the database; otherwise the result is the row id
		// from `insert`, which is -1 when the insert fails.
		if (values.size() <= 0)
			return 0;
		SQLiteDatabase db = Open();
		try {
			return db.insert(DATABASE_TABLE, null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * 删除操作
	 */
	public boolean Delete(int id) {
		// Returns true when at least one row with this ID was removed.
		SQLiteDatabase db = Open();
		try {
			return db.delete(DATABASE_TABLE, "ID=?",
					new String[] { String.valueOf(id) }) > 0;
		} finally {
			db.close();
		}
	}

	public void Delete(String whereClause) {
		SQLiteDatabase db = Open();
		try {
			// The clause is placed into the statement text as it is, so the caller passes a
			// complete condition, and no row count is returned.
			String sql = String.format("Delete from %s where %s", DATABASE_TABLE, whereClause);
			db.execSQL(sql);
		} finally {
			db.close();
		}
	}
	
	/**
	 * 方便扩展的删除方法
	 */
	public int Delete(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = Open();
		try {
			// Returns the number of rows removed; the clause uses `?` placeholders filled from
			// `whereArgs` in order.
			return db.delete(DATABASE_TABLE, whereClause, whereArgs);
		} finally {
			db.close();
		}
	}

	/**
	 * 通过主键id来修改数据
	 */
	public boolean Update(int id, ContentValues values) {
		// An ID of 0 or empty values return false without opening the database.
		if (id == 0)
			return false;
		if (values.size() == 0)
			return false;
		SQLiteDatabase db = Open();
		try {
			return db.update(DATABASE_TABLE, values, "ID=?",
					new String[] { String.valueOf(id) }) > 0;
		} finally {
			db.close();
		}
	}

	/**
	 * 通过单个条件参数来修改数据
	 */
	public int Update(String whereClause, String whereArgs,
			ContentValues values) {
		if (whereClause == null || whereClause.length() == 0)
			return 0;
		if (whereArgs == null || whereArgs.length() == 0)
			return 0;
		if (values.size() == 0)
			return 0;
		SQLiteDatabase db = Open();
		try {
			// The single argument is wrapped in a one-element array, so the clause needs exactly
			// one `?` placeholder.
			return db.update(DATABASE_TABLE, values, whereClause,
					new String[] { whereArgs });
		} finally {
			db.close();
		}
	}

	/**
	 * 方便扩展的修改方法
	 */
	public int Update(String whereClause, String[] whereArgs,
			ContentValues values) {
		if (whereClause == null || whereClause.length() == 0)
			return 0;
		// An empty argument array also returns 0, so this overload never runs a clause that has no
		// placeholders.
		if (whereArgs == null || whereArgs.length == 0)
			return 0;
		if (values.size() == 0)
			return 0;
		SQLiteDatabase db = Open();
		try {
			return db.update(DATABASE_TABLE, values, whereClause,
					whereArgs);
		} finally {
			db.close();
		}
	}

	/**
	 * 根据自定义的条件来查询某一条数据
	 * 
	 * @param fields
	 *            查询的字段列表 用逗号间隔 如 id,title,content
	 * @param selection
	 *            查询的条件串 如 ID=1
	 * @param order
	 *            排序的条件串
	 */
	public Map<String, String> getOne(String fields, String selection,
			String order) {
		SQLiteDatabase db = Open();
		Map<String, String> map = new HashMap<String, String>();
		try {
			// "id,title" becomes the column array {"id","title"}, and the limit "1" asks for at
			// most one row.
			String[] args = fields.split(",");
			Cursor cursor = db.query(DATABASE_TABLE, args, selection,
					null, null, null, order, "1");
			// With a match, the row is copied into the map and returned; with no match, the empty
			// map is returned. Either way the `finally` block still closes the database.
			if (cursor != null && cursor.moveToFirst()) {
				String[] columnNames = cursor.getColumnNames();
				for (String columnName : columnNames) {
					String value = cursor.getString(cursor
							.getColumnIndex(columnName));
					map.put(columnName, value == null ? "" : value);
				}
				cursor.close();
				return map;
			}
			if (cursor != null) {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return map;
	}

	/**
	 * 查询一组数据
	 * 
	 * @param fields
	 *            查询的字段列表 用逗号间隔 如 id,title,content
	 * @param selection
	 *            查询的条件串 如 ID=1
	 * @param orderBy
	 *            排序的条件串
	 * @param limit
	 *            数据的条数限制
	 */
	public ArrayList<Map<String, String>> getList(String fields,
			String selection, String orderBy, String limit) {
		// db.query = select fields from DBTABLE where selection+orderBy+limit
		SQLiteDatabase db = Open();
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// A null `limit` or `orderBy` leaves that clause out of the query.
			String[] args = fields.split(",");
			Cursor cursor = db.query(DATABASE_TABLE, args, selection,
					null, null, null, orderBy, limit);
			if (cursor == null)
				return list;
			String[] columnNames = cursor.getColumnNames();
			// A new map is built for each row, so the list entries do not share state.
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (String columnName : columnNames) {
					String value = cursor.getString(cursor
							.getColumnIndex(columnName));
					map.put(columnName, value == null ? "" : value);
				}
				list.add(map);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * 根据自定义条件判断数据是否存在
	 * 
	 * @param selection
	 *            查询的条件串 如 ID=1
	 */
	public boolean Exists(String selection) {
		boolean result = false;
		SQLiteDatabase db = Open();
		try {
			// Counts matching rows in SQL instead of loading them; the result is true only when
			// the first row holds a count above zero.
			Cursor cursor = db.rawQuery(
					String.format("Select Count(id) From %s Where %s",
							DATABASE_TABLE, selection), null);
			if (cursor != null) {
				result = cursor.moveToFirst() && cursor.getInt(0) > 0;
				cursor.close();
			}
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * 查询数据数量
	 */
	public int Count(String selection) {
		if (selection == null || selection.length() == 0)
			selection = "ID>0";
		int result = 0;
		SQLiteDatabase db = Open();
		try {
			Cursor cursor = db.rawQuery(
					String.format("Select Count(id) From %s Where %s",
							DATABASE_TABLE, selection), null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			}
		} finally {
			db.close();
		}
		return result;
	}
}
