/*
 * Keeps saved user accounts in the local Users table, one row per UserName, and treats the row
 * with the latest LoginTime as the current login. Save inserts or updates by UserName and stamps
 * the times, and the getLogin methods read fields of that current row. SaveRoleInfo writes role
 * data onto the current row, and the remaining methods list users, look one up, delete one or
 * blank a password by name.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;

import com.lornevio.base.Comm;
import com.lornevio.base.GMSqliteBase;

import java.util.ArrayList;
import java.util.Map;

public class GMUsersManage {
    private Context mContext;
    /**
     * Static column map; each constructor call replaces it for all instances.
     */
    private static ContentValues Fields;
    private static String TableName = "Users";

    public GMUsersManage(Context context) {
        mContext = context;
        Fields = new ContentValues();
        Fields.put("UserId", "INTEGER");
        Fields.put("UserSign", "TEXT");
        Fields.put("UserKey", "TEXT");
        Fields.put("UserName", "TEXT");
        Fields.put("Password", "TEXT");
        Fields.put("RegType", "INTEGER");
        Fields.put("FBId", "TEXT");
        Fields.put("FBEmail", "TEXT");
        Fields.put("FBTokenforbusiness", "TEXT");
        Fields.put("ServerId", "TEXT");
        Fields.put("RoleId", "TEXT");
        Fields.put("RoleName", "TEXT");
        Fields.put("RoleLevel", "TEXT");
        Fields.put("AddTime", "INTEGER");
        Fields.put("LoginTime", "INTEGER");
    }

    private GMSqliteBase getDB() {
        return new GMSqliteBase(mContext, Comm.getSqliteDB(mContext), TableName, Fields);
    }

    /**
     * Does nothing without a UserName key; otherwise it adds the time columns to the caller's
     * ContentValues, so the object passed in is changed.
     */
    public void Save(ContentValues values) {
        if (values.containsKey("UserName")) {
            //获取数据库
            String where = String.format("UserName = '%s'", String.valueOf(values.get("UserName")).replace("'", "''"));
            GMSqliteBase db = getDB();
            if (db.Exists(where)) {
                // An existing user gets only LoginTime refreshed, which makes it the current
                // login, while AddTime keeps its first value.
                values.put("LoginTime", System.currentTimeMillis());
                db.Update("UserName=?", new String[]{String.valueOf(values.get("UserName"))}, values);
            } else {
                // The two stamps come from separate currentTimeMillis calls, so they can differ by
                // a millisecond.
                values.put("AddTime", System.currentTimeMillis());
                values.put("LoginTime", System.currentTimeMillis());
                db.Insert(values);
            }
        }
    }

    public void SaveRoleInfo(String ServerId, String RoleId, String RoleName, int RoleLevel) {
        // The current login is the row with the newest LoginTime; when no user is saved, nothing
        // is written.
        Map<String, String> currentLogin = getCurrentLogin("");
        if (currentLogin != null && currentLogin.size() > 0) {
            ContentValues values = new ContentValues();
            values.put("ServerId", ServerId);
            values.put("RoleId", RoleId);
            values.put("RoleName", RoleName);
            // Passed as an int but stored in a column declared TEXT in Fields.
            values.put("RoleLevel", RoleLevel);
            getDB().Update("UserName=?", new String[]{String.valueOf(currentLogin.get("UserName"))}, values);
        }
    }

    public Map<String, String> getRoleInfo(String UserName) {
        String field = "ServerId,RoleId,RoleName,RoleLevel";
        String where = String.format("UserName='%s'", String.valueOf(UserName).replace("'", "''"));
        return getDB().getOne(field, where, "ID ASC");
    }

    public Map<String, String> getCurrentLogin(String w) {
        if (w == null)
            w = "";
        GMSqliteBase db = getDB();
        // A null filter is first turned into an empty string; rows are read with all declared
        // columns, ordered by LoginTime descending, so the first is the most recent login.
        return db.getOne(db.GetFieldsString(), w, "LoginTime Desc");
    }

    public long getLoginUserId() {
        Map<String, String> user = getCurrentLogin("");
        long result = 0;
        if (user != null && user.size() > 0) {
            String user_id = user.get("UserId");
            if (user_id != null && !user_id.equals("") && user_id.length() != 0) {
                // Long.parseLong throws NumberFormatException on non-numeric text; with no user or
                // an empty UserId the result stays 0.
                result = Long.parseLong(user_id);
            }
        }
        return result;
    }

    public String getLoginUserName() {
        Map<String, String> user = getCurrentLogin("");
        String result = "";
        if (user != null && user.size() > 0) {
            result = user.get("UserName");
            if (result == null) {
                result = "";
            }
        }
        return result;
    }

    public String getLoginUserKey() {
        Map<String, String> user = getCurrentLogin("1=1");
        String result = "";
        if (user != null && user.size() > 0) {
            result = user.get("UserKey");
            if (result == null) {
                result = "";
            }
        }
        return result;
    }


    /**
     * 按登录时间倒序返回用户列表，RegType大于0时只返回该注册类型
     *
     * @return ArrayList<Map < String, String>>
     */
    public ArrayList<Map<String, String>> GetUserList(int RegType, int Limit) {
        String where = "";
        // A RegType of 0 or below adds no filter; RegType 2 with Limit 5 passes " RegType=2 " and
        // "5" to getList, newest login first.
        if (RegType > 0) {
            where = " RegType=" + RegType + " ";
        }
        GMSqliteBase db = getDB();
        return db.getList(db.GetFieldsString(), where, "LoginTime Desc", "" + Limit);
    }


    String GetUserKey(String UserName) {
        GMSqliteBase db = getDB();
        String where = String.format("UserName='%s'",
                String.valueOf(UserName).replace("'", "''")
        );

        // Takes the newest row by ID for that name, with single quotes in the name doubled, so a'b
        // becomes 'a''b'.
        Map<String, String> data = db.getOne("UserKey", where, "ID Desc");
        return data.get("UserKey");
    }

    public boolean deleteUserLogin(String UserName) {
        GMSqliteBase db = getDB();
        int deleted = 0;
        // A null or empty name skips the delete and returns false; otherwise the result is true
        // when Delete returns a nonzero count.
        if (UserName != null && UserName != "" && UserName.length() != 0) {
            deleted = db.Delete("UserName=?", new String[]{UserName});
        }
        return deleted != 0;
    }

    public void RemovePassword(String UserName) {
        GMSqliteBase db = getDB();
        ContentValues values = new ContentValues();
        // Only the stored password becomes an empty string; the rest of the row is kept, so the
        // user stays listed.
        values.put("Password", "");
        db.Update("UserName=?", new String[]{UserName}, values);
    }
}
