/*
 * Stores string key/value pairs in a two-column SQLite table through GMSqliteBase, opening a fresh
 * GMSqliteBase for every call via getDB. set updates the row when the key exists and inserts one
 * otherwise, get returns the stored value, and getAll returns every pair as a map.
 */
package com.lornevio.base;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMData {
	private Context mContext;
	private static String TableName = "GMData";
	private static ContentValues Fields;
	
	public GMData(Context context) {
		this.mContext = context;
		// Fields is static and rebuilt by every constructor, so all instances share one column
		// definition.
		Fields = new ContentValues();
		Fields.put("GMKey", "TEXT");
		Fields.put("GMValue", "TEXT");
	}
	public GMSqliteBase getDB(){
		return  new GMSqliteBase(this.mContext, Comm.getSqliteDB(mContext), TableName, Fields);
	}
	
	/*** 添加更新数据
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean set(String key,String value){
		GMSqliteBase db = getDB();
		long num;
		// The update binds the key as a parameter, while ExistsKey and get build the condition by
		// doubling single quotes, e.g. it's becomes GMKey='it''s'.
		if (ExistsKey(key)) {
			ContentValues values = new ContentValues();
			values.put("GMValue", value);
			num = db.Update("GMKey=?", new String[] { String.valueOf(key) },values);
		}else{
			ContentValues values = new ContentValues();
			values.put("GMKey", key);
			values.put("GMValue", value);
			num = db.Insert(values);
		}
		// A changed-row count or row ID of zero or less counts as failure.
		if (num <= 0) {
			return false;
		}
		return true;
	}
	
	/*** 获取数据数值
	 * @param key
	 * @return
	 */
	public String get(String key){
		GMSqliteBase db = getDB();
		// 单引号转义，防止拼接SQL注入
		Map<String,String> info = db.getOne("GMValue", String.format("GMKey='%s'", String.valueOf(key).replace("'", "''")), "ID Desc");
		return info.get("GMValue");
	}
	
	/*** 验证KEY是否存在
	 * @param key
	 * @return
	 */
	private boolean  ExistsKey(String key){
		GMSqliteBase db = getDB();
		return db.Exists(String.format("GMKey='%s'", String.valueOf(key).replace("'", "''")));
	}
	
	/*** 获取所有的数据
	 * @return
	 */
	public	Map<String,String> getAll(){
		GMSqliteBase db = getDB();
		Map<String,String> results = new HashMap<String,String>();
		// Rows are folded into a map, so if a key appears in several rows, the later row's value
		// wins.
		List<Map<String,String>> list = db.getList(db.GetFieldsString(), null,null,null);
		for(int i=0;i<list.size();i++){
			results.put(list.get(i).get("GMKey"), list.get(i).get("GMValue"));
		}
		return results;
	}
}
