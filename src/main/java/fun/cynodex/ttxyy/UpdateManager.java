/*
 * Checks update_url for a newer versionCode, offers it in a dialog, downloads the APK and hands it
 * to the system installer.
 */
package fun.cynodex.ttxyy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static-only helper: the only state is pendingApk, which download sets once the file is fully
 * written and install clears, so onResume opens the installer at most once per download.
 */
public final class UpdateManager {
    // 已下载、等待安装许可的包
    private static File pendingApk;

    private UpdateManager() {}

    // manual 为 true 时也提示“已是最新”和失败原因
    public static void check(Activity activity, boolean manual) {
        // Fetching and parsing block, so they run on a new thread; every UI effect is posted back
        // with runOnUiThread, directly or through toast.
        new Thread(() -> {
            try {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                // The whole response is buffered in memory before parsing, and the address comes
                // from a string resource, so it is fixed per build.
                fetch(activity.getString(R.string.update_url), json);
                // A missing or non-numeric versionCode makes getLong throw, which lands in the
                // catch below and is shown only on a manual check.
                JSONObject info = new JSONObject(json.toString("UTF-8"));
                long installed = PackageInfoCompat.getLongVersionCode(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0));
                // Strictly greater: with an installed code of 1, a served 2 offers the update
                // while a served 1 falls to the up-to-date branch.
                if (info.getLong("versionCode") > installed) {
                    // The dialog is built on the UI thread, and its positive button passes the url
                    // from the same JSON to download.
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + info.optString("versionName"))
                            .setPositiveButton("更新", (dialog, which) -> download(activity, info.optString("url")))
                            .setNegativeButton("以后再说", null)
                            .show());
                } else if (manual) {
                    toast(activity, "已是最新版本");
                }
            } catch (Exception error) {
                // Automatic checks fail silently; a rejected status arrives here with a message
                // such as "HTTP 404" from fetch.
                if (manual) toast(activity, "检查更新失败：" + error.getMessage());
            }
        }).start();
    }

    // 回到前台时：有等着安装的包且已允许安装，就打开安装器
    public static void onResume(Activity activity) {
        // Does nothing until a download has completed, and also when the user returns without
        // granting permission; the package then stays pending for the next resume.
        if (pendingApk != null && canInstall(activity)) install(activity);
    }

    private static void download(Activity activity, String url) {
        new Thread(() -> {
            try {
                // A fixed name in the cache dir, so each download overwrites the last; the
                // FileProvider URI built later maps this path.
                File apk = new File(activity.getCacheDir(), "update.apk");
                // The stream is closed before pendingApk is published, so install only ever sees a
                // finished file.
                try (FileOutputStream out = new FileOutputStream(apk)) {
                    fetch(url, out);
                }
                // Written on this worker thread and read later by onResume on the UI thread.
                pendingApk = apk;
                activity.runOnUiThread(() -> {
                    // Both branches start activities, so the permission check and the choice run
                    // on the UI thread.
                    if (canInstall(activity)) {
                        install(activity);
                    } else {
                        // 先去设置里允许安装未知应用，回来后由 onResume 接着安装
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    }
                });
            } catch (Exception error) {
                // Covers non-200 statuses and I/O errors; pendingApk is left as it was.
                toast(activity, "下载失败：" + error.getMessage());
            }
        }).start();
    }

    private static boolean canInstall(Activity activity) {
        // Before Android 8.0 there is no per-app unknown-sources permission to query, so
        // installing counts as allowed; from 8.0 the package manager reports whether the user
        // granted it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private static void install(Activity activity) {
        // The authority must match the app's declared FileProvider, and the URI is built while
        // pendingApk still holds the file.
        Uri uri = FileProvider.getUriForFile(activity, "fun.cynodex.ttxyy.fileprovider", pendingApk);
        // Cleared before the installer starts so a later onResume does not open it a second time.
        pendingApk = null;
        // The read grant lets the installer open the content URI, which points into this app's
        // private cache.
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private static void fetch(String address, OutputStream out) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Any status other than 200, such as 404, becomes an exception whose message carries the
        // code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at end of stream; the caller owns and
            // closes out.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
    }

    private static void toast(Activity activity, String text) {
        // Posted to the UI thread so the worker threads can call it.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }
}
