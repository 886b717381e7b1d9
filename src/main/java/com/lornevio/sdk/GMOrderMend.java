/*
 * Stores rows of order number, content and config in the GMOrderMend table; Add inserts a row and
 * Remove deletes rows by order number.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;

import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;

public class GMOrderMend {
    private Context mContext;
    /**
     * Static and reassigned by each constructor, so every instance shares the helper built by the
     * most recent one.
     */
    private static GMSqliteBase db;
    private static String TableName = "GMOrderMend";

    public GMOrderMend(Context context) {
        mContext = context;
        ContentValues fields = new ContentValues();
        fields.put("OrderSN", "TEXT");
        fields.put("Content", "TEXT");
        fields.put("Config", "TEXT");
        db = new GMSqliteBase(mContext, Comm.getSqliteDB(mContext), TableName, fields);
    }

    public void Add(String OrderSN, String Content, String Config) {
        ContentValues fields = new ContentValues();
        fields.put("OrderSN", OrderSN);
        fields.put("Content", Content);
        fields.put("Config", Config);
        // There is no duplicate check, so adding the same order twice stores two rows, and Remove
        // deletes both.
        db.Insert(fields);

    }

    public void Remove(String OrderSn) {
        db.Delete("OrderSN=?", new String[]{OrderSn});
    }
}
