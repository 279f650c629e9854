/*
 * Robolectric tests that drive ThemeActivity along its user paths: opening without a launcher, the
 * status rules by launcher version, applying through the theme service, the store and download
 * fallbacks, previews, the quit dialog, package broadcasts and the daily reminder. AsyncTask work
 * goes to a paused executor, so each test decides when an apply actually runs. The main looper is
 * idled by hand after each UI step, so posted messages, toasts and broadcasts take effect only at
 * those points. Tests install StandInLauncher at chosen version codes to set the launcher state.
 */
package com.telbenex.launcher.theme.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telbenex.launcher.StandInLauncher;
import com.telbenex.launcher.theme.base.view.BigThemeUpdateDialog;
import com.telbenex.launcher.theme.base.view.LoadingDialog;
import com.telbenex.launcher.theme.base.view.QuitDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemeDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The paused executor holds background AsyncTask work until runAll, so a test can inspect the
     * loading dialog before the apply result arrives.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Runs before each test opens an activity, so every ApplyThemeTask lands in the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private static void idle() {
        // Robolectric's paused looper runs posted messages only when it is idled, so handler
        // posts, toasts and broadcasts take effect here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends ThemeActivity> T open(Class<T> type, Intent intent) {
        // setup drives create, start and resume; the extra idle then flushes anything the activity
        // posted while starting.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private ThemeActivity open() {
        return open(ThemeActivity.class, null);
    }

    /**
     * Reads the apply button's current label, the text that ThemeDetail.setLauncherStatus sets.
     */
    private static String button(ThemeDetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.theme_controll)).getText().toString();
    }

    private static void tapApply(ThemeDetailActivity activity) {
        // performClick runs the listener at once; idling afterwards delivers anything it posted.
        activity.findViewById(R.id.theme_controll).performClick();
        idle();
    }

    private Intent nextStarted() {
        // Each call takes the next recorded started activity off a queue and returns null once
        // none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertLauncherHome(ThemeDetailActivity activity) {
        // Leaving for the launcher means a HOME intent pinned to StandInLauncher's package, with
        // the detail screen finishing.
        Intent home = nextStarted();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(StandInLauncher.PACKAGE, home.getPackage());
        assertTrue(activity.isFinishing());
    }

    private void runApply() {
        // Runs the queued ApplyThemeTask background work, then idles so onPostExecute and the
        // callback run on the main thread.
        background.runAll();
        idle();
    }

    // Opening the screen

    @Test
    public void opensWithoutLauncher() {
        // With no launcher the screen shows: the install label, a visible install tip, two
        // thumbnails from the two packaged preview drawables, the launched flag, an open event
        // logged through StatsReporter, and a registered PackageChangeReceiver.
        ThemeActivity activity = open();
        assertEquals("Install launcher", button(activity));
        assertTrue(activity.findViewById(R.id.install_tip).isShown());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.thumbs)).getChildCount());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_launched", false));
        assertTrue(ShadowLog.getLogsForTag("StatsReporter").stream()
                .anyMatch(log -> log.msg.startsWith("beautify_theme_open action=1")));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof PackageChangeReceiver));
    }

    @Test
    public void launcherStatusRules() {
        ThemeActivity activity = open();
        // 11900 gives NeedUpdate, 11901 and 49999 give BigThemeNeedUpdate, and 50000 gives
        // CanApply, so the boundaries lie between 11900 and 11901 and between 49999 and 50000.
        int[] versions = {11900, 11901, 49999, 50000};
        LauncherStatus[] expected = {LauncherStatus.NeedUpdate, LauncherStatus.BigThemeNeedUpdate,
                LauncherStatus.BigThemeNeedUpdate, LauncherStatus.CanApply};
        for (int i = 0; i < versions.length; i++) {
            // getLauncherStatus is asked again after each install on the same activity, without
            // reopening it.
            StandInLauncher.install(app, versions[i]);
            assertEquals(expected[i], activity.getLauncherStatus());
        }
        // another app that offers the theme service does not hide the launcher's own
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.themes";
        shadowOf(app.getPackageManager()).installPackage(other);
        ComponentName service = new ComponentName(other.packageName, "ThemeService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // Registers the other package's service under the same action that StandInLauncher uses.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(StandInLauncher.ACTION));
        assertEquals(LauncherStatus.CanApply, activity.getLauncherStatus());
        // 11000 is below 11900, so a freshly opened screen labels its button for an update.
        StandInLauncher.install(app, 11000);
        assertEquals("Update launcher", button(open()));
    }

    // Apply the theme through the launcher's theme service

    @Test
    public void appliesThemeThroughLauncher() {
        // 60000 is above both boundaries, so the button reads Apply.
        StandInLauncher launcher = StandInLauncher.install(app, 60000);
        ThemeActivity activity = open();
        assertEquals("Apply", button(activity));
        tapApply(activity);
        // The loading dialog is showing while the apply task is still held by the paused executor.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        runApply();
        // The theme id the launcher receives is this app's package name, matching
        // getDefaultThemeKey.
        assertEquals(app.getPackageName(), launcher.appliedTheme);
        // Success closes the loading dialog, then goes to the launcher home and finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertLauncherHome(activity);
    }

    @Test
    public void applyFailureAndTimeoutKeepScreen() {
        StandInLauncher launcher = StandInLauncher.install(app, 60000);
        ThemeActivity activity = open();
        // With this app's own package removed from the package manager, the apply ends with no
        // theme recorded and the failure toast, and the screen stays open.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        tapApply(activity);
        runApply();
        assertNull(launcher.appliedTheme);
        assertEquals("The theme could not be applied", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        tapApply(activity);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Clearing toasts makes the next assertion see only the toast raised by the timeout, not
        // the earlier failure.
        ShadowToast.reset();
        // Running the timeout task directly, rather than waiting for the timer, posts
        // MSG_APPLY_TIMEOUT; idling delivers it to ThemeHandler, which ends the attempt as a
        // failure.
        new ApplyTimeoutTask(activity).run();
        idle();
        assertFalse(loading.isShowing());
        assertEquals("The theme could not be applied", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bigThemeNeedsLauncherUpdate() {
        // 20000 falls in the BigThemeNeedUpdate range, so tapping the button shows
        // BigThemeUpdateDialog instead of applying.
        StandInLauncher.install(app, 20000);
        ThemeActivity activity = open();
        tapApply(activity);
        BigThemeUpdateDialog dialog = (BigThemeUpdateDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(BigThemeUpdateDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The update button leads into the install flow, which opens the store app.
        assertEquals("com.android.vending", nextStarted().getPackage());
    }

    // Get the launcher: store page, other store, direct download

    /** Records the download URL instead of downloading. */
    public static class NoDownloadActivity extends ThemeActivity {
        /**
         * Holds the last apkUrl passed to startLauncherDownload; it stays null until a download is
         * asked for.
         */
        String url;

        @Override
        public void startLauncherDownload(String apkUrl) {
            url = apkUrl;
        }
    }

    @Test
    public void opensLauncherStorePage() {
        // With no launcher, tapping the button opens the store listing, with a referrer, pinned to
        // the store app package.
        tapApply(open());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.telbenex.launcher"
                + "&referrer=utm_source%3Dlauncher_theme_base", store.getDataString());
    }

    @Test
    public void storeFallbacks() {
        // checkActivities makes startActivity throw when no activity resolves the intent, so a
        // store intent nothing handles fails and the install flow moves on to a direct download.
        shadowOf(app).checkActivities(true);
        NoDownloadActivity activity = open(NoDownloadActivity.class, null);
        // onInstallClick is called directly, as the install tip and the update dialog would call
        // it.
        activity.onInstallClick();
        // Without channel meta-data the default APK URL is chosen.
        assertEquals("https://downloads.example/launcher/apk/launcher-10033.apk", activity.url);

        Bundle metaData = new Bundle();
        metaData.putString("channel", "ibd_apk_samsung");
        // Setting channel meta-data on the app's own package record changes which APK URL is
        // chosen.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        activity.onInstallClick();
        assertEquals("https://downloads.example/launcher/apk/launcher-10035_samsung.apk", activity.url);

        // Installing a store app with a market: filter lets the market page open, so no download
        // is asked for.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName details = new ComponentName(store.packageName, "Details");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, market);
        // url is reset so the null check proves that this call started no download.
        activity.url = null;
        activity.onInstallClick();
        assertEquals("market://details?id=com.telbenex.launcher", nextStarted().getDataString());
        assertNull(activity.url);
    }

    /** Waits for the download thread to post its result, then runs it. */
    private static void awaitDownload() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, until the download thread has posted
        // to the main looper, then runs that message.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        idle();
    }

    @Test
    public void downloadsLauncherApkOrTellsOfFailure() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 42};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/launcher.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        ThemeActivity activity = open();
        try {
            // Serving the APK from a local server exercises the real download and save path.
            activity.startLauncherDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/launcher.apk");
            awaitDownload();
        } finally {
            // Stopping the server in finally frees the port even if the wait throws.
            server.stop(0);
        }
        // Success starts the system installer on the saved file.
        Intent installer = nextStarted();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent points at the saved file, which must hold exactly the served bytes.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath())));

        // Binding a socket and closing it again yields a port with nothing listening, so the next
        // download fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        activity.startLauncherDownload("http://127.0.0.1:" + closed.getLocalPort() + "/launcher.apk");
        awaitDownload();
        assertEquals("The launcher could not be downloaded", ShadowToast.getTextOfLatestToast());
        // A failed download starts nothing, so no started activity is left to take.
        assertNull(nextStarted());
    }

    // Preview a theme image; Back and the quit dialog

    @Test
    public void previewOpensAndCloses() {
        ThemeActivity activity = open();
        ViewGroup container = activity.findViewById(R.id.container);
        ViewGroup thumbs = activity.findViewById(R.id.thumbs);
        // Each thumbnail opens its own drawable: index i is compared against
        // R.drawable.launcher_preview1 + i.
        for (int i = 0; i < 2; i++) {
            thumbs.getChildAt(i).performClick();
            // The preview is added as the container's second child, drawn over the content.
            ThemePreviewView preview = (ThemePreviewView) container.getChildAt(1);
            assertEquals(R.drawable.launcher_preview1 + i, shadowOf(preview.getDrawable()).getCreatedFromResId());
            assertFalse(activity.findViewById(R.id.content).isShown());
            // The first preview is closed by tapping it and the second by Back; both leave only
            // the original child and show the content again.
            if (i == 0) {
                preview.performClick();
            } else {
                activity.onBackPressed();
            }
            assertEquals(1, container.getChildCount());
            assertTrue(activity.findViewById(R.id.content).isShown());
        }
        // Back with a preview open only closes the preview, so no quit dialog ever appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private QuitDialog back(ThemeActivity activity) {
        // Back with no preview open shows the quit dialog, which is returned as the latest dialog.
        activity.onBackPressed();
        return (QuitDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void quitDialogWaysOut() {
        ThemeActivity activity = open();
        // Without a launcher, the positive button opens the theme list page and finishes the
        // screen.
        back(activity).findViewById(R.id.btn_positive).performClick();
        assertEquals("http://themes.example/themelist/?f=themequit", nextStarted().getDataString());
        assertTrue(activity.isFinishing());

        // With an old launcher installed, the same button opens the launcher's personalization
        // activity instead.
        StandInLauncher.install(app, 11000);
        activity = open();
        back(activity).findViewById(R.id.btn_positive).performClick();
        assertEquals("com.telbenex.launcher.wallpaper.PersonalizationActivity",
                nextStarted().getComponent().getClassName());

        activity = open();
        // The negative button goes to the launcher home.
        back(activity).findViewById(R.id.btn_negative).performClick();
        assertLauncherHome(activity);

        activity = open();
        QuitDialog dialog = back(activity);
        // DOWN alone does nothing; QuitDialogKeyListener acts on UP, which dismisses the dialog
        // and leaves.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertLauncherHome(activity);

        activity = open();
        // Once the dialog has been shown and dismissed without a choice, a second Back leaves
        // without showing it again.
        back(activity).dismiss();
        activity.onBackPressed();
        assertLauncherHome(activity);

        // Reset so the null check below sees only dialogs from this activity.
        ShadowDialog.reset();
        // When the screen is opened with the from_cml_theme extra, Back skips the quit dialog and
        // goes straight home.
        activity = open(ThemeActivity.class, new Intent(app, ThemeActivity.class).putExtra("from_cml_theme", true));
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertLauncherHome(activity);
    }

    // Launcher installed or removed while open; daily reminder

    private void sendPackageChange(String action, String packageName) {
        // Package broadcasts carry a package: URI, the form PackageChangeReceiver reads.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
        idle();
    }

    @Test
    public void followsLauncherInstallAndRemoval() {
        ThemeActivity activity = open();
        StandInLauncher launcher = StandInLauncher.install(app, 60000);
        // A broadcast for another package is ignored, even though the launcher is now installed.
        sendPackageChange(Intent.ACTION_PACKAGE_ADDED, "com.other.app");
        assertEquals("Install launcher", button(activity));

        sendPackageChange(Intent.ACTION_PACKAGE_ADDED, StandInLauncher.PACKAGE);
        // With no tap, the switch to CanApply has already queued an apply through ThemeDetail's
        // auto-apply click.
        assertEquals("Apply", button(activity));
        runApply();
        assertEquals(app.getPackageName(), launcher.appliedTheme);

        // After removal, the broadcast returns the screen to the install state.
        launcher.remove();
        sendPackageChange(Intent.ACTION_PACKAGE_REMOVED, StandInLauncher.PACKAGE);
        assertEquals("Install launcher", button(activity));
    }

    @Test
    public void dailyReminderOpensTheme() {
        long opened = System.currentTimeMillis();
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Opening the screen schedules the reminder with a daily interval and a first firing about
        // 30 minutes after opening.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.getIntervalMs());
        // The 5000 ms delta absorbs the time that passes between reading the clock and opening the
        // screen.
        assertEquals(opened + 30 * DateUtils.MINUTE_IN_MILLIS, alarm.getTriggerAtMs(), 5000);

        // Sending the alarm's saved intent runs ThemeAlarmReceiver as the alarm would; the
        // resulting notification's tap intent targets ThemeActivity.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(ThemeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
