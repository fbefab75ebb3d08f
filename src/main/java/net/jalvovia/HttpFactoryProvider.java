package net.jalvovia;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import s0.g_2;
import s0.p_2;

import t0.q_2;
import t0.s_2;

/**
 * All methods are static synchronized on the class, so each lazy field is created once; nested
 * getters re-enter the same lock.
 */
public class HttpFactoryProvider {

    private static g_2.a_2 httpDataSourceFactory;
    private static g_2.a_2 dataSourceFactory;
    @SuppressLint("UnsafeOptInUsageError")
    private static r0.b_2 databaseProvider;
    private static File downloadDirectory;
    @SuppressLint("UnsafeOptInUsageError")
    private static t0.a_2 downloadCache;

    // Cache-backed factory that reads through to the given upstream factory
    private static t0.c_2.c_3 newCacheBuilder(g_2.a_2 dataSourceFactory,
                                              t0.a_2 cacheDataSource) {
        return new t0.c_2.c_3()
                .d(cacheDataSource)
                .g(dataSourceFactory)
                .e(null)
                .f(2);
    }

    public synchronized static g_2.a_2 getDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {
            // Only the application context is kept, so the cached factory holds no Activity; later
            // calls ignore their context.
            context = context.getApplicationContext();
            httpDataSourceFactory = newCacheBuilder(new p_2.a_2(context, getHttpDataSourceFactory(context)),
                    getDownloadCache(context));
        }
        return httpDataSourceFactory;
    }

    private static synchronized r0.b_2 getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new r0.c_2(context);
        }
        return databaseProvider;
    }

    private synchronized static t0.a_2 getDownloadCache(Context context) {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(context), "downloads");
            downloadCache =
                    new s_2(
                            downloadContentDirectory, new q_2(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            // getExternalFilesDir returns null when external storage is unavailable; in that case
            // fall back to internal storage.
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    public synchronized static g_2.a_2 getHttpDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            // The first call installs a process-wide default CookieHandler, replacing any set
            // before, that accepts cookies only from the server that sent them.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            dataSourceFactory = new s0.q_2.b_2();
        }
        return dataSourceFactory;
    }
}
