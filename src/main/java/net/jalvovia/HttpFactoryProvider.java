/*
 * Builds and keeps process-wide media3 data source factories so that playback reads through one
 * on-disk cache. getDataSourceFactory wraps a DefaultDataSource in a CacheDataSource over a
 * SimpleCache in an app-specific directory, and the DefaultDataSource uses the HTTP factory for
 * network reads. Each piece is created lazily on first use, then reused, under class-level locks.
 */
package net.jalvovia;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

public class HttpFactoryProvider {

    private static DataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory dataSourceFactory;
    @SuppressLint("UnsafeOptInUsageError")
    private static DatabaseProvider databaseProvider;
    private static File downloadDirectory;
    @SuppressLint("UnsafeOptInUsageError")
    private static Cache downloadCache;

    // Cache-backed factory that reads through to the given upstream factory
    private static CacheDataSource.Factory newCacheBuilder(DataSource.Factory dataSourceFactory,
                                              Cache cacheDataSource) {
        // A null write sink factory makes the cache read-only: data already cached is served, but
        // new upstream data is not written to it.
        return new CacheDataSource.Factory()
                .setCache(cacheDataSource)
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(2);
    }

    public synchronized static DataSource.Factory getDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {
            // The application context is stored instead, because the factory lives in a static
            // field for the life of the process.
            context = context.getApplicationContext();
            // These nested calls take the same class lock again, which Java allows because
            // synchronized locks are reentrant.
            httpDataSourceFactory = newCacheBuilder(new DefaultDataSource.Factory(context, getHttpDataSourceFactory(context)),
                    getDownloadCache(context));
        }
        return httpDataSourceFactory;
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private synchronized static Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // SimpleCache allows only one instance per directory at a time, so this single static
            // instance must be the only one opened on the downloads folder. NoOpCacheEvictor never
            // removes content.
            File downloadContentDirectory = new File(getDownloadDirectory(context), "downloads");
            downloadCache =
                    new SimpleCache(
                            downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // storage is used instead.
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    public synchronized static DataSource.Factory getHttpDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            // Installs the cookie manager as the process-wide default handler, accepting cookies
            // only from the server that set them.
            CookieHandler.setDefault(cookieManager);
            dataSourceFactory = new DefaultHttpDataSource.Factory();
        }
        return dataSourceFactory;
    }
}
