/*
 * Robolectric tests of MainActivity from the outside: the page its WebView loads, status bar
 * colours by day and night, saving downloads through the page's MomoDownload JavaScript interface,
 * refusing non-blob links, and back navigation. Each test gets a fresh activity from the field
 * initialisers. Exports are driven by calling the interface's begin, chunk and finish methods by
 * reflection, in that order. The main looper is then idled so the posted save and toast have run
 * before anything is asserted.
 */
package fun.cynodex.ttxyy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test method, so every test starts from a newly created,
     * started and resumed activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();

    @Test
    public void startLoadsTheBundledPage() {
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("ttxyy", activity.getString(R.string.app_name));
    }

    @Test
    public void statusBarFollowsNightMode() {
        assertStatusBar(activity, Color.WHITE, true);
        // New qualifiers affect only activities created afterwards, so a second activity is built
        // to see the night colour, while the first keeps the day values checked above.
        RuntimeEnvironment.setQualifiers("+night");
        assertStatusBar(Robolectric.setupActivity(MainActivity.class), Color.parseColor("#0f172a"), false);
    }

    private static void assertStatusBar(MainActivity activity, int color, boolean darkIcons) {
        assertEquals(color, activity.getWindow().getStatusBarColor());
        // True means the light-status-bar appearance, that is, dark icons on a light bar.
        assertEquals(darkIcons, WindowCompat.getInsetsController(activity.getWindow(),
                activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void exportSavesAllPiecesThroughMediaStore() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Routes writes for the Downloads row with id 1, the row the first insert is expected to
        // create, into saved so the bytes can be read back.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved);
        // A blob URL is not read from Java; the test only checks that the activity answers by
        // evaluating script that calls MomoDownload.begin.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:file:///1", "", "", "text/markdown", 9);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.MomoDownload.begin("));
        // The chunks are decoded and joined in order to give the text asserted below, so splitting
        // content across chunk calls must not change the file.
        export("text/markdown", "IyB0dHh5", "eSBub3Rl");

        assertEquals("# ttxyy note", saved.toString("UTF-8"));
        // On Android 10 and later the MediaStore insert must carry this relative path.
        assertEquals("Download/MomoHelper", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        String toast = ShadowToast.getTextOfLatestToast();
        // The expected name is ttxyy- plus an 8-digit date and a 6-digit time, with .md for
        // text/markdown.
        assertTrue(toast, toast.matches("已保存到「下载/MomoHelper/ttxyy-\\d{8}-\\d{6}\\.md」"));
    }

    @Test
    public void exportBeforeAndroid10WritesAppDownloads() throws Exception {
        // Forces Android 9 so the branch without MediaStore runs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        export("application/pdf", "JVBERg==");

        // The file is expected in the app-specific Downloads directory, and this MIME type is
        // expected to give a .bin name.
        File file = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles()[0];
        assertTrue(file.getName().endsWith(".bin"));
        assertEquals("%PDF", Files.readString(file.toPath()));
        assertEquals("已保存到 " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportFailureShowsTheMessage() throws Exception {
        // The toast is posted rather than shown at once, hence the idle before reading it.
        call("fail", "boom");
        ShadowLooper.idleMainLooper();
        assertEquals("导出失败：boom", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksAreNotDownloaded() {
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.zip", "", "", "application/zip", 1);
        assertEquals("这个链接需要联网下载，暂不支持", ShadowToast.getTextOfLatestToast());
        // Non-blob links get only a toast; no script is evaluated.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        shadowOf(webView).pushEntryToHistory("#top");
        shadowOf(webView).pushEntryToHistory("#list");
        // With two entries in history, the first back press steps back in the WebView instead of
        // finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("#top", webView.getOriginalUrl());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, the press finishes the activity, and the callback is still enabled
        // afterwards.
        assertTrue(activity.isFinishing());
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    /** Calls the page's MomoDownload interface as the injected script does. */
    private void export(String mime, String... chunks) throws Exception {
        call("begin", mime);
        for (String chunk : chunks) call("chunk", chunk);
        call("finish");
        ShadowLooper.idleMainLooper();
    }

    private void call(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("MomoDownload");
        // Finds a public method taking either no arguments or a single String; every call here
        // passes at most one argument.
        var target = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // Lets invoke succeed even when the bridge object's class is not public.
        target.setAccessible(true);
        target.invoke(bridge, (Object[]) args);
    }
}
