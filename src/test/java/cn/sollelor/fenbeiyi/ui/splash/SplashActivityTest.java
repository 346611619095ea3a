/*
 * Robolectric tests for the splash screen's first-run consent dialog and its delayed move to
 * MainActivity. The App subclass, installed through @Config, counts initSdk calls so the tests can
 * tell whether SDK setup ran. launch builds and sets up a SplashActivity, and awaitStart waits for
 * whatever the splash starts next. Each test gets a fresh application, so the count and the stored
 * consent start over.
 */
package cn.sollelor.fenbeiyi.ui.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.MainActivity;
import cn.sollelor.fenbeiyi.MyApplication;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.ui.BrowserActivity;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = SplashActivityTest.App.class)
public class SplashActivityTest {
    public static class App extends MyApplication {
        /**
         * Never reset by the tests; it starts at 0 because each test runs with a new application.
         */
        int inits;
        @Override public void initSdk() { inits++; super.initSdk(); }
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Idles the main looper (and real time) until the splash starts an activity. */
    private static Intent awaitStart(SplashActivity a) throws InterruptedException {
        // Gives up after 6 s of wall time and then returns getNextStartedActivity, which is null
        // on timeout, so callers fail on getComponent.
        long t0 = System.currentTimeMillis();
        while (shadowOf(a).peekNextStartedActivity() == null && System.currentTimeMillis() - t0 < 6000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstRunDialogLinksAndDeclineAsksAgain() {
        SplashActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.dialog_privacy_content)).getText();
        // The consent text must hold exactly two clickable spans covering the two bracketed titles
        // in this order. Clicking each must open BrowserActivity with the matching title and url.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        String[][] want = {{"《用户协议》", "用户协议", "https://docs.example/terms.html"},
                {"《隐私政策》", "隐私政策", "https://docs.example/privacy.html"}};
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(want[i][0], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(dialog.findViewById(R.id.dialog_privacy_content));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(want[i][1], intent.getStringExtra("title"));
            assertEquals(want[i][2], intent.getStringExtra("url"));
        }

        // Declining closes the dialog and the splash, stores no consent and must not run initSdk,
        // so the count stays 0.
        dialog.findViewById(R.id.dialog_privacy_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(new SettingsDao(activity).isAgreeProtocol());
        assertEquals(0, ((App) RuntimeEnvironment.getApplication()).inits);

        // With nothing agreed, a second launch must show a new dialog.
        launch();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreeSavesInitsSdkOpensMainAfterThreeSecondsAndLaterLaunchSkipsDialog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        SplashActivity first = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Agreeing stores consent and runs initSdk once at once; the splash then goes on to
        // MainActivity.
        dialog.findViewById(R.id.dialog_privacy_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new SettingsDao(app).isAgreeProtocol());
        assertEquals(1, app.inits);
        assertEquals(MainActivity.class.getName(), awaitStart(first).getComponent().getClassName());

        // With consent stored, a later launch must add no dialog and must run initSdk again,
        // making the count 2. It must start nothing on the first idle and open MainActivity only
        // after at least 3000 ms of wall time.
        int shown = ShadowDialog.getShownDialogs().size();
        long start = System.currentTimeMillis();
        SplashActivity later = launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(2, app.inits);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(later).peekNextStartedActivity());
        assertEquals(MainActivity.class.getName(), awaitStart(later).getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
