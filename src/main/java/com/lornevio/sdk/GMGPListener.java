/*
 * Persists Google Play order numbers with a status, plus the channel order number and purchase
 * JSON supplied when the row is first written. setStatus updates or inserts by order number on the
 * calling thread. Start deletes rows in status 0 or 3 on a background thread and keeps the others.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;

import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;

/**
 * Tracks Google Play order status rows in their own GMGPListener table: 0 order created, 1 paid and
 * waiting for the platform, 3 confirmed by the platform.
 */
public class GMGPListener {
    private Context mContext;
    private static ContentValues Fields;
    private static String TableName = "GMGPListener";

    public GMGPListener(Context context) {
        mContext = context;
        Fields = new ContentValues();
        Fields.put("OrderSN", "TEXT");
        Fields.put("Status", "TEXT");
        Fields.put("ChannelOrderSN", "TEXT");
        Fields.put("PurchaseJSON", "TEXT");
    }

    public GMSqliteBase getDB() {
        return new GMSqliteBase(mContext, Comm.getSqliteDB(mContext), TableName, Fields);
    }

    public void Start() {
        Clear();
    }

    /**
     * 清除过程数据和成功数据
     */
    private void Clear() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GMSqliteBase db = getDB();
                // Runs on a new thread, so Start returns before the delete finishes; rows in
                // status 1 or any other value stay.
                db.Delete("Status in (0,3)");
            }
        }).start();
    }

    public void setStatus(String orderSn, int status) {
        // A new order gets an empty channel order number and an empty purchase JSON.
        setStatus(orderSn, status, "", "");

    }

    public void setStatus(String orderSn, int status, String channelOrderSn, String PurchaseJSON) {
        GMSqliteBase db = getDB();
        String where = String.format("OrderSN='%s'",
                String.valueOf(orderSn).replace("'", "''")
        );
        // An existing order gets only its Status changed, so setStatus("A1",0) followed by
        // setStatus("A1",1,"X","{...}") leaves ChannelOrderSN empty.
        if (db.Exists(where)) {
            ContentValues values = new ContentValues();
            values.put("Status", status);
            db.Update("OrderSN=?", new String[]{String.valueOf(orderSn)}, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("OrderSN", orderSn);
            values.put("Status", status);
            values.put("ChannelOrderSN", channelOrderSn);
            values.put("PurchaseJSON", PurchaseJSON);
            db.Insert(values);
        }
    }

}
