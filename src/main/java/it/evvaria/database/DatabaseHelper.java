/*
 * Creates and upgrades the local SQLite database "BeesSmart" at version 4, with three tables:
 * user_bee for user profiles, actuators, and widgets. It also offers write helpers for widget and
 * user rows. onCreate builds the full current schema, while onUpgrade brings an older file to the
 * same shape step by step, so a change to a column or table must be made in both places. Every
 * helper takes an already open SQLiteDatabase, so the caller chooses the handle and when to close
 * it.
 */
package it.evvaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  public DatabaseHelper(Context context) {
    // Raising this version number is what makes SQLiteOpenHelper call onUpgrade on existing
    // installs.
    super(context, "BeesSmart", null, 4);
  }

  @Override public void onCreate(SQLiteDatabase db) {


    db.execSQL("" + "CREATE TABLE IF NOT EXISTS user_bee (id INTEGER PRIMARY KEY AUTOINCREMENT   NOT NULL , "
        + "firstname VARCHAR, lastname VARCHAR, email VARCHAR," + "image INTEGER, timezone VARCHAR, locale VARCHAR, "
        + "amb INTEGER," + "token VARCHAR UNIQUE," + "first INTEGER," + "position VARCHAR,"
        + "isAuthorized INTEGER" + ")");

    db.execSQL("" + "CREATE TABLE IF NOT EXISTS actuators (id INTEGER PRIMARY KEY  NOT NULL ,sg_serial VARCHAR," +
        "sb_serial VARCHAR," +
        "device_id VARCHAR," +
        "sg_ip VARCHAR," +
        "actuator_id INTEGER UNIQUE," +
        "name VARCHAR, " +
        "status INTEGER," +
        " type INTEGER, " +
        "configuration VARCHAR," +
        "prototype_id INTEGER," +
        "user_id INTEGER)");

    db.execSQL("" + "CREATE TABLE IF NOT EXISTS widgets (id INTEGER PRIMARY KEY AUTOINCREMENT ," +
        "widgetId INTEGER ," +
        "actuator_id INTEGER ," +
        "name VARCHAR," +
        "status INTEGER," +
        "user_id INTEGER," +
        "token VARCHAR)");

  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The steps are cumulative: a version-1 file runs all three blocks, while a version-3 file
    // runs only the widgets block. Any error from the ALTER is swallowed, for example when the
    // column already exists.
    if (oldVersion < 2) {
      try {
        db.execSQL("" + "ALTER TABLE user_bee ADD COLUMN isAuthorized INTEGER ;");
      } catch (Exception e) {
      }
    }
    if (oldVersion < 3) {


      // This uses the same column set as onCreate, and IF NOT EXISTS leaves an existing table
      // untouched.
      db.execSQL("" + "CREATE TABLE IF NOT EXISTS actuators (id INTEGER PRIMARY KEY  NOT NULL ,sg_serial VARCHAR," +
          "sb_serial VARCHAR," +
          "device_id VARCHAR," +
          "sg_ip VARCHAR," +
          "actuator_id INTEGER UNIQUE,name VARCHAR, status INTEGER, type INTEGER, configuration VARCHAR,prototype_id INTEGER,user_id INTEGER)");
    }
    if (oldVersion < 4) {

      db.execSQL("" + "CREATE TABLE IF NOT EXISTS widgets (id INTEGER PRIMARY KEY AUTOINCREMENT ," +
          "widgetId INTEGER ," +
          "actuator_id INTEGER ," +
          "name VARCHAR," +
          "status INTEGER," +
          "user_id INTEGER," +
          "token VARCHAR)");

    }
  }

  /**
   * inserisce un widget nel db
   *
   * @param db           database cui inserire i dati
   * @param widgetId     id del widget sul sistema android
   * @param actuator_id  id dell attuatore su evvaria
   * @param name         nome del widget
   * @param user_id      token dell'utente, salvato nella colonna token
   */
  public void insertWidget(SQLiteDatabase db, int widgetId, int actuator_id, String name, String user_id) {
    // status and user_id are not set here, so they stay NULL in the new row. widgetId has no
    // unique constraint, so inserting the same id twice gives two rows.
    ContentValues contentValues = new ContentValues();
    contentValues.put("widgetId", widgetId);
    contentValues.put("actuator_id", actuator_id);
    contentValues.put("token", user_id);
    contentValues.put("name", name);
     db.insert("widgets", null, contentValues);
  }

  public void updateWidgetName(SQLiteDatabase db, int widgetId, String name) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("widgetId", widgetId);
    contentValues.put("name", name);
    // Rows are matched by widgetId, so every row sharing that id is renamed. If none matches, no
    // row is inserted.
    db.update("widgets", contentValues, "widgetId=?", new String[] {widgetId + ""});
  }

  public void updateUser(SQLiteDatabase db, String token, String firstname, String lastname, String timezone, String locale, int isAuthorized) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("firstname", firstname);
    contentValues.put("lastname", lastname);
    contentValues.put("timezone", timezone);
    contentValues.put("locale", locale);
    contentValues.put("isAuthorized", isAuthorized);
    // Only the profile fields of rows whose token equals the given one change; email, image,
    // position and the other columns keep their values.
    db.update("user_bee", contentValues, "token=?",
        new String[] {token});
  }
}
