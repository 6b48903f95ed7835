/*
 * Robolectric tests that fix what SdkUtils must do, using the context and idleUntil inherited from
 * SdkTestHost. Calls that block run on a single-thread executor while the test thread keeps
 * calling idleUntil, so main-looper work that such a call may wait on can still run. Play Store
 * presence and the advertising id service are faked through Robolectric shadows and
 * AdIdServiceStandIn. The other checks are plain round trips through preferences and files, the
 * mapping of Volley errors to WorkManager results, and permission lookups.
 */
package ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.work.ListenableWorker;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import push.sdk.adid.AdIdInfo;
import ralterel.stubs.AdIdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest extends SdkTestHost {
    /**
     * JUnit makes a new instance for each test, so each test gets one worker thread, and
     * shutdownNow in tearDown interrupts anything still running so a hung fetch does not outlive
     * its test.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    @Test
    public void fetchAdInfoReadsTheService() throws Exception {
        // Installing a package named com.android.vending in the shadow package manager lets
        // fetchAdInfo get past the check that makes fetchAdInfoWithoutPlayStoreThrows fail with
        // NameNotFoundException.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = vending.packageName;
        shadowOf(context.getPackageManager()).installPackage(vending);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), new AdIdServiceStandIn("ad-id-1", true));

        // The fetch runs on background, and the test thread spins idleUntil instead of blocking on
        // get, since a blocked test thread could not run main-looper work the fetch may wait on.
        Future<AdIdInfo> info = background.submit(() -> SdkUtils.fetchAdInfo(context));
        idleUntil(info::isDone);
        assertEquals("ad-id-1", info.get().getId());
        assertTrue(info.get().isLimitAdTracking());

        // Called straight on the test thread rather than through background, the same fetch must
        // throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> SdkUtils.fetchAdInfo(context));
    }

    @Test
    public void fetchAdInfoWithoutPlayStoreThrows() {
        // No vending package is installed here, and Future.get wraps whatever fetchAdInfo throws
        // in an ExecutionException, so the NameNotFoundException is looked for as its cause.
        Future<AdIdInfo> info = background.submit(() -> SdkUtils.fetchAdInfo(context));
        Exception e = assertThrows(Exception.class, info::get);
        assertTrue(e.getCause() instanceof PackageManager.NameNotFoundException);
    }

    @Test
    public void apiKeyIsReadBackFromPreferences() {
        SdkUtils.saveApiKey(context, "key-9");
        // Clearing the static field makes getApiKey return what saveApiKey stored rather than a
        // value still kept in memory.
        SdkUtils.apiKey = null;
        assertEquals("key-9", SdkUtils.getApiKey(context));
    }

    @Test
    public void filesAreWrittenAndReadBack() {
        SdkUtils.writeFilesFile(context, "a.txt", "files");
        assertEquals("files", SdkUtils.readFilesFile(context, "a.txt"));
        SdkUtils.writeCacheFile(context, "b.txt", "cache");
        // The cache file is read back through the full path that getCacheFile gives for its name.
        assertEquals("cache", SdkUtils.readFile(SdkUtils.getCacheFile(context, "b.txt", false).getPath()));
        // The dir folder does not exist yet under the files directory, so writeFile must create
        // missing parent folders for this path to read back.
        String path = new File(context.getFilesDir(), "dir/c.txt").getPath();
        SdkUtils.writeFile(path, "absolute");
        assertEquals("absolute", SdkUtils.readFile(path));

        // A file that was never written reads as null rather than throwing.
        assertNull(SdkUtils.readFilesFile(context, "missing.txt"));
        assertNull(SdkUtils.readFile(path + ".missing"));
    }

    @Test
    public void volleyErrorsBecomeWorkerResults() {
        // A timeout maps to retry, while a server error (status 500, empty body, no headers) and a
        // null error both end the work as failure.
        assertEquals(ListenableWorker.Result.retry(), SdkUtils.toWorkerResult(new TimeoutError()));
        NetworkResponse response = new NetworkResponse(500, new byte[0], false, 0, null);
        assertEquals(ListenableWorker.Result.failure(), SdkUtils.toWorkerResult(new ServerError(response)));
        assertEquals(ListenableWorker.Result.failure(), SdkUtils.toWorkerResult(null));
    }

    @Test
    public void permissionsAreTold() {
        // Permissions are set explicitly on the shadow context, so hasPermission sees one that is
        // granted and one that is denied.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(SdkUtils.hasPermission(context, Manifest.permission.INTERNET));
        assertFalse(SdkUtils.hasPermission(context, Manifest.permission.CAMERA));
    }
}
