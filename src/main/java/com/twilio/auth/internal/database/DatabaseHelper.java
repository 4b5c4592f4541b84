/*
 * Opens the SQLite file at schema version 4, creates the devices, apps and tokens tables on a
 * fresh install and migrates older files step by step. Each apps row references a device and each
 * tokens row references an app with ON DELETE and ON UPDATE CASCADE. Foreign key enforcement is
 * switched on when a connection is configured or opened, so deleting a device also removes its
 * apps and their tokens. The preferences, cipher and key manager are used only by the version 2
 * migration, which moves secrets from preferences into encrypted device columns. Each migration
 * step runs in its own transaction and rethrows any failure as TwilioException with code -7.
 */
package com.twilio.auth.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.storage.PreferenceDecryptor;
import com.twilio.auth.internal.token.TokenStore;

import java.security.Key;

public class DatabaseHelper extends SQLiteOpenHelper {
    protected final SharedPreferences prefs;
    protected final AESCipher cipher;
    protected final SecretKeyManager keyManager;

    public DatabaseHelper(Context context, SharedPreferences prefs, AESCipher cipher, SecretKeyManager keyManager) {
        super(context,"twilio-auth.db", null, 4);
        this.prefs = prefs;
        this.cipher = cipher;
        this.keyManager = keyManager;
    }

