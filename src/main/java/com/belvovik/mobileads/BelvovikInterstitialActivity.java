/*
 * Shows an MRAID interstitial ad full screen from the HTML, URL, instance id and video flag
 * carried in the launching Intent, and reports clicks and closing back to the rest of the app
 * through local broadcasts. Both onCreate and onNewIntent run setupAd, which for video ads first
 * writes supporting files into the app's files directory and then builds an MRAIDInterstitial
 * wired to two listeners. The interstitial listener shows the ad as soon as it loads and finishes
 * the activity when the ad hides; the native-feature listener opens the browser on click-through
 * and also finishes. The flags mIsClickHandled and mIsNotificationHandled are only ever set to
 * true here, so each broadcast is sent at most once per activity instance. Pause and resume are
 * forwarded to the interstitial.
 */
package com.belvovik.mobileads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.nexage.sourcekit.mraid.Assets;
import org.nexage.sourcekit.mraid.HTMLTemplate;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;
import org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class BelvovikInterstitialActivity extends Activity {

    // Native features supported by the ad
    final static ArrayList mSupportedNativeFeaturesList = new ArrayList();
    static {
        // Static, so one list is shared by every instance of the activity; it is passed to
        // MRAIDNativeFeatureManager only when the browser is opened.
        mSupportedNativeFeaturesList.add("inlineVideo");
    }

    // instance
    int interstitialInstance;

    // MRAID
    private MRAIDInterstitial mraidInterstitial;
    /**
     * Guards the closed broadcast in notifyForClosingAd; it is also set directly by the browser
     * path, which makes the following finish() send nothing.
     */
    boolean mIsNotificationHandled = false;
    /**
     * Guards the click broadcast in notifyForClickAd; the browser path sets it without
     * broadcasting, so a later onClick sends nothing.
     */
    boolean mIsClickHandled = false;
    /**
     * Drives the ad's show and hide lifecycle: loading leads straight to show, and hiding closes
     * the activity.
     */
    private MRAIDInterstitialListener mraidInterstitialListener = new MRAIDInterstitialListener() {

        @Override
        public void mraidInterstitialHide(MRAIDInterstitial ad) {
            // Skipping finish() while already finishing avoids running the finish override twice,
            // although its flag would suppress a second closed broadcast anyway.
            if (!isFinishing()) {
                finish();
            }
        }

        @Override
        public void mraidInterstitialLoaded(MRAIDInterstitial ad) {
            ad.show(); // show ad right away.
        }

        // Nothing is done on show; the closed broadcast comes from finish() and the click
        // broadcast from the view's click listener.
        @Override
        public void mraidInterstitialShow(MRAIDInterstitial ad) {
        }
    };
    /**
     * Of the six callbacks only mraidNativeFeatureOpenBrowser does any work; calls, calendar,
     * video, SMS and picture requests from the ad are ignored.
     */
    private MRAIDNativeFeatureListener mraidNativeListener = new MRAIDNativeFeatureListener() {
        @Override
        public void mraidNativeFeatureCallTel(String url) {
        }

        @Override
        public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        }

        @Override
        public void mraidNativeFeaturePlayVideo(String url) {
        }

        @Override
        public void mraidNativeFeatureOpenBrowser(String url) {
            // Both flags are set before finish(), so opening the browser sends neither the closed
            // nor the click broadcast from this activity.
            mIsNotificationHandled = true;
            mIsClickHandled = true;
            // A new manager and provider are built on every call, and the instance id is passed
            // through to openBrowser with the URL.
            MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(BelvovikInterstitialActivity.this, mSupportedNativeFeaturesList);
            MRAIDNativeFeatureProvider nativeFeatureProvider = new MRAIDNativeFeatureProvider(BelvovikInterstitialActivity.this, nativeFeatureManager);
            nativeFeatureProvider.openBrowser(url, interstitialInstance);
            if (!isFinishing()) {
                finish();
            }
        }

        @Override
        public void mraidNativeFeatureSendSms(String url) {
        }

        @Override
        public void mraidNativeFeatureStorePicture(String url) {
        }
    };

    //////////////////////////////////////////////////////////////

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 1024 bytes until read returns -1, writing only the count
        // actually read. For example, a 2500-byte asset is written as 1024, 1024 and then 452
        // bytes, so the last chunk carries no stale buffer data.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    //////////////////////////////////////////////////////////////

    private String encodeFileToString(String _fileName) {

        // Gets a cache copy of the named asset, reads it into an array sized from the file length
        // and returns its Base64 text.
        File file = getFileFromAssets(_fileName);
        byte[] bytes = new byte[(int)file.length()];
        try {
            FileInputStream stream = new FileInputStream(file);
            stream.read(bytes);
        } catch (FileNotFoundException e) {
            BelvovikLog.logE(null, "FileNotFoundException");
        } catch (IOException e) {
            BelvovikLog.logE(null, "IOException");
        }

        // Base64.DEFAULT inserts line breaks into the output, so callers get multi-line text
        // rather than one continuous string.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    //////////////////////////////////////////////////////////////

    private File getFileFromAssets(String fileName) {
        //
        // Copies the matching asset into the cache directory and returns the copy.
        File cacheDir = this.getCacheDir();
        // Copies a top-level asset whose name matches fileName into the cache directory and
        // returns that copy.
        AssetManager assetManager = this.getAssets();

        String[] assetList = null;
        try {
            // Listing "" returns only the names at the root of the assets folder, so an asset
            // inside a subfolder is never matched.
            assetList = assetManager.list("");
        } catch (IOException e) {
            BelvovikLog.logE("Failed to get asset file list.", e.getLocalizedMessage());
        }

        // Stays null when the listing failed or no asset name equals fileName, and the method then
        // returns null.
        File newFile = null;
        if (assetList != null) {
            for (String filename : assetList) {
                BelvovikLog.logE(null, "Loop at: " + filename);
                // The match is exact and case-sensitive; every name, matching or not, is logged.
                if (filename.equals(fileName)) {
                    BelvovikLog.logE(null, "Will copy...");
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(filename);
                        // The copy keeps the asset's name in the cache directory, and
                        // FileOutputStream truncates any existing file of that name.
                        newFile = new File(cacheDir, filename);
                        out = new FileOutputStream(newFile);

                        copyFile(in, out);
                        BelvovikLog.logE(null, "Copied!");
                    } catch (IOException e) {
                        // newFile is already assigned when the copy fails, so the caller still
                        // receives a File that may be empty or partly written.
                        BelvovikLog.logE("Failed to copy asset file: " + filename, e.getLocalizedMessage());
                    } finally {
                        // Each stream is closed in its own try, so a failing close on the input
                        // still lets the output be closed.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                BelvovikLog.logE(null, "Exception when closing input stream!");
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                BelvovikLog.logE(null, "Exception when closing output stream!");
                            }
                        }
                    }
                } else {
                    BelvovikLog.logE(null, "SKIP...");
                }
            }
        }

        return newFile;
    }

    //////////////////////////////////////////////////////////////

    final void notifyForClickAd(String actionName) {
        // Runs from the interstitial's click listener and sends at most one click broadcast per
        // activity instance.
        if (!mIsClickHandled) {
            // The action is the name with the instance id appended. For example,
            // "com.belvovik.mobileads.InterstitialActivity.click" with instance 3 gives
            // "com.belvovik.mobileads.InterstitialActivity.click3". Receivers must register for that
            // exact suffixed string.
            Intent notifyStop = new Intent(actionName + interstitialInstance);
            // LocalBroadcastManager delivers only to receivers registered inside this app process,
            // not system-wide.
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyStop);
            mIsClickHandled = true;
        }
    }

    //////////////////////////////////////////////////////////////

    private void notifyForClosingAd(String actionName) {
        // Same one-shot pattern as the click broadcast: the action is actionName with
        // interstitialInstance appended, and the flag stops a second closed broadcast.
        if (!mIsNotificationHandled) {
            Intent notifyStop = new Intent(actionName + interstitialInstance);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notifyStop);
            mIsNotificationHandled = true;
        }
    }

    //////////////////////////////////////////////////////////////

    private void prepareFiles(String html) {
        // Everything is written under the app's internal files directory, which is private to the
        // app.
        String rootDir = getFilesDir().getAbsolutePath();

        //1. Save vast.xml and read it back
        File vastFile = writeFile(rootDir, "vast.xml", html, true);
        String vastXmlContent = readFile(vastFile);

        //2. Save javascript we'll need for this ad
        StringBuilder sb = new StringBuilder();
        // The template parts are joined in array order with no separator between them.
        for(String javascript_part : HTMLTemplate.javascript_parts) {
            sb.append(javascript_part);
        }
        // Written with overwrite false, so script.js is created only when missing and an existing
        // copy keeps its old content.
        writeFile(rootDir, "script.js", sb.toString(), false);

        //3. Save the video asset for this creative
        Assets.getFileFromBase64(rootDir, "test.mp4", "AAAAGGZ0eXBtcDQyAAAAAG1wNDJtcDQxAAADQ21vb3YAAABsbXZoZAAAAADSe1Qk0ntUJAABX5AAAA4QAAEAAAEAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIAAAKVdHJhawAAAFx0a2hkAAAAAdJ7VCTSe1QkAAAAAQAAAAAAAA4QAAAAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAQAAAAEAAAAAAAJGVkdHMAAAAcZWxzdAAAAAAAAAABAAAOEAAAAAAAAQAAAAACDW1kaWEAAAAgbWRoZAAAAADSe1Qk0ntUJAAAYagAAAPoFccAAAAAAEBoZGxyAAAAAAAAAAB2aWRlAAAAAAAAAAAAAAAAH01haW5jb25jZXB0IFZpZGVvIE1lZGlhIEhhbmRsZXIAAAGlbWluZgAAABR2bWhkAAAAAQAAAAAAAAAAAAAAM2hkbHIAAAAAAAAAAGFsaXMAAAAAAAAAAAAAAABBbGlhcyBEYXRhIEhhbmRsZXIAAAAAJGRpbmYAAAAcZHJlZgAAAAAAAAABAAAADHVybCAAAAABAAABMnN0YmwAAACtc3RzZAAAAAAAAAABAAAAnWF2YzEAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAEAAQAEgAAABIAAAAAAAAAAEKQVZDIENvZGluZwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAY//8AAABHYXZjQwFkAB//4QArZ2QAH6wspHv/AAEAAUoMDAyAAAADAIAAABlxQAAehIAALcbfjHB2hYtEgAEABWjrc1JQ/fj4AAAAABhzdHRzAAAAAAAAAAEAAAABAAAD6AAAABRzdHNzAAAAAAAAAAEAAAABAAAADXNkdHAAAAAAAAAAABxzdHNjAAAAAAAAAAEAAAABAAAAAQAAAAEAAAAUc3RzegAAAAAAAAAZAAAAAQAAABRzdGNvAAAAAAAAAAEAABuqAAAAOnVkdGEAAAAXqVRJTQALAAAwMDowMDowMDowMAAAAA6pVFNDAAIAADI1AAAADalUU1oAAQAAMQAAGD91dWlkvnrPy5epQuiccZmUkeOvrDw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+Cjx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTA3IDc5LjE1ODAxOSwgMjAxNS8wNi8yOS0xMzoyMDo0MCAgICAgICAgIj4KIDxyZGY6UkRGIHhtbG5zOnJkZj0iaHR0cDovL3d3dy53My5vcmcvMTk5OS8wMi8yMi1yZGYtc3ludGF4LW5zIyI+CiAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgIHhtbG5zOnhtcD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wLyIKICAgIHhtbG5zOnhtcERNPSJodHRwOi8vbnMuYWRvYmUuY29tL3htcC8xLjAvRHluYW1pY01lZGlhLyIKICAgIHhtbG5zOnN0RGltPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvRGltZW5zaW9ucyMiCiAgICB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIKICAgIHhtbG5zOnN0RXZ0PSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VFdmVudCMiCiAgICB4bWxuczpzdFJlZj0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL3NUeXBlL1Jlc291cmNlUmVmIyIKICAgIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIKICAgeG1wOkNyZWF0ZURhdGU9IjIwMTUtMTEtMjVUMTQ6MDM6NDgrMDI6MDAiCiAgIHhtcDpNb2RpZnlEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6TWV0YWRhdGFEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6Q3JlYXRvclRvb2w9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgeG1wRE06dmlkZW9GcmFtZVJhdGU9IjI1LjAwMDAwMCIKICAgeG1wRE06dmlkZW9GaWVsZE9yZGVyPSJQcm9ncmVzc2l2ZSIKICAgeG1wRE06dmlkZW9QaXhlbEFzcGVjdFJhdGlvPSIxLzEiCiAgIHhtcERNOnN0YXJ0VGltZVNjYWxlPSIyNSIKICAgeG1wRE06c3RhcnRUaW1lU2FtcGxlU2l6ZT0iMSIKICAgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpiMzg3MTQ3YS0zMWE4LTQ0OWItYjdjYy1lNDliMTliM2IzYjIiCiAgIHhtcE1NOkRvY3VtZW50SUQ9IjI4MjRjZTYwLThkZGUtNzM3Yy1mOGMxLTU2ZmIwMDAwMDAzYiIKICAgeG1wTU06T3JpZ2luYWxEb2N1bWVudElEPSJ4bXAuZGlkOjk4ZWQ4YzhlLWEyNTItNDljYy1hMWU4LTI0ZjQzZTViZDNmOCIKICAgZGM6Zm9ybWF0PSJILjI2NCI+CiAgIDx4bXBETTpkdXJhdGlvbgogICAgeG1wRE06dmFsdWU9IjM2MDAiCiAgICB4bXBETTpzY2FsZT0iMS85MDAwMCIvPgogICA8eG1wRE06c3RhcnRUaW1lY29kZQogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIKICAgIHhtcERNOnRpbWVWYWx1ZT0iMDA6MDA6MDA6MDAiLz4KICAgPHhtcERNOnZpZGVvRnJhbWVTaXplCiAgICBzdERpbTp3PSIxNiIKICAgIHN0RGltOmg9IjE2IgogICAgc3REaW06dW5pdD0icGl4ZWwiLz4KICAgPHhtcERNOmFsdFRpbWVjb2RlCiAgICB4bXBETTp0aW1lVmFsdWU9IjAwOjAwOjAwOjAwIgogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIvPgogICA8eG1wTU06SGlzdG9yeT4KICAgIDxyZGY6U2VxPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0iMThiNjc4ZTItMzQxNS1iYzc1LWM5YmQtNmY2MTAwMDAwMDY4IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0iY3JlYXRlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDE6MTIrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIvPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDo3MTZiMTkwZS1kMWMwLTQxNGItYjVmZS0wZWQxZjUyNTQ3ZWYiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDI6MDgrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgICAgc3RFdnQ6Y2hhbmdlZD0iL2NvbnRlbnQiLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6MmQ4YzlhMTItMzUwNS00MWRiLTk2NDktZmQzNjUzMWMxZGQ2IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAyOjA4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZnRlciBFZmZlY3RzIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6ZDk1YWIyYWQtZGI5Ni00NzI3LWJiZjAtMGQ5ZGZjNTVlMzJiIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6YjM4NzE0N2EtMzFhOC00NDliLWI3Y2MtZTQ5YjE5YjNiM2IyIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii9tZXRhZGF0YSIvPgogICAgPC9yZGY6U2VxPgogICA8L3htcE1NOkhpc3Rvcnk+CiAgIDx4bXBNTTpEZXJpdmVkRnJvbQogICAgc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowMTYzNWRhMC0yYmE2LTQ5NWEtYTg4Yi1jMDhkYTNiMGRkODMiCiAgICBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjAxNjM1ZGEwLTJiYTYtNDk1YS1hODhiLWMwOGRhM2IwZGQ4MyIKICAgIHN0UmVmOm9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiLz4KICAgPHhtcE1NOkluZ3JlZGllbnRzPgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaQogICAgICBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyIKICAgICAgc3RSZWY6ZnJvbVBhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjp0b1BhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjptYXNrTWFya2Vycz0iTm9uZSIvPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOkluZ3JlZGllbnRzPgogICA8eG1wTU06UGFudHJ5PgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaT4KICAgICAgPHJkZjpEZXNjcmlwdGlvbgogICAgICAgZGM6Zm9ybWF0PSJhcHBsaWNhdGlvbi92bmQuYWRvYmUuYWZ0ZXJlZmZlY3RzLmNvbXAiCiAgICAgICB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyI+CiAgICAgIDxkYzp0aXRsZT4KICAgICAgIDxyZGY6QWx0PgogICAgICAgIDxyZGY6bGkgeG1sOmxhbmc9IngtZGVmYXVsdCI+Q29tcCAxPC9yZGY6bGk+CiAgICAgICA8L3JkZjpBbHQ+CiAgICAgIDwvZGM6dGl0bGU+CiAgICAgIDwvcmRmOkRlc2NyaXB0aW9uPgogICAgIDwvcmRmOmxpPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOlBhbnRyeT4KICA8L3JkZjpEZXNjcmlwdGlvbj4KIDwvcmRmOlJERj4KPC94OnhtcG1ldGE+CiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAKPD94cGFja2V0IGVuZD0idyI/PgAAAAFtZGF0AAAAAAAAACkAAAAVZYiAQABPb/73gb8yy2Q/uAAAAAEK", false);
    }

    //////////////////////////////////////////////////////////////

    private String readFile(File _fileName) {
        // Returns the file's text with a '\n' after every line. For example, content "a\r\nb"
        // comes back as "a\nb\n": line endings become '\n' and a final newline is added even when
        // the file lacks one.
        BelvovikLog.logD(null, "--- [READ] -------------------------------------------------------");
        BelvovikLog.logD("[READ] File Full Path", _fileName.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(_fileName));

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');

                BelvovikLog.logD("[READ] Line", line);
            }
            br.close();

        } catch (IOException e) {
            // On an IOException the text read so far is returned, which is an empty string if
            // opening the file failed.
            BelvovikLog.logE("[READ] Error.", "For file: " + _fileName.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
        }
        return text.toString();
    }

    //////////////////////////////////////////////////////////////

    private void setupAd() {
        // The intent is read afresh on each call, so after onNewIntent the values come from the
        // intent set there.
        final Intent intent = getIntent();
        String html = intent.getStringExtra(BelvovikInterstitial.INTERSTTITIAL_HTML);
        String url = intent.getStringExtra(BelvovikInterstitial.INTERSTTITIAL_URL);
        // A missing instance id becomes 0, and a missing video flag below becomes false.
        interstitialInstance = intent.getIntExtra(BelvovikInterstitial.INTERSTTITIAL_INSTANCE_ID, 0);
        boolean isVideo = intent.getBooleanExtra(BelvovikInterstitial.INTERSTTITIAL_VIDEO, false);

        // Files are written before the interstitial is constructed, so they are in place before it
        // starts loading.
        if (isVideo) {
            prepareFiles(html);
        }

        // The same single feature as the static list, passed to the MRAIDInterstitial constructor.
        String[] mraid_features = {
                "inlineVideo"
        };

        // The interstitial reports back through mraidInterstitialListener (loaded leads to show,
        // hide leads to finish) and mraidNativeListener (browser leads to finish).
        mraidInterstitial = new MRAIDInterstitial(this, url, html, mraid_features, mraidInterstitialListener, mraidNativeListener, isVideo);
        // A tap on the ad view sends the click broadcast, unless the browser path has already set
        // mIsClickHandled.
        mraidInterstitial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                notifyForClickAd(BelvovikInterstitial.INTERSTTITIAL_CLICKED);
            }

        });
    }

    //////////////////////////////////////////////////////////////

    private File writeFile(String _root, String _fileName, String _content, boolean _overwrite) {
        // Creates the file if it is missing and writes _content into it; an existing file is
        // rewritten only when _overwrite is true.
        BelvovikLog.logD(null, "--- [WRITE] ------------------------------------------------------");

        BelvovikLog.logD("[WRITE] File Dir", _root);
        BelvovikLog.logD("[WRITE] File Name", _fileName);

        File file = new File(_root, _fileName);
        try {
            if (!file.exists()) {
                // The createNewFile result is logged but not checked; the write below runs either
                // way.
                BelvovikLog.logD("[WRITE] File Created with success?", String.valueOf(file.createNewFile()));
            } else {
                BelvovikLog.logD(null, "[WRITE] File exists already.");
                // With _overwrite false an existing file is returned untouched, whatever its
                // content.
                if (!_overwrite) {
                    BelvovikLog.logD(null, "[WRITE] Will not overwrite content as it is request to only create if missing.");
                    return file;
                }
            }
            // FileWriter truncates the file before writing, and closing the BufferedWriter in
            // try-with-resources flushes it and closes the FileWriter too.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(_content);
            }

            BelvovikLog.logD(null, "[WRITE] Finished writing.");

        } catch (IOException e) {
            // On error the File is still returned, so callers cannot tell from the result whether
            // the write succeeded.
            BelvovikLog.logE("[WRITE] Error.", "For file: " + file.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
        }
        return file;
    }

    //////////////////////////////////////////////////////////////

    @Override
    public void finish() {
        // Every path that calls finish(), including the hide and browser callbacks, sends the
        // closed broadcast before the activity closes; the flag keeps it to one.
        notifyForClosingAd(BelvovikInterstitial.INTERSTTITIAL_CLOSED);
        super.finish();
    }

    //////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupAd reads everything from the launching intent, so that intent must carry the
        // interstitial extras.
        setupAd();
    }

    //////////////////////////////////////////////////////////////

    @Override
    protected void onNewIntent(Intent intent) {
        if (mraidInterstitial != null) {
            // The old interstitial reference is dropped before a new one is built from the new
            // intent.
            mraidInterstitial = null;
        }
        // setIntent is needed because getIntent otherwise keeps returning the intent that first
        // started the activity, and setupAd reads from getIntent.
        setIntent(intent);
        setupAd();
    }

    //////////////////////////////////////////////////////////////

    @Override
    protected void onPause() {
        if (mraidInterstitial != null) {
            // The ad is paused before super.onPause, and onResume resumes it only after
            // super.onResume, so the ad runs only while the activity is in the resumed state.
            mraidInterstitial.pause();
        }
        super.onPause();
    }

    //////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        if (mraidInterstitial != null) {
            mraidInterstitial.resume();
        }
    }

    //////////////////////////////////////////////////////////////

}
