/*
 * Hosts the web page in a WebView and lets it export files. A download that starts on a blob: or
 * data: link triggers injected script, which reads the link inside the page, base64-encodes the
 * bytes and passes them back in pieces through a script interface. That interface collects the
 * pieces in one buffer. On finish it names the file from the MIME type, writes it to shared or
 * app-specific Downloads storage, and shows the result as a toast. The page must call begin, then
 * chunk any number of times, then finish or fail. The activity also matches the status bar to
 * night mode and sends back presses to the page history first.
 */
package fun.cynodex.ttxyy;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBar();
        final WebView webView = getBridge().getWebView();
        // Everything below needs the bridge's WebView; if there is none, export, back handling and
        // the download listener are all skipped, though the status bar was already styled.
        if (webView == null) return;
        // The name "MomoDownload" must match the window.MomoDownload calls in the script built by
        // readBlobInJs.
        webView.addJavascriptInterface(new DownloadBridge(), "MomoDownload");

        // 返回：WebView 有上一页就退上一页，没有才交给系统处理。
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge is looked up again on every press rather than captured, and a missing
                // bridge or WebView falls through to system handling.
                final WebView wv = getBridge() == null ? null : getBridge().getWebView();
                if (wv != null && wv.canGoBack()) {
                    wv.goBack();
                } else {
                    // 停用本回调，放行系统默认的返回处理后再启用
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // blob:/data: 链接在页面里读出再传回原生保存，其余链接不支持。
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url != null && (url.startsWith("blob:") || url.startsWith("data:"))) {
                    readBlobInJs(webView, url, mimetype);
                } else {
                    Toast.makeText(MainActivity.this, "这个链接需要联网下载，暂不支持", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 启动时检查一次新版本
        UpdateManager.check(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateManager.onResume(this);
    }

    private void applyStatusBar() {
        // Only the night bits of uiMode are compared; night gives the dark bar with light icons,
        // otherwise a white bar with dark icons.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        Window window = getWindow();
        // 深色模式用深底色，浅色模式用白底
        window.setStatusBarColor(dark ? Color.parseColor("#0f172a") : Color.WHITE);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insets != null) {
            insets.setAppearanceLightStatusBars(!dark);
        }
    }

    // 在页面里把 blob 转成 base64 分片传回原生。
    private void readBlobInJs(WebView webView, String url, String mimeType) {
        // JSONObject.quote turns url and MIME type into quoted, escaped JS string literals. Bytes
        // are turned into a binary string 0x8000 at a time so apply never gets an oversized
        // argument list. Each 200000-character base64 slice is a multiple of 4, so every chunk
        // decodes to whole bytes; 450000 characters go as 200000, 200000, 50000.
        String js = "(async function(){"
                + "  try{"
                + "    const r = await fetch(" + JSONObject.quote(url) + ");"
                + "    const b = await r.blob();"
                + "    const buf = await b.arrayBuffer();"
                + "    const bytes = new Uint8Array(buf);"
                + "    let bin = '';"
                + "    const STEP = 0x8000;"
                + "    for (let i = 0; i < bytes.length; i += STEP) {"
                + "      bin += String.fromCharCode.apply(null, bytes.subarray(i, i + STEP));"
                + "    }"
                + "    const b64 = btoa(bin);"
                + "    window.MomoDownload.begin(" + JSONObject.quote(mimeType == null ? "" : mimeType) + ");"
                + "    const CH = 200000;"
                + "    for (let i = 0; i < b64.length; i += CH) {"
                + "      window.MomoDownload.chunk(b64.slice(i, i + CH));"
                + "    }"
                + "    window.MomoDownload.finish();"
                + "  } catch (e) {"
                + "    window.MomoDownload.fail(String(e));"
                + "  }"
                + "})();";
        // The script runs asynchronously with no result callback, so this returns before anything
        // is saved.
        webView.evaluateJavascript(js, null);
    }

    private String saveToDownloads(String name, byte[] data, String mime) {
        try {
            // From Android 10 the file goes through MediaStore into Download/MomoHelper; older
            // versions write into the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE,
                        (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/MomoHelper");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return "保存失败：系统没给下载目录";
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out == null) return "保存失败：写不进去";
                    out.write(data);
                }
                return "已保存到「下载/MomoHelper/" + name + "」";
            }
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
            // mkdirs is tried only when the directory is missing.
            if (!dir.exists() && !dir.mkdirs()) return "保存失败：建不了目录";
            File out = new File(dir, name);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(data);
            }
            return "已保存到 " + out.getAbsolutePath();
        } catch (Exception error) {
            return "保存失败：" + error.getMessage();
        }
    }

    private class DownloadBridge {
        /**
         * Shared by begin, chunk and finish; holds the decoded bytes of the export in progress.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private String mime = "";

        @JavascriptInterface
        public void begin(String mimeType) {
            // Clears bytes left by an earlier export that never reached finish.
            buffer.reset();
            mime = mimeType == null ? "" : mimeType;
        }

        @JavascriptInterface
        public void chunk(String base64) {
            try {
                // Each piece decodes on its own because the script cuts base64 at multiples of
                // four characters.
                buffer.write(Base64.decode(base64, Base64.DEFAULT));
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public void fail(String message) {
            // Script-interface calls arrive off the UI thread, so the toast is posted to it.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "导出失败：" + message, Toast.LENGTH_LONG).show());
        }

        @JavascriptInterface
        public void finish() {
            byte[] data = buffer.toByteArray();
            // Resetting after copying leaves the buffer empty for the next export.
            buffer.reset();
            String name = buildFileName(mime);
            final String result = saveToDownloads(name, data, mime);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show());
        }

        private String buildFileName(String mimeType) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(new Date());
            // Checks run in order: "text/markdown" matches markdown before the text/ rule and gets
            // .md, "image/jpeg" gets .jpg, "text/plain" gets .txt, and an unlisted type such as
            // "application/pdf" gets .bin; Locale.US keeps the stamp's digits ASCII.
            if (mimeType == null || mimeType.isEmpty()) return "ttxyy-" + stamp + ".bin";
            if (mimeType.contains("json")) return "ttxyy-" + stamp + ".json";
            if (mimeType.contains("png")) return "ttxyy-" + stamp + ".png";
            if (mimeType.contains("jpeg") || mimeType.contains("jpg")) return "ttxyy-" + stamp + ".jpg";
            if (mimeType.contains("csv")) return "ttxyy-" + stamp + ".csv";
            if (mimeType.contains("markdown")) return "ttxyy-" + stamp + ".md";
            if (mimeType.startsWith("text/")) return "ttxyy-" + stamp + ".txt";
            return "ttxyy-" + stamp + ".bin";
        }
    }
}