    /**
     * onConfigure is only invoked from API 16 onward, so foreign keys are also enabled here to
     * cover older platforms.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        setForeignKeys(db, true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        setForeignKeys(db, true);
    }

    /**
     * Builds the full version 4 schema directly, so a fresh install runs no migration; the devices
     * table already has the columns that versions 2 and 3 add.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE devices (device_id TEXT PRIMARY KEY,authy_id TEXT,user_id TEXT,encrypted_master_token TEXT,encrypted_private_rsa_key TEXT )");
        sqLiteDatabase.execSQL("CREATE TABLE apps (app_id TEXT PRIMARY KEY,device_id TEXT,FOREIGN KEY(device_id) REFERENCES devices(device_id) ON DELETE CASCADE ON UPDATE CASCADE )");
        sqLiteDatabase.execSQL("CREATE TABLE tokens (token_internal_id TEXT PRIMARY KEY,serial_id INTEGER,token_id INTEGER,name TEXT,digits INTEGER,encrypted_seed TEXT,version TEXT,app_id TEXT,FOREIGN KEY(app_id) REFERENCES apps(app_id) ON DELETE CASCADE ON UPDATE CASCADE )");
    }

    /**
     * The cases have no break, so each upgrade runs every later step in order. From version 2,
     * migrateV2 and then migrateV3 run; from version 1, all three run. Any other old version
     * reaches default and changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int currentVersion) {
        switch (oldVersion) {
            case 1:
                migrateV1(sqLiteDatabase);
            case 2:
                migrateV2(sqLiteDatabase);
            case 3:
                migrateV3(sqLiteDatabase);
            default:
                break;
        }
    }

    protected void migrateV1(SQLiteDatabase db) {
        rebuildAppsAndTokens(db);
    }

    protected void migrateV2(SQLiteDatabase db) {
        addEncryptedColumns(db);
    }

    /**
     * Recreates apps and tokens with their foreign key clauses. Rows are copied into backup
     * tables, both tables are dropped and recreated, then the rows are copied back and the backups
     * dropped. setTransactionSuccessful is the last step, so an exception anywhere rolls the whole
     * rebuild back in endTransaction.
     */
    private void rebuildAppsAndTokens(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            final String backupAppsId = "apps_backup";
            final String backupTokensId = "tokens_backup";

            //Backup for information
            db.execSQL("CREATE TABLE apps_backup (app_id TEXT PRIMARY KEY,device_id TEXT)");
            db.execSQL("INSERT INTO apps_backup SELECT app_id, device_id FROM apps");
            db.execSQL("CREATE TABLE tokens_backup (token_internal_id TEXT PRIMARY KEY,serial_id INTEGER,token_id INTEGER,name TEXT,digits INTEGER,encrypted_seed TEXT,version TEXT,app_id TEXT)");
            db.execSQL("INSERT INTO tokens_backup SELECT token_internal_id, serial_id, token_id, name, digits, encrypted_seed, version, app_id  FROM tokens");

            db.execSQL("DROP TABLE apps");
            db.execSQL("DROP TABLE tokens");

            db.execSQL("CREATE TABLE apps (app_id TEXT PRIMARY KEY,device_id TEXT,FOREIGN KEY(device_id) REFERENCES devices(device_id) ON DELETE CASCADE ON UPDATE CASCADE )");
            db.execSQL("CREATE TABLE tokens (token_internal_id TEXT PRIMARY KEY,serial_id INTEGER,token_id INTEGER,name TEXT,digits INTEGER,encrypted_seed TEXT,version TEXT,app_id TEXT,FOREIGN KEY(app_id) REFERENCES apps(app_id) ON DELETE CASCADE ON UPDATE CASCADE )");

            db.execSQL("INSERT INTO apps SELECT app_id,device_id FROM apps_backup");
            db.execSQL("INSERT INTO tokens SELECT token_internal_id, serial_id, token_id, name, digits, encrypted_seed, version, app_id  FROM tokens_backup");

            db.execSQL("DROP TABLE " + backupAppsId);
            db.execSQL("DROP TABLE " + backupTokensId);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the two encrypted columns, then fills them for the first device row only. The master
     * token read from preferences and the private RSA key read through PreferenceDecryptor are
     * each encrypted with the key manager's secret key. An empty or null value is skipped, and the
     * row is updated only when at least one value was produced. With no device rows, only the
     * columns are added.
     */
    private void addEncryptedColumns(SQLiteDatabase db) {
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String encryptedColumn = "encrypted_master_token TEXT";
            db.execSQL("ALTER TABLE " + "devices" + " ADD COLUMN " + encryptedColumn);
            encryptedColumn = "encrypted_private_rsa_key TEXT";
            db.execSQL("ALTER TABLE " + "devices" + " ADD COLUMN " + encryptedColumn);

            cursor = db.query("devices", new String[] {"device_id"},
                null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

                TokenStore tokenStore = new TokenStore(prefs);
                PreferenceDecryptor preferenceDecryptor = new PreferenceDecryptor(prefs);

                ContentValues values = new ContentValues();

                // The same key is passed both to read the preference values and to encrypt the new
                // column values.
                Key encryptionKey = keyManager.getSecretKey();
                String masterToken = tokenStore.loadToken(encryptionKey);
                if (!TextUtils.isEmpty(masterToken)) {
                    final String encryptedString = cipher.encrypt(encryptionKey, masterToken);
                    values.put("encrypted_master_token", encryptedString);
                }

                String rsaKey = preferenceDecryptor.getDecryptedString(encryptionKey, "privateRsaKey");
                if (!TextUtils.isEmpty(rsaKey)) {
                    final String encryptedString = cipher.encrypt(encryptionKey, rsaKey);
                    values.put("encrypted_private_rsa_key", encryptedString);
                }

                if (values.size() > 0) {
                    db.update("devices", values,
                        "device_id = ?", new String[]{deviceId});
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected void migrateV3(SQLiteDatabase db) {
        addUserIdColumn(db);
    }

    private void addUserIdColumn(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            String userIdColumn = "user_id TEXT";
            db.execSQL("ALTER TABLE " + "devices" + " ADD COLUMN " + userIdColumn);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
        }
    }

    protected void setForeignKeys(SQLiteDatabase db, boolean value) {
        if (!db.isReadOnly()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                db.execSQL(value ? "PRAGMA foreign_keys=ON;" : "PRAGMA foreign_keys=OFF;");
            } else {
                db.setForeignKeyConstraintsEnabled(value);
            }
        }
    }
}
