package com.sollanor.perfectcinch;

import android.database.sqlite.SQLiteDatabase;

import com.orm.SugarApp;
import com.orm.SugarConfig;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Sugar's application. Sugar creates its tables from the record classes it finds by scanning the
 * APK's dex, which not every runtime allows, so the tables ship as assets/schema.sql and are
 * created here, before Sugar opens a database that does not exist yet. The database then already
 * has Sugar's version, and Sugar's own table scan never runs.
 */
public class CinchApplication extends SugarApp {

    @Override
    public void onCreate() {
        File file = getDatabasePath(SugarConfig.getDatabaseName(this));
        if (!file.exists()) {
            SQLiteDatabase database = openOrCreateDatabase(file.getName(), MODE_PRIVATE, null);
            try {
                Scanner statements = new Scanner(getAssets().open("schema.sql"), "UTF-8").useDelimiter(";");
                while (statements.hasNext()) {
                    String statement = statements.next().trim();
                    if (!statement.isEmpty()) {
                        database.execSQL(statement);
                    }
                }
                statements.close();
            } catch (IOException e) {
                throw new IllegalStateException("assets/schema.sql can't be read", e);
            }
            database.setVersion(SugarConfig.getDatabaseVersion(this));
            database.close();
        }
        super.onCreate();
    }
}
