package ralterel.sdk;

import push.sdk.adid.AdIdConnection;
import push.sdk.adid.AdIdInfo;
import push.sdk.adid.AdIdServiceProxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.internal.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Various methods which are not related to push notifications
 */
public class SdkUtils {

    /**
     * tokenId and apiKey start as null and websiteId as 0 until their setters run.
     * getIdentityParams sends whatever they hold at that moment.
     */
    public static String tokenId, apiKey;
    public static int websiteId;

    /**
     * This method receives store
     * subscriber id and save it locally in memory
     * per process
     */
    public static void setTokenId(@NonNull String tokenId) {
        // This is kept in memory only, so each new process has no token id until this is called
        // again.
        SdkUtils.tokenId = tokenId;
    }

    /**
     * This method receives the api key, saves it
     * in shared preferences and keeps it in memory
     */
    public static void saveApiKey(@NonNull Context context, @NonNull String apiKey) {
        // getApiKey reads the same preferences name "name" and key "api_key", so any change here
        // must be made there too.
        SharedPreferences sh = context.getSharedPreferences("name", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sh.edit();
        // apply() writes to disk in the background. The in-memory copy set below makes the key
        // visible to getApiKey at once.
        edit.putString("api_key", apiKey)
                .apply();
        SdkUtils.apiKey = apiKey;
    }

    /**
     * This method receives the website id
     * and keeps it in memory
     */
    public static void setWebsiteId(int websiteId) {
        SdkUtils.websiteId = websiteId;
    }

    /**
     * This method retrieves saved app api key.
     * if it is not in memory, it is read from
     * shared preferences.
     *
     * @return application api key, or null if none was saved
     */
    public static String getApiKey(@NonNull Context context) {
        // An empty key in memory counts as unset and is reread from preferences. A key that was
        // never saved comes back as null.
        if (apiKey == null || apiKey.isEmpty()) {
            SharedPreferences sh = context.getSharedPreferences("name", Context.MODE_PRIVATE);
            apiKey = sh.getString("api_key", null);
        }
        return apiKey;
    }

    /**
     * This method retrieves current application's id
     *
     * @return website id
     */
    public static int getWebsiteId() {
        return websiteId;
    }

    /**
     * This reads the static fields directly rather than through getApiKey. api_key is null here
     * unless saveApiKey or getApiKey has already filled it in this process, and a websiteId never
     * set is sent as "0".
     */
    public static HashMap<String, String> getIdentityParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token_id", tokenId);
        params.put("api_key", apiKey);
        params.put("website_id", String.valueOf(websiteId));
        return params;
    }

    /**
     * Binds to the Google Play advertising id service and reads
     * the advertising id and the limit ad tracking flag.
     */
    @WorkerThread
    public static AdIdInfo fetchAdInfo(Context context) throws Exception {
        final AdIdInfo adIdInfo;

        // take() below blocks until the service connection hands over the binder.
        // ServiceConnection callbacks arrive on the main thread, so waiting there would never
        // return.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be called from the main thread");

        PackageManager pm = context.getPackageManager();
        // This throws PackageManager.NameNotFoundException when the Play Store package is not
        // installed, so no bind is attempted.
        pm.getPackageInfo("com.android.vending", 0);

        AdIdConnection connection = new AdIdConnection(null);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false result means no binding exists, so there is nothing to unbind and an
        // IOException is thrown instead.
        boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (bound) {
            try {
                // the connection's binder may only be taken once
                if (connection.retrieved)
                    throw new IllegalStateException();
                connection.retrieved = true;
                // Blocks until the service connects.
                AdIdServiceProxy service = new AdIdServiceProxy(connection.binderQueue.take());

                String id;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Both transactions must begin with this interface descriptor, and the
                    // remote side checks it before reading anything else.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // Code 1 replies with a string, which is kept as the id. Code 2 below
                    // replies with an int flag.
                    service.binder.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // payload is read.
                    reply.readException();
                    id = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                int limitAdTracking;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    data.writeInt(1);
                    service.binder.transact(2, data, reply, 0);
                    reply.readException();
                    limitAdTracking = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                // Any nonzero int means limit ad tracking is on.
                adIdInfo = new AdIdInfo(id, limitAdTracking != 0);
            } finally {
                // This runs whether the reads succeed or throw, so the binding never outlives
                // this call.
                context.unbindService(connection);
            }
        } else {
            throw new IOException("Google Play connection failed");
        }

        return adIdInfo;
    }

