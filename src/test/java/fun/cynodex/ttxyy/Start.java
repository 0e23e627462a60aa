/*
 * Runs MainActivity under Robolectric as the system would and prints, without asserting, the
 * loaded page, the status bar colour, the latest toast and the latest dialog title. The two-second
 * sleep gives the background update check time to post its result before the main looper is idled;
 * if it is not done by then, toast and dialog print null.
 */
package fun.cynodex.ttxyy;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start (README): creates MainActivity as Android does and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(2000); // the update check runs in the background
        ShadowLooper.idleMainLooper();
        System.out.println("page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // Masks off the alpha byte so the colour prints as six hex digits.
        System.out.printf("status bar: #%06x%n", activity.getWindow().getStatusBarColor() & 0xffffff);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog == null ? null : shadowOf(dialog).getTitle()));
    }
}
