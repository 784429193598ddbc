/*
 * Turns a picked document uri into text and passes it to loadContent, asking for storage read
 * permission first when needed. Results with request code 42 go through loadFromUri, which
 * resolves the uri and reads it with readTextFromUri. When permission is missing, the uri is kept
 * in pendingUri and code 67 is requested, and onRequestPermissionsResult repeats the read once it
 * is granted. Results with request code 44 instead open the returned uri for writing and write one
 * line holding the current time in milliseconds.
 */
package com.blogspot.fentaro.formatter.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.blogspot.fentaro.formatter.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base for screens that read a picked document as text and pass it to loadContent, which
 * subclasses override.
 */
public class FilePickerActivity extends AdActivity {

    /**
     * Holds the latest uri that waited on permission, and is overwritten by each new request.
     */
    private Uri pendingUri;

    /**
     * For content uris it queries the _data column and returns the first row's value. For file
     * uris it returns the path. Any other scheme, an empty cursor, a missing column or a query
     * error yields null. The finally block closes the cursor even on the early return.
     */
    private String getPathFromUri(Uri uri) {
        String dataStr = "_data";
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String[] strs = {dataStr};
            try {
                Cursor mCur = getContentResolver().query(uri, strs, null, null, null);
                if (mCur != null) {
                    try {
                        int index = mCur.getColumnIndex(dataStr);
                        if (index >= 0) {
                            if (mCur.moveToFirst()) {
                                return mCur.getString(index);
                            }
                        }
                    } finally {
                        mCur.close();
                    }
                }
            } catch (Exception e) {
                DebugLog.logError();
            }
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * On API 19 and up the uri is wrapped and its getUri() uri is read. Below that, it is turned
     * into a file path first. A null uri, a failed wrap, or no file path returns false.
     */
    protected final boolean loadFromUri(Uri uri) {
        if (uri != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                android.support.v4.provider.DocumentFile f = android.support.v4.provider.DocumentFile.fromSingleUri(this, uri);
                if (f != null) {
                    DebugLog.logValues();
                    // If permission is still pending, loadContent receives an empty string here.
                    // The real text arrives later through onRequestPermissionsResult.
                    return loadContent(readTextFromUri(f.getUri()));
                }
            } else {
                String path = getPathFromUri(uri);
                // The && short-circuits, so loadContent is not called at all when no path is
                // found.
                return path != null && loadContent(readTextFromUri(Uri.fromFile(new File(path))));
            }
        }
        return false;
    }

    /**
     * The default returns false for any content, so loadFromUri reports failure unless this is
     * overridden.
     */
    public boolean loadContent(String content) {
        return false;
    }

    /**
     * Every line, including the last, ends in "\n", as in FormatterUtils.readFile. Returns "" for
     * a null uri or on a read error. When permission is missing, it also returns "" after asking
     * for permission and remembering the uri.
     */
    protected final String readTextFromUri(final Uri uri) {
        if (uri == null) {
            return "";
        }
        boolean authOk = false;
        if (!isFinishing()) {
            // Runtime checks apply from API 23. Apps targeting 23 or higher use ContextCompat,
            // older targets use PermissionChecker, which also reflects app-op state, and below 23
            // the install-time grant is assumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ApplicationInfo info = getApplicationInfo();
                if (info.targetSdkVersion >= Build.VERSION_CODES.M) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        authOk = true;
                    }
                } else {
                    if (android.support.v4.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        authOk = true;
                    }
                }
            } else {
                authOk = true;
            }
        }
        if (!authOk) {
            // Ask for the permission and retry this uri from onRequestPermissionsResult
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 67);
            pendingUri = uri;
            return "";
        }
        // If reading throws part way, the lines already appended are still returned, so the text
        // can be partial.
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            // A null stream from the resolver skips reading and yields an empty string.
            inputStream = getContentResolver().openInputStream(uri);

            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);

                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            DebugLog.logError();
        } finally {
            // Each close has its own try, so a failure closing one still lets the others close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    DebugLog.logError();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    DebugLog.logError();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    DebugLog.logError();
                }
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than OK, including a cancel, is only logged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 42) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        DebugLog.logInfo();
                        loadFromUri(uri);
                    }
                }
            }
            if (requestCode == 44) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        DebugLog.logInfo();

                        if (uri != null) {
                            ParcelFileDescriptor pfd;
                            try {
                                // Opened in "w" mode. The stream and descriptor are closed right
                                // after the single write.
                                pfd = getContentResolver().openFileDescriptor(uri, "w");
                                if (pfd != null) {
                                    FileOutputStream fileOutputStream = new FileOutputStream(pfd
                                            .getFileDescriptor());
                                    fileOutputStream.write(("Overwritten by MyCloud at " + System
                                            .currentTimeMillis() + "\n").getBytes());
                                    fileOutputStream.close();
                                    pfd.close();
                                }
                            } catch (Exception e) {
                                DebugLog.logError();
                            }
                        }
                    }
                }
            }
        } else {
            DebugLog.logValues();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries the remembered uri only when the permission was granted, so a denial does not
        // lead to another request.
        if (requestCode == 67 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContent(readTextFromUri(pendingUri));
        }
    }
}
