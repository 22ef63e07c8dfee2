package com.garbevan.api.manager;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The dashboard's web UI on the device, in files/garbevan_ui. It comes from the bundled copy in
 * assets/garbevan_ui, or from the game's manifest URL, which answers
 * {"version": "...", "url": "<zip of the UI>", "md5": "<hex md5 of the zip>"}.
 */
public class WebUiResourceUpdateManager {

    public static final String UI_FOLDER = "garbevan_ui";

    private static final int EXTRACT = 0, WAITING = 1, DOWNLOAD = 2, VERIFY = 3, COPY = 4;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebUiResourceUpdateManagerListener mListener;
    private Runnable mUndeliveredResult;
    private volatile boolean mIsCanceled;
    private String mManifestUrl;
    private JSONObject mNewManifest;

    private File getUiDirectory() {
        return new File(GarbevanController.getInstance().getInternalSettings().getFilesDirectory(), UI_FOLDER);
    }

    public String getHomeScreenUrl() {
        return "file://" + new File(getUiDirectory(), "index.html").getAbsolutePath();
    }

    /**
     * True before the UI was first extracted, or when the manifest names a newer bundle.
     */
    public boolean hasNeededUIUpdate() {
        return !new File(getUiDirectory(), "index.html").exists() || mNewManifest != null;
    }

    /**
     * The game's own background image (downloaded at login), else the bundle's; null when there is none.
     */
    public Bitmap getBackgroundBitmap() {
        File game = new File(GarbevanController.getInstance().getInternalSettings().getFilesDirectory() + InternalSettings.GAME_BACK_IMG);
        return BitmapFactory.decodeFile(game.exists() ? game.getPath() : getUiDirectory() + InternalSettings.DEFAULT_BACK_IMG);
    }

    /**
     * The callbacks go to the listener set at delivery; a result that found none is replayed here.
     */
    public synchronized void setUpdateResourceListener(WebUiResourceUpdateManagerListener listener) {
        mListener = listener;
        if (listener != null && mUndeliveredResult != null) {
            mMainHandler.post(mUndeliveredResult);
            mUndeliveredResult = null;
        }
    }

    /**
     * Ends a running update with onFailed (code "canceled").
     */
    public void cancel() {
        mIsCanceled = true;
    }

    /**
     * Reads the manifest and remembers whether it names another version than the installed one.
     */
    public void checkIfUpdateAvailableWithManifestUrl(final String manifestUrl, final WebUiResourceUpdateManagerListener listener) {
        mManifestUrl = manifestUrl;
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject manifest = manifestUrl == null ? null : readManifest();
                    String installed = InternalSettings.mUiResourceVersion;
                    mNewManifest = manifest != null && !manifest.getString("version").equals(installed) ? manifest : null;
                    post(listener, true, null, null);
                } catch (Exception e) {
                    post(listener, false, null, e);
                }
            }
        }).start();
    }

    /**
     * Extracts the bundled UI, then (unless extractOnly) installs the manifest's bundle if there is one.
     */
    public void automaticUpdateWithManifestUrl(final boolean extractOnly) {
        mIsCanceled = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    File dir = getUiDirectory();
                    AssetManager assets = GarbevanController.getInstance().getAppContext().getAssets();
                    ArrayList<String> files = new ArrayList<String>();
                    listAssets(assets, UI_FOLDER, files);
                    for (int i = 0; i < files.size(); i++) {
                        progress(EXTRACT, i, files.size());
                        File target = new File(dir, files.get(i).substring(UI_FOLDER.length() + 1));
                        target.getParentFile().mkdirs();
                        copy(assets.open(files.get(i)), new FileOutputStream(target));
                    }
                    if (!extractOnly && mManifestUrl != null) {
                        progress(WAITING, -1, 0);
                        JSONObject manifest = mNewManifest != null ? mNewManifest : readManifest();
                        progress(DOWNLOAD, -1, 0);
                        File zip = new File(dir.getParentFile(), UI_FOLDER + ".zip");
                        copy(new URL(manifest.getString("url")).openStream(), new FileOutputStream(zip));
                        progress(VERIFY, -1, 0);
                        if (!MiscUtil.getMD5FromFile(zip.getPath()).equalsIgnoreCase(manifest.getString("md5"))) {
                            throw new GarbevanException(new GarbevanError(null, 0, "invalid_resource", "md5", "The downloaded UI does not match its checksum."));
                        }
                        progress(COPY, -1, 0);
                        ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            if (entry.isDirectory()) {
                                continue;
                            }
                            File target = new File(dir, entry.getName());
                            target.getParentFile().mkdirs();
                            // copy closes what it reads: the zip stays open for the next entry
                            copy(new FilterInputStream(in) {
                                public void close() {
                                }
                            }, new FileOutputStream(target));
                        }
                        in.close();
                        zip.delete();
                        InternalSettings.mUiResourceVersion = manifest.getString("version");
                        mNewManifest = null;
                    }
                    post(null, true, null, null);
                } catch (GarbevanException e) {
                    post(null, false, e.error, null);
                } catch (Exception e) {
                    post(null, false, null, e);
                }
            }
        }).start();
    }

    private JSONObject readManifest() throws Exception {
        return new JSONObject(new HTTPService().getRequestWithUrl(mManifestUrl, new ArrayList<BasicNameValuePair>()));
    }

    private static void listAssets(AssetManager assets, String path, ArrayList<String> files) throws Exception {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            files.add(path);
        } else {
            for (String name : names) {
                listAssets(assets, path + "/" + name, files);
            }
        }
    }

    private void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        checkCanceled();
    }

    private void checkCanceled() throws GarbevanException {
        if (mIsCanceled) {
            throw new GarbevanException(new GarbevanError(null, 0, "canceled", "canceled", "The UI update was canceled."));
        }
    }

    private void progress(final int state, final int progress, final int total) throws GarbevanException {
        checkCanceled();
        PNLog.d(LogFilter.WEBUI_UPDATER, "state " + state + " " + progress + "/" + total);
        mMainHandler.post(new Runnable() {
            public void run() {
                WebUiResourceUpdateManagerListener listener = mListener;
                if (listener != null) {
                    listener.onProgressChanged(state, progress, total);
                }
            }
        });
    }

    /**
     * Delivers a result on the main thread to the given listener, or else to the current one.
     */
    private void post(final WebUiResourceUpdateManagerListener given, final boolean success, final GarbevanError error, final Exception exn) {
        mMainHandler.post(new Runnable() {
            public void run() {
                WebUiResourceUpdateManagerListener listener = given;
                synchronized (WebUiResourceUpdateManager.this) {
                    if (listener == null) listener = mListener;
                    if (listener == null) {
                        mUndeliveredResult = this;
                        return;
                    }
                }
                if (success) {
                    listener.onSuccess();
                } else if (exn != null) {
                    listener.onException(exn);
                } else {
                    listener.onFailed(error);
                }
            }
        });
    }

    private static class GarbevanException extends Exception {
        final GarbevanError error;

        GarbevanException(GarbevanError error) {
            this.error = error;
        }
    }
}
