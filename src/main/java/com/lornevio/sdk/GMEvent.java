/*
 * Fetches an event's JSON by event id and keeps a copy in the local "Event" SQLite table, so the
 * download happens only when the server's AddTime differs from the stored one. getEvent starts a
 * new thread that fetches AddTime.txt under the configured URL and compares it with the local
 * value from getAddTime. On a change it downloads Data.json and inserts or updates the row, then
 * it reads the newest stored Data for that id and passes it to the listener. Each database access
 * builds a fresh GMSqliteBase through getDB.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;

import org.apache.http.conn.ConnectTimeoutException;

import java.util.Map;

public class GMEvent {
    private Context mContext;
    /**
     * Column name to SQL type map handed to GMSqliteBase; it is static, so each constructor call
     * replaces it for every instance.
     */
    private static ContentValues Fields;
    private static String TableName = "Event";

    public interface Listener {
        /**
         * Called on the worker thread that getEvent starts, not on the caller's thread; it
         * receives null when the server returns no AddTime.
         */
        void Callback(String data);
    }
    public GMEvent(Context context){
        mContext=context;
        Fields = new ContentValues();
        Fields.put("EventId", "INTEGER");
        Fields.put("Data", "TEXT");
        Fields.put("AddTime", "INTEGER");
    }

    private GMSqliteBase getDB() {
        return new GMSqliteBase(mContext,Comm.getSqliteDB(mContext),TableName,Fields);
    }

    /**
     * 获取事件数据
     * @param eventId
     * @param listener
     */
    public void getEvent(final String eventId, final Listener listener) {
        // The worker thread reads the arguments, so a second call on the same instance does not
        // change which event and listener an earlier call's thread uses.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL is built by plain text substitution, so ConfigURL "C" and event id "7"
                // give "C/Event/7/AddTime.txt"; the error callbacks are empty, so a failure shows
                // only through the returned text.
                String getAddTimeResult = Comm.Http_GET("[ConfigUrl]/Event/[EventId]/AddTime.txt"
                        .replace("[ConfigUrl]", GMStatic.getConfigURL())
                        .replace("[EventId]",eventId),
                        new Comm.HttpError() {
                            @Override
                            public void onError(Exception e) {

                            }

                            @Override
                            public void onTimeout(ConnectTimeoutException e) {

                            }
                        });
                // Every space is stripped, so a body of " 1500 " is compared as "1500" against the
                // stored AddTime.
                String serverAddTime=getAddTimeResult.replace(" ","");
                // An empty AddTime returns early, and the listener gets null.
                if(serverAddTime==null
                        ||serverAddTime.equals("")
                        ||serverAddTime.length()<=0){
                    Log.w("GMEvent","GMLog_事件数据还没配置");
                    listener.Callback(null);
                    return;
                }

                // With no local row the map has no AddTime and getAddTime returns the text "null",
                // which differs from a numeric server value, so the download below runs.
                String clientAddTime=getAddTime(eventId);
                GMSqliteBase db = getDB();
                // Equal values skip the download and serve the cached Data.
                if(!clientAddTime.equals(serverAddTime)) {
                    String GetResult = Comm.Http_GET("[ConfigUrl]/Event/[EventId]/Data.json".replace("[ConfigUrl]", GMStatic.getConfigURL())
                            .replace("[EventId]",eventId), new Comm.HttpError() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onTimeout(ConnectTimeoutException e) {

                        }
                    });
                    Log.i("GMEvent", "GMLog_" + GetResult);
                    // An empty or null body leaves any existing row untouched, and its cached Data
                    // is still returned below.
                    if(GetResult!=null&&!GetResult.equals("")&&GetResult.length()>0) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("EventId", eventId);
                            values.put("Data", GetResult);
                            values.put("AddTime", serverAddTime);
                            // Single quotes in the id are doubled for the SQL literal, so id a'b
                            // becomes EventId='a''b'.
                            String where = String.format("EventId='%s'",
                                    String.valueOf(eventId).replace("'", "''")
                            );
                            // Checking Exists before choosing Update or Insert keeps one row per
                            // event id as long as calls for the same id do not overlap.
                            if (db.Exists(where)) {
                                db.Update("EventId=?", eventId, values);
                            } else {
                                db.Insert(values);
                            }
                        } catch (Exception e) {
                            Log.e("GMEvent", "GMLog_ gmevent.getEvent json error:" + e.getMessage());
                        }
                    }
                }
                String where = String.format("EventId='%s'",String.valueOf(eventId).replace("'", "''"));
                // This read runs whether or not a download happened, so the listener gets what is
                // stored, not the raw response.
                Map<String, String> data=db.getOne("Data",where,"ID Desc");
                String jsonStr=data.get("Data");
                listener.Callback(jsonStr);
            }
        }).start();
    }

    /**
     * Returns the AddTime of the newest row for the event as text, read synchronously on the
     * calling thread.
     */
    public String getAddTime(String eventId) {
        String where = String.format("EventId='%s'",String.valueOf(eventId).replace("'", "''"));
        Map<String, String> res = getDB().getOne("AddTime", where, "ID Desc");
        return String.valueOf(res.get("AddTime"));
    }


}
