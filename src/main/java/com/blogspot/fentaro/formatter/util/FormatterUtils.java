/*
 * Static helpers used across the app: line, column and match positions in text, clipboard and
 * soft-keyboard access, private-file read and write, readable sizes, and streaming an HTTP
 * response body to a file. It also holds process-wide display and colour values, which keep their
 * defaults until updateScreenMetrics is called with MainActivity; isLandscape reads the width and
 * height stored by the last such call. Helpers that take objects do nothing on null input or
 * return 0, an empty result, null or false rather than throwing.
 */
package com.blogspot.fentaro.formatter.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import okhttp3.ResponseBody;

import com.blogspot.fentaro.formatter.MainActivity;
import com.blogspot.fentaro.formatter.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FormatterUtils {
    /**
     * Pixel sizes from R.dimen.ad_width and ad_height; 0 until updateScreenMetrics runs.
     */
    public static int adWidth = 0;
    public static int adHeight = 0;
    /**
     * Also used as the clipboard label in copyToClipboard.
     */
    public static String logTag = "Formatter";
    public static Typeface primaryTypeface = null;
    public static Typeface secondaryTypeface = null;
    public static float density = 1.0f;
    /**
     * Both start at 1, so isLandscape returns false before updateScreenMetrics runs.
     */
    public static int screenHeight = 1;
    public static int screenWidth = 1;
    /**
     * 200 dp in pixels; the default 200 matches density 1.
     */
    public static int scaledSize = 200;
    public static int primaryColor = Color.rgb(63, 81, 181);
    public static int textColor = Color.rgb(128, 128, 128);
    public static int secondaryColor = Color.rgb(204, 204, 204);

    // Descending order: the larger value comes first.
    public static int compareLongs(long first, long second) {
        // Example: (5, 3) gives -1, so 5 sorts before 3.
        return first < second ? 1 : first == second ? 0 : -1;
    }

    public static int countLines(String text) {
        return countLines(text, -1);
    }

    /**
     * Counts the newline characters before end, which is the zero-based line index of position
     * end. Example: "a\nb\nc" gives 2 for the whole text and 1 with end 3.
     */
    public static int countLines(String text, int end) {
        int count = 0;
        if (text != null) {
            // A negative or too-large end means the whole text; null text gives 0.
            if (end < 0 || end > text.length()) {
                end = text.length();
            }
            for (int index = 0; index < end; index++) {
                if (text.charAt(index) == '\n') {
                    count++;
                }
            }
        }
        return count;
    }

    public static CharSequence getClipboardText(Context context) {
        try {
            // A missing clip or item throws, and the catch turns that into an empty string; a null
            // context also gives an empty string.
            return context == null ? "" : ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText();
        } catch (Throwable t) {
            DebugLog.error();
            return "";
        }
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // exponent is the largest power of 1024 not above size, and it indexes "KMGTPE" from 1.
        // Example: 1536 gives exponent 1 and "1.5 KB"; 1048576 gives exponent 2 and "1.0 MB".
        // Sizes below 1024, negatives included, print as plain bytes.
        int exponent = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, exponent), "KMGTPE".charAt(exponent - 1));
    }

    public static String readFile(Context context, String fileName) {
        String content = null;
        if (fileName != null && context != null) {
            // Reads from the app's private files directory, the same place writeFile reaches
            // through openFileOutput.
            File file = new File(context.getFilesDir(), fileName);
            if (file.exists()) {
                StringBuilder stringBuilder = new StringBuilder("");
                try {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        // readLine drops each line terminator, so every line, the last included,
                        // ends with a single \n; "a\r\nb" becomes "a\nb\n".
                        stringBuilder.append(readLine).append("\n");
                    }
                    bufferedReader.close();
                    content = stringBuilder.toString();
                } catch (Exception e) {
                    DebugLog.error();
                }
            }
        }
        // Null when the file is missing or reading fails; an empty string for an empty file.
        return content;
    }

    public static List<Integer> indexesOf(String text, String query, boolean matchCase) {
        List<Integer> arrayList;
        // Null or empty text or query yields an empty list.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
            arrayList = new ArrayList(0);
        } else {
            if (!matchCase) {
                // Case-insensitive search lowercases both strings with the US locale before
                // matching.
                text = text.toLowerCase(Locale.US);
                query = query.toLowerCase(Locale.US);
            }
            arrayList = new ArrayList();
            int start = 0;
            while (true) {
                int indexOf = text.indexOf(query, start);
                if (indexOf == -1) {
                    break;
                }
                arrayList.add(indexOf);
                // Resuming after the whole match keeps matches from overlapping: "aaaa" with "aa"
                // gives [0, 2], not [0, 1, 2].
                start = indexOf + query.length();
            }
        }
        return arrayList;
    }

    public static void hideKeyboard(Activity activity) {
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static void copyToClipboard(Context context, CharSequence charSequence) {
        if (context != null) {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(logTag, charSequence));
        }
    }

    public static void writeFile(Context context, String content, String fileName) {
        if (fileName != null && context != null) {
            try (FileOutputStream openFileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any existing content. Null content writes an empty file.
                // Failures are only logged.
                String data;
                if (content == null) {
                    data = "";
                } else {
                    data = content;
                }
                openFileOutput.write(data.getBytes());
            } catch (Exception e) {
                DebugLog.error();
            }
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            // Focus moves to the given view before the keyboard is hidden with that view's window
            // token.
            view.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Walks the tree depth-first, changing each child before its parent.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setEnabledRecursive(viewGroup.getChildAt(i), enabled);
                }
            }
            view.setEnabled(enabled);
        }
    }

    public static void showKeyboard(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // SHOW_IMPLICIT marks this as an implicit request, which the system may decline.
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void updateScreenMetrics(MainActivity mainActivity) {
        if (mainActivity != null) {
            DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
            // Width and height are in pixels for the current orientation, so isLandscape reflects
            // the orientation at the time of this call.
            density = displayMetrics.density;
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
            adWidth = mainActivity.getResources().getDimensionPixelSize(R.dimen.ad_width);
            adHeight = mainActivity.getResources().getDimensionPixelSize(R.dimen.ad_height);
            // Example: density 2.0 gives 400 pixels.
            scaledSize = (int) (200.0f * density);
            primaryColor = ContextCompat.getColor(mainActivity, R.color.colorPrimary);
            textColor = ContextCompat.getColor(mainActivity, R.color.text);
            secondaryColor = ContextCompat.getColor(mainActivity, R.color.c);
        }
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    /**
     * Copies the body to file in 4096-byte chunks. It returns true only when the copy, the flush
     * and both closes succeed. An exception is logged and gives false; any other Throwable closes
     * the streams and then propagates. A null file or body gives false.
     */
    public static boolean downloadToFile(File file, ResponseBody responseBody) {
        boolean success = false;
        if (!(file == null || responseBody == null)) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] buffer = new byte[4096];
                inputStream = responseBody.byteStream();
                // FileOutputStream replaces any existing content of the file.
                outputStream = new FileOutputStream(file);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    DebugLog.verbose();
                }
                outputStream.flush();
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    success = true;
                } catch (Exception e) {
                    DebugLog.error();
                    return success;
                }
            } catch (Exception e2) {
                DebugLog.error();
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e3) {
                    DebugLog.error();
                    return success;
                }
            } catch (Throwable throwable) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    throw throwable;
                } catch (Exception e4) {
                    DebugLog.error();
                    return success;
                }
            }
        }
        return success;
    }

    public static int getColumn(String text, int position) {
        int column = 0;
        // Position may equal text.length(), the spot after the last character; anything outside
        // 0..length gives 0.
        if (text == null || position < 0 || position > text.length()) {
            return 0;
        }
        // Counts characters back to the previous newline, giving a zero-based column. Example:
        // "ab\ncd" with position 5 gives 2, and with position 3 gives 0.
        int index = position - 1;
        while (index >= 0 && text.charAt(index) != '\n') {
            column++;
            index--;
        }
        return column;
    }
}
