/*
 * Reads and writes an app's tokens row, matched by app_id, and maps the columns through DbMapper.
 * getTokenForApp opens its own readable connection. saveToken writes through the connection its
 * caller passes, so it joins any transaction the caller has open.
 */
package com.twilio.auth.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.storage.AppKeyData;

class TokenStore {
    private final DatabaseHelper dbHelper;

    TokenStore(@NonNull DatabaseHelper databaseHelper) {
        dbHelper = databaseHelper;
    }

    /**
     * Returns the first matching row as AppKeyData, or null when the app has no token row.
     */
    AppKeyData getTokenForApp(@NonNull String appId) {
        ValidationUtils.throwIfNull(appId, "app id can't be null");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("tokens", new String[] {"name", "app_id",
            "digits", "encrypted_seed", "serial_id",
                "token_id", "token_internal_id", "version"},
            "app_id = ? ",
            new String[] {appId}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return DbMapper.tokenFromCursor(cursor);
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Chooses insert or update by looking the app up first, so each app keeps a single token row
     * matched by app_id. The update also rewrites token_internal_id, the table's primary key.
     */
    protected void saveToken(@NonNull SQLiteDatabase db, @NonNull AppKeyData appKeyData, @NonNull String appId) {
        ContentValues tokenValues = DbMapper.toTokenValues(appKeyData, appId);
        if (getTokenForApp(appId) == null) {
            insertToken(db, tokenValues);
        } else {
            updateToken(db, tokenValues, appId);
        }
    }

    private void insertToken(SQLiteDatabase db, ContentValues tokenValues) {
        db.insertOrThrow("tokens", null, tokenValues);
    }

    private void updateToken(SQLiteDatabase db, ContentValues tokenValues, String appId) throws TwilioException {
        db.update("tokens", tokenValues,
            "app_id = ? ",
            new String[] {appId});
    }

}
