/*
 * Creates and opens a local SQLite store through SQLiteOpenHelper: the constructor fixes the file
 * name and schema version, onCreate builds five fixed tables the first time the file is made, and
 * the static createMessageTable methods add message tables under caller-chosen names. Those static
 * methods take a database the caller has already opened and can run at any time after creation.
 * Every statement uses IF NOT EXISTS, so repeated calls leave existing tables and their rows
 * untouched.
 */
package com.velleRia.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ImDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper records this number in the file and calls onUpgrade only when it is higher
     * than the stored one, so edits to onCreate reach existing installs only after raising it.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The null cursor factory selects the default cursor; the file is opened lazily on the first
     * getWritableDatabase or getReadableDatabase call, which is when onCreate runs for a new file.
     */
    public ImDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // SQLite gives VARCHAR(n) columns text affinity and does not enforce the 64 limit, so
        // longer ids are stored whole.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "userInfo"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "userId" + " VARCHAR(64), "
                + "userName" + " VARCHAR(64), "
                + "categoryId" + " INTEGER,"
                + "portrailUrl" + " TEXT, "
                + "updateTime" + " INTEGER, "
                + "userSettings" + " TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "groupInfo"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "groupId" + " VARCHAR(64), "
                + "groupName" + " VARCHAR(64),"
                + "categoryId" + " INTEGER, "
                + "updateTime" + " INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "discussionInfo"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "discussionId" + " VARCHAR(64), "
                + "discussionName" + " VARCHAR(64),"
                + "categoryId" + " INTEGER, "
                + "memberCount" + " INTEGER, "
                + "ownerId" + " VARCHAR(64),"
                + "discussionMembers" + " TEXT, "
                + "discussionSetting" + " TEXT, "
                + "createTime" + " INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "version"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "databaseVersion" + " VARCHAR(64)," +
                "sdkVersion" + " VARCHAR(64), "
                + "createTime" + " INTEGER)");

        // lastTime and topTime have text affinity, so numbers inserted there are kept as text and
        // sort as strings, e.g. '9' orders after '10'.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "conversation"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "targetId" + " VARCHAR(64), " + "conversationTitle"
                + " VARCHAR(64), " + "categoryId" + " INTEGER, "
                + "draftMsg" + " TEXT, "
                + "isTop" + " INTEGER, "
                + "lastTime" + " TEXT, "
                + "topTime" + " TEXT, "
                + "msgUnRead" + " INTEGER)");
    }

    /**
     * Reached only when DATABASE_VERSION is greater than the version recorded in the file; with
     * the value 1 an existing file never calls it.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The table name is joined into the SQL text as given, so it must be a valid SQLite
     * identifier; a name with spaces or quotes makes execSQL throw an SQLException. The BOOLEAN
     * column gets numeric affinity, so true and false are stored as 1 and 0.
     */
    public static void createMessageTableV1(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "msgId" + " VARCHAR(64), "
                + "targetId" + " VARCHAR(64), "
                + "senderId" + " VARCHAR(64),"
                + "nickName" + " VARCHAR(64),"
                + "categoryId" + " INTEGER, "
                + "isFromMySelf" + " BOOLEAN, "
                + "sendTime" + " TEXT, "
                + "receiveTime" + " TEXT,"
                + "msgType" + " INTEGER, "
                + "content" + " TEXT, "
                + "readStatus" + " INTEGER, "
                + "sendStatus" + " INTEGER, "
                + "path" + " TEXT, "
                + "parentID" + " VARCHAR(64), "
                + "extmsg" + " TEXT, "
                + "extmsg2" + " TEXT)");
    }

    /**
     * Same columns and affinities as V1: SQLite type names are case-insensitive, so Varchar and
     * VARCHAR both give text affinity.
     */
    public static void createMessageTableV2(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "msgId" + " Varchar(64), "
                + "targetId" + " VARCHAR(64), "
                + "senderId" + " VARCHAR(64),"
                + "nickName" + " VARCHAR(64),"
                + "categoryId" + " INTEGER, "
                + "isFromMySelf" + " BOOLEAN, "
                + "sendTime" + " TEXT, "
                + "receiveTime" + " TEXT,"
                + "msgType" + " INTEGER, "
                + "content" + " TEXT, "
                + "readStatus" + " INTEGER, "
                + "sendStatus" + " INTEGER, "
                + "path" + " TEXT, "
                + "parentID" + " VARCHAR(64), "
                + "extmsg" + " TEXT, "
                + "extmsg2" + " TEXT)");
    }

    /**
     * Differs from V1 and V2 only in categoryId, declared VARCHAR(64), so a value inserted as 3 is
     * kept as the text '3' and compares as text.
     */
    public static void createMessageTableV3(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "msgId" + " VARCHAR(64), "
                + "targetId" + " VARCHAR(64), "
                + "senderId" + " VARCHAR(64), "
                + "nickName" + " VARCHAR(64),"
                + "categoryId" + " VARCHAR(64), "
                + "isFromMySelf" + " BOOLEAN, "
                + "sendTime" + " TEXT, "
                + "receiveTime" + " TEXT, "
                + "msgType" + " INTEGER, "
                + "content" + " TEXT, "
                + "readStatus" + " INTEGER, "
                + "sendStatus" + " INTEGER, "
                + "path" + " TEXT, "
                + "parentID" + " VARCHAR(64), "
                + "extmsg" + " TEXT, "
                + "extmsg2" + " TEXT)");
    }

    /**
     * Issues the same statement as V3.
     */
    public static void createMessageTableV4(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "msgId" + " VARCHAR(64), "
                + "targetId" + " VARCHAR(64), "
                + "senderId" + " VARCHAR(64), "
                + "nickName" + " VARCHAR(64),"
                + "categoryId" + " VARCHAR(64), "
                + "isFromMySelf" + " BOOLEAN, "
                + "sendTime" + " TEXT, "
                + "receiveTime" + " TEXT, "
                + "msgType" + " INTEGER, "
                + "content" + " TEXT, "
                + "readStatus" + " INTEGER, "
                + "sendStatus" + " INTEGER, "
                + "path" + " TEXT, "
                + "parentID" + " VARCHAR(64), "
                + "extmsg" + " TEXT, "
                + "extmsg2" + " TEXT)");
    }

    /**
     * Issues the same statement as V3 and V4; because of IF NOT EXISTS, calling any version on a
     * name that already exists keeps that table's first schema, e.g. a table made by V1 keeps an
     * INTEGER categoryId.
     */
    public static void createMessageTableV5(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "msgId" + " VARCHAR(64), "
                + "targetId" + " VARCHAR(64), "
                + "senderId" + " VARCHAR(64), "
                + "nickName" + " VARCHAR(64),"
                + "categoryId" + " VARCHAR(64), "
                + "isFromMySelf" + " BOOLEAN, "
                + "sendTime" + " TEXT, "
                + "receiveTime" + " TEXT, "
                + "msgType" + " INTEGER, "
                + "content" + " TEXT, "
                + "readStatus" + " INTEGER, "
                + "sendStatus" + " INTEGER, "
                + "path" + " TEXT, "
                + "parentID" + " VARCHAR(64), "
                + "extmsg" + " TEXT, "
                + "extmsg2" + " TEXT)");
    }
}
