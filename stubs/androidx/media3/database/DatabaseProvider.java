// Stand-in for androidx.media3.database.DatabaseProvider (media3 is not served): the SQLite database
// that media3's stores (here the download index) keep their tables in.
package androidx.media3.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {
    SQLiteDatabase getWritableDatabase();
}
