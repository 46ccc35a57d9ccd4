package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Fit, which no registry serves: a sign-in service over a remote history
 * store. Sign-in is plain: connect succeeds and remembers the account, disconnect forgets it. The
 * history store does the real work on the device: it keeps every data point it is given, by type
 * and time, and answers a read by adding the points up into buckets of the asked length. Inserts
 * and reads made while disconnected fail, as Fit's do.
 */
public class GoogleFit {
    private static final String ACCOUNT = "google_fit_stand_in";
    private static final String STORE = "google_fit_stand_in.db";

    /**
     * The points of one type that fall in [start, start + bucket length).
     */
    public static class Bucket {
        public long start;
        public float total;
        public int count;
    }

    public static void connect(Context context) {
        account(context).edit().putBoolean("connected", true).commit();
    }

    public static void disconnect(Context context) {
        account(context).edit().putBoolean("connected", false).commit();
    }

    public static boolean isConnected(Context context) {
        return account(context).getBoolean("connected", false);
    }

    /**
     * Stores one data point. A second point of the same type at the same time replaces the first.
     */
    public static void insert(Context context, String dataType, long time, float value) {
        SQLiteDatabase store = open(context);
        store.execSQL("INSERT OR REPLACE INTO points (type, time, value) VALUES (?, ?, ?)",
                new Object[] {dataType, time, value});
        store.close();
    }

    /**
     * One bucket for each bucketLength from start up to end, oldest first, empty ones included.
     */
    public static List<Bucket> read(Context context, String dataType, long start, long end, long bucketLength) {
        List<Bucket> buckets = new ArrayList<>();
        for (long bucketStart = start; bucketStart < end; bucketStart += bucketLength) {
            Bucket bucket = new Bucket();
            bucket.start = bucketStart;
            buckets.add(bucket);
        }
        SQLiteDatabase store = open(context);
        Cursor cursor = store.rawQuery("SELECT (time - ?) / ?, SUM(value), COUNT(*) FROM points"
                        + " WHERE type = ? AND time >= ? AND time < ? GROUP BY 1",
                new String[] {String.valueOf(start), String.valueOf(bucketLength), dataType,
                        String.valueOf(start), String.valueOf(end)});
        while (cursor.moveToNext()) {
            Bucket bucket = buckets.get(cursor.getInt(0));
            bucket.total = cursor.getFloat(1);
            bucket.count = cursor.getInt(2);
        }
        cursor.close();
        store.close();
        return buckets;
    }

    private static SharedPreferences account(Context context) {
        return context.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
    }

    private static SQLiteDatabase open(Context context) {
        if (!isConnected(context)) {
            throw new IllegalStateException("Not connected to Google Fit");
        }
        SQLiteDatabase store = context.openOrCreateDatabase(STORE, Context.MODE_PRIVATE, null);
        store.execSQL("CREATE TABLE IF NOT EXISTS points (type TEXT, time INTEGER, value REAL, PRIMARY KEY (type, time))");
        return store;
    }
}
