/*
 * Keeps the registered user in a one-table SQLite database. RegisterActivity writes the row with
 * addUser, updateUser rewrites the row matching a uid, getUserDetails reads a row back as a map,
 * and deleteUsers empties the table. Inserts and updates both go through the values helper, so
 * they write the same six columns.
 */
package info.androidhive.CJCUmedicalCarefully.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The local user table: the one registered user of this device.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "android_api";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USER = "user";
    /**
     * This order is both the query's projection and the map keys in getUserDetails, so cursor
     * column i is always COLUMNS[i].
     */
    private static final String[] COLUMNS = {"name", "email", "uid", "cellphone", "birthday", "sex"};

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // email is UNIQUE, so a second addUser with the same email fails the insert.
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        db.execSQL("CREATE TABLE " + TABLE_USER + "(id INTEGER PRIMARY KEY, name TEXT, email TEXT UNIQUE,"
                + " uid TEXT, cellphone TEXT, birthday TEXT, sex TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the stored user and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    public void addUser(String name, String email, String uid, String cellphone, String birthday, String sex) {
        getWritableDatabase().insert(TABLE_USER, null, values(name, email, cellphone, birthday, sex, uid));
    }

    public void updateUser(String name, String email, String cellphone, String birthday, String sex, String uid) {
        getWritableDatabase().update(TABLE_USER, values(name, email, cellphone, birthday, sex, uid),
                "uid = ?", new String[]{uid});
    }

    private ContentValues values(String name, String email, String cellphone, String birthday, String sex, String uid) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        values.put("uid", uid);
        values.put("cellphone", cellphone);
        values.put("birthday", birthday);
        values.put("sex", sex);
        return values;
    }

    /**
     * The stored user as column name to value; empty when nobody is stored.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        Cursor cursor = getReadableDatabase().query(TABLE_USER, COLUMNS, null, null, null, null, null);
        // Reads only the first row. With an empty table the map comes back empty, which callers
        // treat as nobody stored.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < COLUMNS.length; i++) {
                user.put(COLUMNS[i], cursor.getString(i));
            }
        }
        cursor.close();
        return user;
    }

    public void deleteUsers() {
        getWritableDatabase().delete(TABLE_USER, null, null);
    }
}
