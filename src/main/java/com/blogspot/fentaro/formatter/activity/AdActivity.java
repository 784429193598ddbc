/*
 * Shows a banner ad and falls back to an ad image or gif stored in the app's files dir. It also
 * applies per-build settings that a server returns. initAds reads the stored "sma" flag and "mau"
 * url, and sends clicks on the local views to the "mago" link. It also picks a stored file to
 * show, and when the ad view fails to load, showLocalCopy swaps that file in using adType.
 * checkMinVersion fetches tags, and applyVersionTag reveals the update view, sets askForRate and
 * showMyAd, and starts an image download that DownloadCallback, WriteFileTask and
 * BitmapLoadRunnable finish. prefs is shared state, and initPrefs must have run before anything
 * reads it.
 */
package com.blogspot.fentaro.formatter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import okhttp3.ResponseBody;

import com.blogspot.fentaro.formatter.R;
import com.blogspot.fentaro.formatter.model.Tag;
import com.blogspot.fentaro.formatter.ui.GifView;
import com.blogspot.fentaro.formatter.util.DebugLog;
import com.blogspot.fentaro.formatter.util.FormatterUtils;
import com.blogspot.fentaro.formatter.util.RestService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdActivity extends BaseActivity {

    /**
     * Created lazily by initPrefs. openMetaLink reads it without calling initPrefs, so initAds
     * must run before a local ad view can be clicked.
     */
    protected SharedPreferences prefs;
    /**
     * Built on first use by checkMinVersion or applyVersionTag and reused for every later call.
     */
    protected RestService restService;
    /**
     * True from onPause until the next onResume finishes.
     */
    protected boolean paused;

    ImageView adImage;

    GifView adGif;

    AdView adView;

    private boolean showMyAd;
    /**
     * Set by showLocalFile: 1 when a png or jpg went to adImage, 2 when a gif went to adGif. It
     * keeps its default of 0 while nothing local has been shown.
     */
    private int adType;

    /**
     * Holds the ASK_FOR_RATE pref once read, but applyVersionTag can overwrite it from the server
     * tag.
     */
    private boolean askForRate;

    /**
     * The base url comes from the formatter.server system property and falls back to a localhost
     * address when the property is unset. Gson converts the JSON replies.
     */
    private static RestService createRestService() {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(System.getProperty("formatter.server", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create());

        return builder.build().create(RestService.class);
    }

    /**
     * Repeated calls keep the first preferences object.
     */
    protected final void initPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
    }

    /**
     * Any of the three views may be missing from the current layout, and each null view is skipped
     * rather than failing.
     */
    protected final void initAds() {
        initPrefs();

        showMyAd = prefs.getBoolean("sma", false);
        adImage = (ImageView) findViewById(R.id.myAd);
        adGif = (GifView) findViewById(R.id.myAdGif);
        adView = (AdView) findViewById(R.id.adView);

        MobileAds.initialize(this, getString(R.string.ad_app_id));
        if (adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.logAdFailure();
                    // adType is read when the failure arrives, not when the listener is set. It
                    // therefore reflects whatever showLocalFile picked later in this method.
                    showLocalCopy(adType);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }

        if (adImage != null) {
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    openMetaLink(AdActivity.this);
                }
            });
        }

        if (adGif != null) {
            adGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    openMetaLink(AdActivity.this);
                }
            });
        }

        // Local files are only looked up when there is a view to show them in and the activity is
        // not finishing.
        if ((adGif != null || adImage != null) && !isFinishing()) {
            File filesDir = getFilesDir();
            if (filesDir != null) {
                // The name is guessed from the stored url the same way applyVersionTag named its
                // download. That exact file is therefore tried before any other.
                String url = prefs.getString("mau", "");
                if (url.length() > 0) {
                    String name = URLUtil.guessFileName(url, null, null);
                    if (name.length() > 0) {
                        File f = new File(getFilesDir(), name);
                        if (showLocalFile(f)) {
                            return;
                        }
                    }
                }
                // No stored ad for the current URL: show the first usable image in the files dir
                File[] files = filesDir.listFiles();
                DebugLog.logInfo();
                // Files are tried in listFiles order, which Java does not define, so which file
                // wins can differ between devices.
                for (int i = 0; i < files.length; i++) {
                    DebugLog.logValues();
                    if (showLocalFile(files[i])) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The request runs asynchronously. Only the first tag whose getN() equals the package name
     * ignoring case and whose getC() is set is applied, and later matches are ignored. A failed
     * call, an unsuccessful response or an empty body changes nothing.
     */
    protected final void checkMinVersion() {
        if (!isFinishing()) {
            if (restService == null) {
                restService = createRestService();
            }
            Call<Tag[]> versions = restService.getMinVersionCode();
            versions.enqueue(new retrofit2.Callback<Tag[]>() {
                @Override
                public final void onFailure(Call<Tag[]> call, Throwable throwable) {
                    DebugLog.logError();
                }

                @Override
                public final void onResponse(Call<Tag[]> call, Response<Tag[]> response) {
                    if (response != null && response.isSuccessful()) {
                        Tag[] mins = response.body();
                        if (mins != null && mins.length > 0) {
                            String pkg = getPackageName();
                            for (int i = 0; i < mins.length; i++) {
                                if (mins[i] != null) {
                                    if (mins[i].getN() != null) {
                                        if (mins[i].getC() != null) {
                                            if (mins[i].getN().equalsIgnoreCase(pkg)) {
                                                applyVersionTag(AdActivity.this, mins[i]);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, the same intent is pointed at the
     * store web page, and if neither resolves, nothing happens. The flags keep the store out of
     * this activity's history and open it as a separate document task.
     */
    protected final void openMarket() {
        if (!isFinishing()) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent
                    .FLAG_ACTIVITY_NEW_DOCUMENT);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * After the dialog shows, both the field and the stored pref become false. A later call then
     * shows it again only if applyVersionTag has set askForRate back to true.
     */
    protected final void showRateDialog() {
        if (!isFinishing()) {
            if (!askForRate) {
                initPrefs();
                askForRate = prefs.getBoolean("ASK_FOR_RATE", true);
            }
            if (askForRate) {
                AlertDialog.Builder adBuilder = new AlertDialog.Builder(this)
                        .setMessage(R.string.rate)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                openMarket();
                            }
                        })
                        .setNeutralButton(R.string.no, null);
                // The dialog cannot be dismissed with back or an outside touch, so the user must
                // press yes or no.
                adBuilder.setCancelable(false);
                AlertDialog dialog = adBuilder.create();
                dialog.show();
                // getButton only returns the button once the dialog is shown, so the color is
                // applied after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(android.support.v4
                        .content.ContextCompat.getColor(this, R.color.blueish));
                askForRate = false;
                prefs.edit().putBoolean("ASK_FOR_RATE", false).apply();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The ad view follows the activity lifecycle: it pauses before super.onPause, resumes after
     * super.onResume and is destroyed before super.onDestroy.
     */
    @Override
    public void onPause() {
        paused = true;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        paused = false;
    }

    /**
     * If getPackageInfo fails, the current version counts as zero, so any positive getC() shows
     * the update view. Example: getC() 12 against versionCode 10 gives compareTo 1. That reveals
     * stub_update and makes update open the store.
     */
    private static void applyVersionTag(AdActivity c, Tag t) {
        if (!c.isFinishing() && t != null) {
            String packageName = c.getPackageName();
            PackageInfo package_info = null;
            try {
                package_info = c.getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
                DebugLog.logError();
            }
            BigInteger currentVersion = BigInteger.ZERO;
            if (package_info != null) {
                currentVersion = BigInteger.valueOf(package_info.versionCode);
            }
            if (t.getC().compareTo(currentVersion) > 0) {
                try {
                    View updateStub = c.findViewById(R.id.stub_update);
                    if (updateStub != null) {
                        updateStub.setVisibility(View.VISIBLE);
                    }
                    View updateView = c.findViewById(R.id.update);
                    if (updateView != null) {
                        updateView.setOnClickListener(new MarketClickListener(c));
                        FormatterUtils.hideKeyboard(updateView);
                    }
                } catch (Exception e) {
                    DebugLog.logError();
                }
            }
            // A null getR() or getS() counts as false, and only the value 1 turns each flag on.
            c.askForRate = t.getR() != null ? t.getR() == 1 : false;
            c.showMyAd = t.getS() != null ? t.getS() == 1 : false;
            if (c.prefs == null) {
                c.initPrefs();
            }
            if (c.prefs != null) {
                // Both strings must be longer than 9 characters. Otherwise the stored mau and mago
                // stay unchanged and no download starts.
                if (t.getG() != null && t.getG().length() > 9 && t.getU() != null && t.getU().length() > 9) {
                    String prev = c.prefs.getString("mau", "");
                    String fromServer = t.getU();
                    // A changed url forces a new download even when a file with the same guessed
                    // name already exists.
                    boolean newImg = !(prev.equals(t.getU()));
                    if (c.adImage != null) {
                        String imgName = URLUtil.guessFileName(fromServer, null, null);
                        final File dFile = new File(c.getFilesDir(), imgName);
                        // The download path only runs when adImage exists. An existing file with
                        // an unchanged url is shown directly instead.
                        if (!dFile.exists() || newImg) {
                            BitmapLoadRunnable loadLocalCopy = new BitmapLoadRunnable(c, dFile);
                            if (fromServer != null) {
                                if (c.restService == null) {
                                    c.restService = createRestService();
                                }
                                Call downloadImg = c.restService.downloadFileWithDynamicUrlAsync(fromServer);
                                // The call completes asynchronously: DownloadCallback hands a
                                // successful body to WriteFileTask, which runs loadLocalCopy after
                                // writing dFile.
                                downloadImg.enqueue(new DownloadCallback(c, dFile, loadLocalCopy));
                            }
                        } else {
                            c.adImage.setImageURI(Uri.parse(dFile.getPath()));
                        }
                    }
                    // mau and mago are saved right away, before the download completes.
                    c.prefs.edit().putString("mau", t.getU()).putString(
                            "mago", t.getG()).apply();
                }
                // sma is written even when the tag has no usable image, so the next initAds starts
                // from the server's value.
                c.prefs.edit().putBoolean("sma", c.showMyAd).apply();
            }
        }
    }

    /**
     * Accepts only regular files longer than one byte. png and jpg go to adImage, and gif goes to
     * adGif. The return value tells callers whether to stop searching. Example: "ad.GIF"
     * lowercases to "ad.gif" and, when adGif exists, is shown there with adType 2.
     */
    private boolean showLocalFile(final File f) {
        if (f != null) {
            if (f.isFile()) {
                if (f.exists()) {
                    if (f.length() > 1) {
                        if (f.getName() != null) {
                            if (adImage != null && (f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".jpg"))) {
                                adImage.setImageURI(Uri.fromFile(f));
                                adType = 1;
                                return true;
                            } else if (adGif != null && f.getName().toLowerCase().endsWith(".gif")) {
                                adGif.setGifImageFile(f);
                                adType = 2;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * All three views are hidden first, then exactly one is shown. Type 2 with no adGif falls
     * through to case 1 and tries adImage. When the type's view is missing, or the type is 0, the
     * ad view is made visible again.
     */
    private void showLocalCopy(final int type) {
        if (!isFinishing()) {
            if (!isFinishing()) {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                if (adImage != null) {
                    adImage.setVisibility(View.GONE);
                }
                if (adGif != null) {
                    adGif.setVisibility(View.GONE);
                }
            }

            // Prefer the stored gif, then the stored image, then the AdMob view
            switch (type) {
                case 2:
                    if (adGif != null) {
                        adGif.setVisibility(View.VISIBLE);
                        DebugLog.logInfo();
                        return;
                    }
                case 1:
                    if (adImage != null) {
                        adImage.setVisibility(View.VISIBLE);
                        DebugLog.logInfo();
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                DebugLog.logInfo();
            }
        }
    }

    /**
     * Links of 9 characters or fewer are ignored. Any failure to start a viewer is caught and
     * logged instead of crashing the click.
     */
    private static void openMetaLink(AdActivity c) {
        if (!c.isFinishing()) {
            String url = c.prefs.getString("mago", "");
            if (url.length() > 9) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent
                            .FLAG_ACTIVITY_NEW_DOCUMENT);
                    c.startActivity(intent);
                } catch (Throwable t) {
                    DebugLog.logError();
                }
            }
        }
    }

    /**
     * Writes a downloaded body to a file off the main thread. The callback runs on the main
     * thread, and only when downloadToFile reports true. All three fields are weak references, so
     * a referent collected before use reads back as null, and the callback is skipped.
     */
    static final class WriteFileTask extends AsyncTask {

        private WeakReference<File> file;
        private WeakReference<ResponseBody> body;
        private WeakReference<Runnable> callback;

        WriteFileTask(File file, ResponseBody body, Runnable r) {
            this.file = new WeakReference<>(file);
            this.body = new WeakReference<ResponseBody>(body);
            callback = new WeakReference<>(r);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return FormatterUtils.downloadToFile(file.get(), body.get());
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (result != null) {
                // The result is unboxed as a boolean, so downloadToFile's return must be a
                // Boolean.
                if ((boolean) result) {
                    if (callback != null) {
                        Runnable r = callback.get();
                        if (r != null) {
                            r.run();
                        }
                    }
                }
            }
        }
    }
}
