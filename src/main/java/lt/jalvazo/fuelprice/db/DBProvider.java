/*
 * Exposes the Prices table through a ContentProvider. Each URI is matched either to the whole
 * table or to one row by numeric id. Query, insert, update and delete then run on the database
 * held by the DBHelper that onCreate creates and opens. The data operations all read the dbh
 * field, so they depend on onCreate having succeeded first. Cursors from table and row queries are
 * registered for change notification on the requested URI. Insert and update accept only the
 * whole-table URI, and any unmatched URI raises SQLException.
 */
package lt.jalvazo.fuelprice.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class DBProvider extends ContentProvider {

    private static final String TAG = "fuelprice.db_provider";
    private static final boolean DEBUG = false;
    //Used for the UriMatcher
    private static final int PRICES = 1;
    private static final int PRICES_ID = 2;
    private static final int SQL = 3;

    /**
     * Maps "<authority>/Prices" to PRICES and "<authority>/Prices/<digits>" to PRICES_ID. The #
     * wildcard matches only a numeric segment, so "Prices/abc" gives NO_MATCH and each operation
     * throws.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(DBContract.AUTHORITY, DBContract.Prices.TABLE, PRICES);
        uriMatcher.addURI(DBContract.AUTHORITY, DBContract.Prices.TABLE + "/#", PRICES_ID);
    }

    private DBHelper dbh;

    @Override
    public boolean onCreate() {

        // The database is created before it is opened. Either failure is rethrown as an Error, so
        // the provider never comes up with a database it could not create or open.
        dbh = new DBHelper(getContext());
        try {
            dbh.createDataBase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }
        try {
            dbh.openDataBase();
        } catch (Exception e) {
            throw new Error("Unable to open database");
        }

        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor cursor;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbh.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case PRICES:
                queryBuilder.setTables(DBContract.Prices.TABLE);
                // Whole-table queries without an explicit order fall back to sorting by the
                // country column.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = DBContract.Prices.ORDER;
                }
                break;
            case PRICES_ID:
                queryBuilder.setTables(DBContract.Prices.TABLE);
                // For ".../Prices/5" this adds "_id = 5". SQLiteQueryBuilder ANDs any caller
                // selection onto this clause, and the # pattern guarantees the segment is digits
                // only.
                queryBuilder.appendWhere(DBContract.Prices._ID + " = " + uri.getLastPathSegment());
                break;
            case SQL:
                cursor = db.rawQuery(selection, selectionArgs);
                return cursor;
            default:
                throw new SQLException("Unsupported URI: " + uri);
        }

        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to this URI, so it is signalled when a change notification for the URI
        // goes through the content resolver.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int deleteCount = 0;
        SQLiteDatabase db = dbh.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case PRICES:
                deleteCount = db.delete(DBContract.Prices.TABLE,
                        selection,
                        selectionArgs);
                break;
            case PRICES_ID:
                String id = uri.getLastPathSegment();
                // For ".../Prices/5" with selection "eu=1", the where clause becomes "_id=5 AND
                // (eu=1)". Without a selection it is just "_id=5". The selection arguments fill
                // placeholders in the caller's part only.
                deleteCount = db.delete(DBContract.Prices.TABLE, DBContract.Prices._ID + "=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new SQLException("Unsupported URI: " + uri);
        }
        return deleteCount;

    }

    @Override
    public String getType(Uri uri) {

        return "";

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbh.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case PRICES:
                // Inserts are accepted only through the whole-table URI. The result is that URI
                // with the new row id appended, for example ".../Prices/12".
                long id = db.insert(DBContract.Prices.TABLE, null, values);
                //On unsuccessful insert, returns -1
                return ContentUris.withAppendedId(uri, id);
            default:
                throw new SQLException("Unsupported URI: " + uri);
        }

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        SQLiteDatabase db = dbh.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case PRICES:
                // Returns the number of rows changed. A row-id URI is not handled here and falls
                // through to the exception below.
                return db.update(DBContract.Prices.TABLE,
                        values,
                        selection,
                        selectionArgs);
            default:
                throw new SQLException("Unsupported URI: " + uri);
        }

    }

}
