package fun.cynodex.ttxyy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.Supplier;

/** Serves the update information on update_url's port with the JDK's HTTP server; null gives 404. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private HttpServer server;

    private ActivityController<MainActivity> start(String versionJson) throws Exception {
        // The server starts before setup because the activity's own check fetches at once, and the
        // fixed port is freed by stop after each test so the next can bind it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        server.createContext("/", exchange -> {
            String body = exchange.getRequestURI().getPath().equals("/app.apk") ? "apk" : versionJson;
            // A length of -1 tells the JDK server there is no body; length counts chars, which
            // equals the byte count only for ASCII bodies like these.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void newerVersionDownloadsAndInstallsOnceAllowed() throws Exception {
        ActivityController<MainActivity> controller =
                start("{\"versionCode\": 2, \"versionName\": \"1.1\", \"url\": \"http://127.0.0.1:8787/app.apk\"}");
        MainActivity activity = controller.get();
        // A served versionCode of 2 is expected to exceed the installed one, so the automatic
        // check shows the dialog.
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Install permission is not yet granted, so the download ends by opening the
        // unknown-sources settings, with the APK already in the cache.
        Intent settings = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("apk", Files.readString(new File(activity.getCacheDir(), "update.apk").toPath()));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming runs onResume, which now finds the permission and the pending APK
        // and opens the installer.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The FileProvider maps the cache directory to the cache path segment.
        assertEquals("content://fun.cynodex.ttxyy.fileprovider/cache/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // The automatic check stays silent when nothing is newer, so check is called manually with
        // manual set to get the toast.
        UpdateManager.check(start("{\"versionCode\": 1}").get(), true);
        assertEquals("已是最新版本", await(ShadowToast::getTextOfLatestToast));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedManualCheckToastsTheReason() throws Exception {
        // With a null body every path answers 404, so fetch fails and the toast carries the
        // status.
        UpdateManager.check(start(null).get(), true);
        assertEquals("检查更新失败：HTTP 404", await(ShadowToast::getTextOfLatestToast));
    }

    /** Runs the main looper until the background thread has posted a result. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // Up to 250 tries, 20 ms apart (about 5 seconds), before giving up.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            T value = result.get();
            if (value != null) return value;
        }
        throw new AssertionError("timed out");
    }
}
