/*
 * Shows a theme package's detail screen and routes its main button to one of three outcomes:
 * applying the theme through an installed theme manager service, prompting for a big-theme update,
 * or opening the market. getLauncherStatus finds that manager, stores its package and grades its
 * version, and bindManagerService later binds to the stored package. Applying shows a loading
 * dialog, runs ApplyThemeTask and starts a one-minute ApplyTimeoutTask timer alongside it.
 * onCreate fills static state that other classes read through the static getters, registers a
 * package add/remove receiver, schedules a daily alarm and reports open statistics. A back press
 * first closes an open preview, then shows the quit dialog once, and after that leaves to the
 * launcher home.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.config.ThemeSettings;
import com.telbenex.common.utils.AppUtils;
import com.telbenex.common.utils.IoUtils;
import com.telbenex.common.utils.PackageUtils;
import com.telbenex.launcher.cmbase.utils.ChannelUtils;
import com.telbenex.launcher.cmbase.utils.StartupUtils;
import com.telbenex.launcher.notify.ThemeAlarmReceiver;
import com.telbenex.launcher.theme.base.stats.StatsReporter;
import com.telbenex.launcher.theme.base.view.BigThemeUpdateDialog;
import com.telbenex.launcher.theme.base.view.GuideDialog;
import com.telbenex.launcher.theme.base.view.HighlightTextView;
import com.telbenex.launcher.theme.base.view.LoadingDialog;
import com.telbenex.launcher.theme.base.view.OnThemeClickListener;
import com.telbenex.launcher.theme.base.view.QuitDialog;
import com.telbenex.launcher.theme.base.view.ThemeDetail;
import com.telbenex.launcher.theme.base.view.share.ShareIntents;
import com.telbenex.launcher.theme.base.view.share.ShareSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class ThemeDetailActivity extends Activity implements
        View.OnClickListener, OnThemeClickListener {

    /**
     * getLauncherStatus prefers a theme service from this package, and goHome, goToLauncherHome
     * and openPersonalization send their explicit intents to it.
     */
    public static final String LAUNCHER_PACKAGE = "com.telbenex.launcher";

    
    /**
     * Only goToLauncherHome adds this extra, with an empty value; goHome sends the same home
     * intent without it.
     */
    private static final String EXTRA_MOVE_TO_DEFAULT = "Theme_moveToDefault";
    
    private static final String LOCKER_PACKAGE = "com.cmcm.locker";
    private static final String WALLPAPER_MARKET_PACKAGE = "com.telbenex.wallpaper.market";

    private static final boolean IS_DEBUG = false;
    private static final String DEFAULT_APK_URL = "https://downloads.example/launcher/apk/launcher-10033.apk";
    private static final String OPERA_APK_URL = "https://downloads.example/launcher/apk/launcher-10034_opera.apk";
    private static final String SAMSUNG_APK_URL = "https://downloads.example/launcher/apk/launcher-10035_samsung.apk";
    private static final String SHARE_URL = "https://links.example/theme";

    /**
     * Checked only after MIN_LAUNCHER_VERSION_CODE passes, so a big theme with manager version
     * 20000 gets BigThemeNeedUpdate rather than NeedUpdate.
     */
    private static final int BIG_THEME_VERSION_CODE = 50000;

    private static final String TAG = "ThemeBaseActivity";

    /**
     * The same action finds the manager services in getLauncherStatus and builds the bind intent
     * in bindManagerService.
     */
    private static final String SERVICE_ACTION = "android.service.theme.ManagerService";

    private static final String OPERA_CHANNEL = "ibd_apk_opera";
    private static final String SAMSUNG_CHANNEL = "ibd_apk_samsung";
    
    private static final String EXTRA_FROM_CML = "from_cml";
    private static final String EXTRA_FROM_CML_THEME = "from_cml_theme";
    private static final String PREF_LAUNCHED = "pref_launched";

    private static final int MIN_LAUNCHER_VERSION_CODE = 11901;

    /**
     * getLauncherMarketUrl appends the theme_id string resource, so that id becomes the referrer
     * source value.
     */
    private static String PLAY_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=com.telbenex.launcher&referrer=utm_source%3D";

    private static final String PREF_SHARE_IMG_URL = "pref_share_img_url";

    /**
     * fetchImageUrl appends this package's name and reads the image_url field of the JSON reply.
     */
    private static final String THEME_IMAGE_URL_API = "http://theme-api.example/Theme/getUrlByPackage?package=";
    
    /**
     * ApplyTimeoutTask runs this long after startApply begins an apply.
     */
    private static final long TIMEOUT_MS = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Stored as if the device were in portrait, because initScreenSize swaps the metrics in
     * landscape; the defaults hold until initScreenSize first runs.
     */
    private static int screenWidth = 480;
    private static int screenHeight = 800;

    /**
     * onCreate sets this to the application context, and setAppContext can overwrite it later.
     */
    static Context appContext = null;
    private static Application application = null;

    /**
     * Filled from the subclass in each onCreate, so the most recently created detail activity
     * decides what getThemeKey and getThemeLabel return.
     */
    private static String themeKey = null;
    private static String themeLabel = null;

    /**
     * Used by both loading paths; showLoadingAndApply dismisses the previous dialog before
     * replacing it.
     */
    LoadingDialog loadingDialog;

    protected ThemeDetail themeDetailView;
    private ThemePreviewView previewView;
    private FrameLayout container;

    private QuitDialog quitDialog;
    private BigThemeUpdateDialog bigThemeUpdateDialog;

    /**
     * Cleared once the quit dialog has been shown or the main theme button is clicked; after that,
     * back leaves without the dialog.
     */
    private boolean canShowQuitDialog = true;

    /**
     * Read from the launching intent in onCreate; fromCml stops goToLauncherHome from sending any
     * intent, and fromCmlTheme makes back skip the quit dialog and sets the inlet stat to 1.
     */
    private boolean fromCml = false;
    private boolean fromCmlTheme = false;

    /**
     * getLauncherStatus sets this, so it must run before bindManagerService uses it, as onCreate
     * and onClick both do.
     */
    private String managerPackage;
    /**
     * startApply creates a new timer for each apply and stores it here, replacing the previous
     * reference.
     */
    Timer timeoutTimer;
    private ApkDownloadTask downloadTask;
    private PackageChangeReceiver packageReceiver;

    /**
     * A null result makes onCreate finish before any view is set up; otherwise the list goes to
     * ThemePreviewView when a thumbnail is tapped.
     */
    protected abstract List getThemeItems();

    Handler handler = new ThemeHandler(this);
    private List themeList;
    private ThemeAlarmReceiver alarmReceiver = new ThemeAlarmReceiver();

    /**
     * Tested for null to tell whether the manager is connected: onClick applies directly when it
     * is set, and onDestroy unbinds only when it is set.
     */
    com.telbenex.launcher.theme.service.IThemeService themeService;
    String homePackage;
    
    /**
     * Picks the manager package from the services that answer SERVICE_ACTION and grades its
     * version. Below 11901 gives NeedUpdate; a big theme below 50000 gives BigThemeNeedUpdate;
     * anything else gives CanApply. No provider, or package info that cannot be read, gives
     * UnInstall. For example, version 12000 with a big theme returns BigThemeNeedUpdate. The
     * chosen package is stored in managerPackage as a side effect.
     */
    final LauncherStatus getLauncherStatus() {
        LauncherStatus status = LauncherStatus.CanApply;
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return LauncherStatus.UnInstall;
        }
        
        Intent serviceIntent = new Intent(SERVICE_ACTION);
        List<ResolveInfo> infos = null;
        try {
            // If the query throws, infos stays null and the loop is skipped.
            infos = getPackageManager().queryIntentServices(serviceIntent, PackageManager.GET_SERVICES);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (infos != null) {
            for (ResolveInfo info : infos) {
                if (info != null && info.serviceInfo != null) {
                    String packageName = info.serviceInfo.packageName;
                    if (!TextUtils.isEmpty(packageName)) {
                        // the launcher's own theme service takes precedence over any other provider
                        if (LAUNCHER_PACKAGE.equals(packageName)) {
                            managerPackage  = LAUNCHER_PACKAGE;
                            break;
                        }
                        else {
                            // When this package is not listed, the last non-empty provider in the
                            // query order wins.
                            managerPackage = packageName;
                        }
                    }
                }
            }
        }
        
        if (!TextUtils.isEmpty(managerPackage)) {
            PackageInfo pinfo = null;
            try {
                pinfo = pm.getPackageInfo(managerPackage, 0);
            } catch (Exception e) {
                // do nothing
            }
            
            if (pinfo != null) {
                if (pinfo.versionCode < MIN_LAUNCHER_VERSION_CODE) {
                    status = LauncherStatus.NeedUpdate;
                }
                else if (ThemeSettings.getInstance(this).isBigTheme() && pinfo.versionCode < BIG_THEME_VERSION_CODE) {
                    status = LauncherStatus.BigThemeNeedUpdate;
                }
            } else {
                status = LauncherStatus.UnInstall;
            }
        } else {
            status = LauncherStatus.UnInstall;
        }
        
        return status;
    }
    
    
    
    /**
     * Adds 0.5 before truncating to round to the nearest pixel; for example, 3dp at density 1.5
     * gives (int)(0.5 + 4.5) = 5.
     */
    public static int dpToPx(Context context, float value) {
        return (int) (0.5f + context.getResources().getDisplayMetrics().density
                * value);
    }

    /**
     * Looks up theme_id by name in the caller's package. If the resource is missing, getIdentifier
     * returns 0 and getString(0) throws Resources.NotFoundException.
     */
    public static String getLauncherMarketUrl(Context context) {
        int id = context.getResources().getIdentifier("theme_id", "string",
                context.getPackageName());
        return PLAY_STORE_URL_PREFIX
                + context.getResources().getString(id);
    }

    /**
     * The landscape swap keeps screenWidth as the portrait width whatever the current orientation,
     * so views sized from it do not change after rotation.
     */
    public static void initScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    /**
     * Turning fullscreen on clears FLAG_FORCE_NOT_FULLSCREEN so that flag cannot override it;
     * turning it off only adds that flag and leaves FLAG_FULLSCREEN set.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Copies the bundled launcher_preview1 drawable's raw bytes to the file. Nothing is written
     * when the resource does not exist. ensurePreviewImage uses this as its local fallback image.
     */
    private void saveLauncherPreview(File file) {
        int resId = getResources().getIdentifier("launcher_preview1", "drawable",
                getPackageName());
        if (resId > 0) {
            InputStream is = getResources().openRawResource(resId);
            IoUtils.saveStream(file.getAbsolutePath(), is);

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Any lookup failure, including the package not being installed, yields false.
     */
    private boolean isLauncherVersionAtLeast(int versionCode) {
        boolean result = false;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0);
            if (pinfo.versionCode >= versionCode) {
                result = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        
        return result;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the browser. Returns false only
     * when no activity can handle the URL.
     */
    private boolean openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Tries the market app named by PackageUtils.getMarketPackage first; isClickButton only
     * chooses stat code 8 or 6. Returns false for a null context or url. Otherwise it returns
     * true, unless the fallback path calls MarketFallback.open and that returns false.
     */
    private boolean openInMarket(Context context, String url, boolean isClickButton) {
        
        if (context == null) {
            return false;
        }

        if (url == null) {
            return false;
        }
        
        boolean ret = true;
        
        
        Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        goMarket.setPackage(PackageUtils.getMarketPackage());
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goMarket);
            StatsReporter.report(false, "beautify_theme_detail",
                    "click", isClickButton ? "8" : "6", "inlet", "2", "context", "1");
        } catch (Exception e) {
            // no market app: fall back to a direct apk download for the channel
            String channel = null;
            // The two known channel values each get their own apk URL; any other channel, or a
            // non-channel build, gets the default apk.
            if (ChannelUtils.isChannelBuild()) {
                channel = ChannelUtils.getChannel(context);
            }
            if (OPERA_CHANNEL.equals(channel)) {
                url = OPERA_APK_URL;
            } else if (SAMSUNG_CHANNEL.equals(channel)) {
                url = SAMSUNG_APK_URL;
            } else {
                url = DEFAULT_APK_URL;
            }

            // If the market package is installed but could not be started, MarketFallback is
            // tried. Only without the market app does the direct apk download begin.
            if (PackageUtils.isPackageInstalled(ThemeDetailActivity.this,
                    PackageUtils.getMarketPackage())) {
                ret = MarketFallback.open(ThemeDetailActivity.this);
                StatsReporter.report(false,
                        "beautify_theme_detail",
                        "click", "12", "inlet", "2", "context", "1");
            } else {
                startLauncherDownload(url);
                StatsReporter.report(false, "beautify_theme_detail",
                        "click", "11", "inlet", "2", "context", "1");
            }
        }

        
        return ret;
    }

    /**
     * Streams the body of an HTTP GET into outFile in 1028-byte chunks, creating parent
     * directories first. Returns true once the stream reaches end of input. Any exception returns
     * false and can leave a partly written file. The finally block closes both streams on every
     * path.
     */
    public static boolean downloadFile(String url, File outFile) {
        FileOutputStream fos = null;
        InputStream is = null;
        boolean ret = false;

        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
        }

        try {
            HttpGet httpGet = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);

            HttpEntity entity = httpResponse.getEntity();
            is = entity.getContent();
            fos = new FileOutputStream(outFile);
            final int bufferSize = 1024 + 4;
            byte[] buffer = new byte[bufferSize];
            while (true) {
                int len = is.read(buffer);
                if (len != -1) {
                    fos.write(buffer, 0, len);
                } else {
                    break;
                }
            }

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    /**
     * IoUtils.verifyFile returning 0 counts as a match; any other code counts as a mismatch.
     */
    private boolean isFileMatch(String md5, String path) {
        if (IoUtils.verifyFile(path, md5) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Named after this package, for example com.x.theme.preview.jpg, inside
     * AppUtils.getStorageDir.
     */
    private File getPreviewFile() {
        File outDir = AppUtils.getStorageDir(this);
        return new File(outDir, getPackageName() + ".preview.jpg");
    }

    /**
     * Always applies the subclass's default theme key. Any earlier loading dialog is dismissed
     * first so only one stays on screen.
     */
    private void showLoadingAndApply() {
        dismissSafely(loadingDialog);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        startApply(getDefaultThemeKey());
    }

    
    /**
     * The apply task and the timeout timer start together, so whichever finishes first decides
     * what the user sees; stat 2 is reported before either starts.
     */
    private void startApply(String themeId) {
        StatsReporter.report(false, "beautify_theme_detail",
                "click", "2", "inlet", "2", "context", "1");
        
        new ApplyThemeTask(this, themeId, new ApplyThemeCallback(this)).execute();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new ApplyTimeoutTask(this), TIMEOUT_MS);
    }

    /**
     * The intent is made explicit with managerPackage. Binding goes through the application
     * context because onDestroy unbinds through that same context, and a connection must be
     * unbound from the context that bound it.
     */
    private void bindManagerService() {
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(managerPackage);
        getApplicationContext().bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Unlike showLoadingAndApply, this does not dismiss a dialog already held in loadingDialog
     * before replacing the reference.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("");
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * One connection object lasts for the activity's lifetime, so onDestroy unbinds the same
     * instance that bindManagerService bound; onClick marks a pending apply on it before binding.
     */
    private ThemeServiceConnection serviceConnection = new ThemeServiceConnection(this);

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Application getApplicationInstance() {
        return application;
    }

    private void cancelDownloadTask() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    public static String getThemeLabel() {
        return themeLabel;
    }

    public static String getThemeKey() {
        return themeKey;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The explicit package sends home to the launcher only; if it is not installed, the start
     * fails and the exception is ignored.
     */
    final void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            intent.setPackage(LAUNCHER_PACKAGE);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The message is the share_theme_msg string followed by SHARE_URL, and url goes to
     * createShareIntent as its second argument.
     */
    private void shareTheme(final String url) {
        Intent shareIntent = ShareIntents.createShareIntent(null, url, getString(R.string.share_title), getString(R.string.share_theme_msg) + SHARE_URL, null);

        ShareSheet shareSheet = new
                ShareSheet(this, shareIntent, null);
        shareSheet.show(this);
    }

    /**
     * notInstalled chooses stat 7 or 5, the uninstall or content text, and the install or update
     * button label. Newlines are removed from the text so it shows as one run of text. Any error
     * while building the view is swallowed, and the dialog is shown anyway.
     */
    private void showGuideDialog(boolean notInstalled) {
        StatsReporter.report(false, "beautify_theme_detail",
                "click", notInstalled ? "7" : "5", "inlet", "2", "context", "1");
        GuideDialog guideDialog = new GuideDialog(this);
        GuideDialogClickListener listener = new GuideDialogClickListener(this, notInstalled, guideDialog);
        try {
            View view = LayoutInflater.from(this).inflate(R.layout.launcher_guide_install_layout, null);
            ((TextView) view.findViewById(R.id.guide_word_title)).getPaint().setFakeBoldText(true);
            String content = getString(notInstalled ? R.string.laucher_guide_uninstall_word
                    : R.string.laucher_guide_content_word);
            try {
                content = Pattern.compile("\n").matcher(content).replaceAll("");
            } catch (Exception e) {
            }
            ((TextView) view.findViewById(R.id.guide_word_content)).setText(content);
            guideDialog.setup(view, notInstalled ? R.string.launcher_guide_install : R.string.theme_detail_btn_update,
                    -1, listener, null);
        } catch (Throwable e) {
        }
        guideDialog.show();
    }

    /**
     * Returns true only when an image URL is known and the preview file matches imageMd5. A
     * fetched URL is cached in preferences only when it is non-null, so a failed fetch is retried
     * on the next call. On a mismatch, the bundled preview is copied only if no file exists yet,
     * and the method returns false.
     */
    private boolean ensurePreviewImage(String imageMd5) {
        String imageUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_SHARE_IMG_URL, null);
        if (imageUrl == null) {
            imageUrl = fetchImageUrl();
            if (imageUrl != null) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(PREF_SHARE_IMG_URL, imageUrl).commit();
            }
        }

        File outFile = getPreviewFile();
        if (imageUrl == null || ! isFileMatch(imageMd5, outFile.getAbsolutePath())) {
            if (! outFile.exists()) {
                saveLauncherPreview(outFile);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when the fetch gives nothing, the reply lacks image_url, or the JSON cannot be
     * parsed.
     */
    private String fetchImageUrl() {
        String json = IoUtils.fetchString(THEME_IMAGE_URL_API + getPackageName());
        if (json != null) {
            try {
                return new JSONObject(json).getString("image_url");
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Cancels any running task before replacing it, so the field tracks at most one download; each
     * download runs on its own new thread.
     */
    public void startLauncherDownload(final String apkUrl) {
        if (downloadTask != null) {
            downloadTask.cancel();
        }

        downloadTask = new ApkDownloadTask(this, apkUrl);
        new Thread(downloadTask).start();
    }

    public boolean isPreviewShowing() {
        return previewView != null;
    }

    /**
     * Clearing previewView makes isPreviewShowing false and sends the next back press to the quit
     * logic.
     */
    final void removePreview() {
        themeDetailView.showContent();
        container.removeView(previewView);
        previewView = null;
    }
    
    /**
     * Only a dialog that is showing is dismissed, and any exception from dismiss is ignored.
     */
    private void dismissSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open preview takes the first back press and nothing else happens.
        if (previewView != null) {
            removePreview();
            return;
        }

        // Stat click 3 means a direct exit. It happens after the quit dialog was already shown,
        // after the main button was used, or when the screen was opened with from_cml_theme.
        if (! canShowQuitDialog || fromCmlTheme) {
            logBackClick(isLauncherInstalled() ? "1" : "2", "3");
            goToLauncherHome();
            finish();
            return;
        }
        
        logBackClick(isLauncherInstalled() ? "1" : "2", "1");
        Drawable quitDrawable = getResources().getDrawable(R.drawable.theme_quit_dialog_img);
        quitDialog = new QuitDialog(this);
        quitDialog.setContentView(R.layout.custom_alert_dialog);
        quitDialog.setCanceledOnTouchOutside(false);
        quitDialog.findViewById(R.id.btn_negative).setOnClickListener(this);
        quitDialog.findViewById(R.id.btn_positive).setOnClickListener(this);
        quitDialog.setOnKeyListener(new QuitDialogKeyListener(this));

        // The header keeps the image's aspect ratio. For example, a 600x300 image on a
        // 1080-pixel-wide screen gives dw = 972 and dh = 300 * 972 / 600 = 486. Multiplying before
        // dividing keeps the integer result exact.
        int w = quitDrawable.getIntrinsicWidth();
        int h = quitDrawable.getIntrinsicHeight();

        // header keeps the image's aspect ratio at 90% of the screen width
        int dw = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
        int dh = h * dw / w;

        View headerLayout = quitDialog.findViewById(R.id.header_layout);
        ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
        params.width = dw;
        params.height = dh;
        headerLayout.setLayoutParams(params);
        quitDialog.show();
        
        StatsReporter.report(false,
                "beautify_theme_detail",
                "click", "15",
                "inlet", "2", "context", "1");
        
        // The dialog appears at most once; the next back press takes the direct-exit branch.
        canShowQuitDialog = false;
        return;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.theme_controll) {
            // The status is rechecked on every click, because a launcher may have been installed
            // or updated since onCreate.
            LauncherStatus status = getLauncherStatus();
            if (status == LauncherStatus.BigThemeNeedUpdate) {
                showBigThemeUpdate();
            }
            else if (status == LauncherStatus.CanApply) {
                ((HighlightTextView) v).highlight();
                if (themeService != null) {
                    showLoadingAndApply();
                } else {
                    // Not connected yet, so the apply is marked as pending on the connection
                    // before binding starts.
                    serviceConnection.setPendingApply();
                    bindManagerService();
                }
            } else {
                // NeedUpdate and UnInstall both go to the market; the flag only chooses stat code
                // 8 or 6.
                openInMarket(this, getLauncherMarketUrl(this), status == LauncherStatus.UnInstall);
            }
            canShowQuitDialog = false;
        } else if (v.getId() == R.id.btn_negative) {
            
            StatsReporter.report(false,
                    "beautify_theme_detail",
                    "click", "17", "inlet", "2", "context", "1");
            dismissSafely(quitDialog);
            goToLauncherHome();
            finish();
        } else if (v.getId() == R.id.btn_positive) {
            
            StatsReporter.report(false,
                    "beautify_theme_detail",
                    "click", "16", "inlet", "2", "context", "1");
            LauncherStatus status = getLauncherStatus();
            // A launcher that can apply or only needs an update opens its personalization page;
            // otherwise the theme list web page opens.
            if (status == LauncherStatus.CanApply || status == LauncherStatus.NeedUpdate) {
                openPersonalization();
            }
            else {
                openThemeListWeb();
            }
            dismissSafely(quitDialog);
            finish();
        } else {
            // Any other clicked view with a tag is treated as a theme thumbnail whose tag is an
            // Integer index into themeList; a tag of another type throws ClassCastException.
            Object tag = v.getTag();
            if (tag != null) {
                StatsReporter.report(false,
                        "beautify_theme_detail",
                        "click", "4", "inlet", "2", "context", "1");
                int index = (Integer) tag;
                previewView = new ThemePreviewView(this);
                previewView.bind(index, themeList);
                previewView.setImageClickListener(new PreviewImageClickListener(this));
                themeDetailView.hideContent();
                container.addView(previewView);
            }
        }
    }

    /**
     * Returns null when this package has no blur_wallpaper drawable.
     */
    public Drawable getBlurBackground() {
        
        int resId = getResources().getIdentifier(
                "blur_wallpaper",
                "drawable", getPackageName());
        return resId == 0 ? null : getResources().getDrawable(resId);
    }

    /**
     * Static state is set before any view exists. getLauncherStatus runs before bindManagerService
     * so that managerPackage is filled. A null theme list finishes the activity before the
     * receiver or alarm is registered, and onDestroy and the lifecycle methods allow for the
     * fields left null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartupUtils.init();

        appContext = getApplicationContext();
        application = getApplication();

        themeKey = getDefaultThemeKey();
        themeLabel = getDefaultThemeLabel();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setFullscreen(true);
        
        Intent intent = getIntent();
        fromCml = intent.getBooleanExtra(EXTRA_FROM_CML, false);
        fromCmlTheme = intent.getBooleanExtra(EXTRA_FROM_CML_THEME, false);
        
        setContentView(R.layout.theme_main_activity);
        initScreenSize(this);

        themeList = getThemeItems();
        if (themeList == null) {
            finish();
            return;
        }

        themeDetailView = (ThemeDetail) findViewById(R.id.theme_detail);
        container = (FrameLayout) findViewById(R.id.container);
        themeDetailView.setIsAutoApply(true);
        themeDetailView.setOnThemeClickListener(this);
        
        LauncherStatus status = getLauncherStatus();
        boolean isLockerInstalled = isLockerInstalled();
        boolean isWallpaperMarketInstalled = isWallpaperMarketInstalled();

        bindManagerService();  
        StatsReporter.report(false, "beautify_theme_detail",
                "click", "0", "inlet", "2", "context", "1");

        // The flag is read before it is written, so launched reflects earlier runs only: stat
        // action 1 on the first open, 2 after that.
        boolean launched = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_LAUNCHED, false);
        if (!launched) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(PREF_LAUNCHED, true).apply();
        }

        int hasDiyContacts = AppUtils.getResourceId(this, "contacts_preview", "drawable");
        int hasDiyLock = AppUtils.getResourceId(this,
                "lockscreen_new_preview", "drawable");

        // 1 means both the contacts and lockscreen previews exist, 3 only contacts, 2 only
        // lockscreen, and 0 neither.
        int bigThemeState = 0;
        if (hasDiyContacts > 0 && hasDiyLock > 0){
            bigThemeState = 1;
        } else if (hasDiyContacts > 0 && hasDiyLock <= 0){
            bigThemeState = 3;
        } else if (hasDiyContacts <= 0 && hasDiyLock > 0) {
            bigThemeState = 2;
        }

        StatsReporter.report(true, "beautify_theme_open",
                "action", launched ? "2" : "1",
                "inlet", fromCmlTheme ? "1" : "2",
                "cmlinstalled", status == LauncherStatus.UnInstall ? "0" : "1",
                "lockerinstalled", isLockerInstalled ? "1" : "0",
                "context", "1",
                "hdinstalled", isWallpaperMarketInstalled ? "1" : "0",
                "bigtheme", "" + bigThemeState
                );

        themeDetailView.setLauncherStatus(status);
        themeDetailView.setBlurBackground(getBlurBackground());

        
        packageReceiver = new PackageChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so the filter matches them only with this
        // scheme.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
         
        // first alarm after 30 minutes, then once a day
        Intent alarmIntent = alarmReceiver.createAlarmIntent(this);
        // Each onCreate schedules the alarm again, with the first run 30 minutes after this open.
        long startTime = System.currentTimeMillis() + 30 * DateUtils.MINUTE_IN_MILLIS;
        alarmReceiver.scheduleAlarm(this, alarmIntent, startTime,
                DateUtils.DAY_IN_MILLIS);

    }

    @Override
    protected void onDestroy() {
        // Unbinding is tied to themeService being set, since unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (themeService != null) {
            getApplicationContext().unbindService(serviceConnection);
        }

        // Dialogs are dismissed before the activity goes away so their windows are not leaked.
        dismissSafely(loadingDialog);
        dismissSafely(quitDialog);
        dismissSafely(bigThemeUpdateDialog);
        
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);   
        }
        
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // themeDetailView is still null when onCreate finished early on a null theme list.
        if (themeDetailView != null) {
            themeDetailView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (themeDetailView != null) {
            themeDetailView.onStop();
        }
        super.onStop();
    }

    public boolean isFromCmlTheme() {
        return fromCmlTheme;
    }

    /**
     * A package-only intent matches any activity of that package, so a non-empty result means it
     * is installed; exceptions count as not installed.
     */
    private boolean isLockerInstalled() {
        if (getPackageManager() == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setPackage(LOCKER_PACKAGE);
        try {
            List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            return infos != null && infos.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean isWallpaperMarketInstalled() {

        if (getPackageManager() == null) {
            return false;
        }

        Intent intent = new Intent();
        intent.setPackage(WALLPAPER_MARKET_PACKAGE);
        try {
            List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            return infos != null && infos.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reports on whichever manager getLauncherStatus found, and is true for NeedUpdate and
     * BigThemeNeedUpdate as well as CanApply.
     */
    public boolean isLauncherInstalled() {
        return getLauncherStatus() != LauncherStatus.UnInstall;
    }

    protected abstract String getDefaultThemeLabel();

    protected abstract String getDefaultThemeKey();

    public void refreshDetail() {
        themeDetailView.showContent();
    }

    /**
     * Subclasses may override this; the default enables preview.
     */
    protected boolean isPreviewEnabled() {
        return true;
    }

    protected void resetDetail() {
        themeDetailView.hideContent();
    }
    
    @Override
    public void onInstallClick() {
        // Passing false records stat code 6 rather than 8 if the market opens.
        openInMarket(this, getLauncherMarketUrl(this), false);
    }

    /**
     * An explicit component in the launcher with target, page and inlet extras; if it cannot
     * start, the request is silently dropped.
     */
    private void openPersonalization() {
        Intent intent = new Intent();
        intent.setClassName(LAUNCHER_PACKAGE, LAUNCHER_PACKAGE
                + ".wallpaper.PersonalizationActivity");
        intent.putExtra("target", 2);
        intent.putExtra("TARGET_PAGE", 1);
        intent.putExtra("inlet", "22");

        try {
            startActivity(intent);
        } catch (Exception e) {
            return;
        }
    }
    
    private void openThemeListWeb() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://themes.example/themelist/?f=themequit"));

        try {
            startActivity(intent);
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Does nothing when opened with from_cml. Otherwise it sends the same home intent as goHome,
     * plus EXTRA_MOVE_TO_DEFAULT.
     */
    final void goToLauncherHome() {
        if (!fromCml) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.putExtra(EXTRA_MOVE_TO_DEFAULT, "");
            try {
                i.setPackage(LAUNCHER_PACKAGE);
                startActivity(i);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * installed is "1" or "2" and backType is "1" or "3", matching the onBackPressed branches.
     */
    final void logBackClick(String installed, String backType) {
        StatsReporter.report(false,
                "beautify_theme_back_click",
                "cminstalled", installed, "click", backType);
    }
    
    /**
     * The big-theme notice setting is cleared as soon as the dialog is shown, whatever the user
     * then chooses.
     */
    private void showBigThemeUpdate() {
        bigThemeUpdateDialog = new BigThemeUpdateDialog(this);
        bigThemeUpdateDialog.attach(this);
        bigThemeUpdateDialog.setCanceledOnTouchOutside(false);
        bigThemeUpdateDialog.show();
        ThemeSettings.getInstance(this).setBigThemeNotice(false);
    }
}