    /**
     * This method returns the file with the given name
     * in the files folder, creating it if create is set.
     *
     * @return File pointer
     * NULL if the file could not be created
     */
    public static File getFilesFile(@NonNull Context context, @NonNull String filename, boolean create) {
        Uri uri = Uri.fromFile(context.getFilesDir());
        Uri build = uri.buildUpon().appendPath(filename).build();
        File file = new File(build.getPath());
        try {
            // With create false the File is returned even when it does not exist. Callers only
            // find out when they open it.
            if (!file.exists() && create) {
                // The mkdirs result is ignored. If the folder is still missing, createNewFile
                // throws IOException and the method returns null.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This method returns the file at the given
     * absolute path, creating it if create is set.
     * returns null if the file could not be created
     */
    public static File getFile(@NonNull String path, boolean create) {
        File file = new File(path);
        try {
            if (!file.exists() && create) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This method returns the file with the given name
     * in the cache folder, creating it if create is set.
     *
     * @return File pointer
     * NULL if the file could not be created
     */
    public static File getCacheFile(@NonNull Context context, @NonNull String filename, boolean create) {
        Uri uri = Uri.fromFile(context.getCacheDir()); //gets ./app/cache path
        Uri build = uri.buildUpon().appendPath(filename).build();
        File file = new File(build.getPath());
        try {
            if (!file.exists() && create) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This method reads a file from the
     * files folder.
     *
     * @return String if file exists
     * NULL if file does not exist or cannot be read
     */
    public static String readFilesFile(@NonNull Context context, @NonNull String filename) {
        byte[] bytes;

        try {
            // create is false, so a missing file ends in FileNotFoundException and the method
            // returns null.
            FileInputStream fis = new FileInputStream(getFilesFile(context, filename, false));
            // The buffer is sized from available() and filled by a single read. The bytes are
            // decoded with the platform default charset, which is UTF-8 on Android.
            bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            return new String(bytes);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This method checks file existence in
     * absolute path if exists return file content as String
     * else return null
     */
    public static String readFile(@NonNull String path) {
        byte[] bytes;

        try {
            // A missing path ends in FileNotFoundException and the method returns null, as in
            // readFilesFile.
            FileInputStream fis = new FileInputStream(getFile(path, false));
            bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            return new String(bytes);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This method writes contents in files folder
     * if does not exist creates it.
     */
    public static void writeFilesFile(@NonNull Context context, @NonNull String filename, @NonNull String data) {
        // create is true, so the file is made first. The stream is not opened in append mode,
        // so old contents are replaced.
        try (FileOutputStream fos = new FileOutputStream(getFilesFile(context, filename, true))) {
            fos.write(data.getBytes());
            fos.flush();
        } catch (FileNotFoundException notFound) {
            try {
                File file = getFilesFile(context, filename, true);
                // This recurses only when both mkdirs and createNewFile made something new. On the
                // second attempt the folders exist and mkdirs returns false, so it cannot recurse
                // again. All IO errors end silently.
                if (file.getParentFile().mkdirs()) {
                    if (file.createNewFile())
                        writeFilesFile(context, filename, data);
                }
            } catch (IOException e) {
            }
        } catch (IOException e) {
        }
    }

    /**
     * This method checks file existence in
     * absolute path if exists write file content
     * else create the file then write
     */
    public static void writeFile(@NonNull String path, @NonNull String data) {
        try (FileOutputStream fos = new FileOutputStream(getFile(path, true))) {
            fos.write(data.getBytes());
            fos.flush();
        } catch (FileNotFoundException notFound) {
            try {
                File file = getFile(path, true);
                // This has the same single-retry rule as writeFilesFile. A failing write leaves no
                // sign to the caller.
                if (file.getParentFile().mkdirs()) {
                    if (file.createNewFile())
                        writeFile(path, data);
                }
            } catch (IOException e) {
            }
        } catch (IOException e) {
        }
    }

    /**
     * This method writes contents in cache folder
     * if does not exist creates it.
     */
    public static void writeCacheFile(@NonNull Context context, @NonNull String filename, @NonNull String data) {
        try (FileOutputStream fos = new FileOutputStream(getCacheFile(context, filename, true))) {
            fos.write(data.getBytes());
            fos.flush();
        } catch (FileNotFoundException notFound) {
            try {
                File file = getCacheFile(context, filename, true);
                // This has the same single-retry rule as writeFilesFile.
                if (file.getParentFile().mkdirs()) {
                    if (file.createNewFile())
                        writeCacheFile(context, filename, data);
                }
            } catch (IOException e) {
            }
        } catch (IOException e) {
        }
    }

    /**
     * This method converts volley api call
     * errors to supported errors by workers
     */
    public static ListenableWorker.Result toWorkerResult(@Nullable VolleyError error) {
        // A NetworkError or TimeoutError is retried, with or without a network response. Any other
        // null error, or one with no network response, fails at once.
        if (error instanceof NetworkError) {
            //retry
            return ListenableWorker.Result.retry();
        } else if (error instanceof TimeoutError) {
            //retry
            return ListenableWorker.Result.retry();
        } else if (error == null || error.networkResponse == null)
            return ListenableWorker.Result.failure();

        else if (error instanceof ServerError) {
            return ListenableWorker.Result.failure();
        } else if (error instanceof AuthFailureError) {
            return ListenableWorker.Result.failure();
        } else if (error instanceof ParseError) {
            return ListenableWorker.Result.failure();
        }
        // This is reached only for error types not listed above. Every status code here ends in
        // failure.
        switch (error.networkResponse.statusCode) {
            case 400:
            case 401:
            case 403:
            case 404:
            case 405:
            case 415:
                return ListenableWorker.Result.failure();
            case 501:
            case 500:
                return ListenableWorker.Result.failure();
            case 503:
                return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.failure();
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // checkNotNull throws NullPointerException on a null argument.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(permission);

        // Any value other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
