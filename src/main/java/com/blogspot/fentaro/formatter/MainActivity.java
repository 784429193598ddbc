/*
 * Shows one text in either a read-only TextView or an editable EditText, with a line-number
 * column, folding of { } and [ ] blocks, search highlighting and a JSON pretty-printer. The stored
 * content lives in the text field. setText with processedOnly false stores it and calls loadText,
 * which rebuilds the number column either on the calling thread or through TextHighlightTask on a
 * worker thread. setText with processedOnly true only changes what is shown, such as search
 * highlights or folded text. buildLineSpans pairs delimiters into the lines list and attaches a
 * FoldSpan to each foldable number; a click on one records the hidden substring in collapses and
 * collapsedLines, redraws the text with ellipses and rebuilds the numbers. Search scrolls using
 * charWidth and lineHeight, which are reset to -1 whenever text or size changes so that
 * showCurrentMatch measures them again.
 */
package com.blogspot.fentaro.formatter;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.fentaro.formatter.activity.FilePickerActivity;
import com.blogspot.fentaro.formatter.model.Collapse;
import com.blogspot.fentaro.formatter.model.Counter;
import com.blogspot.fentaro.formatter.model.Line;
import com.blogspot.fentaro.formatter.ui.BackupsFragment;
import com.blogspot.fentaro.formatter.ui.SettingsFragment;
import com.blogspot.fentaro.formatter.ui.Zoom;
import com.blogspot.fentaro.formatter.util.AppConstants;
import com.blogspot.fentaro.formatter.util.DebugLog;
import com.blogspot.fentaro.formatter.util.FormatterUtils;
import com.blogspot.fentaro.formatter.util.RepeatTouchListener;
import com.mod.dlg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends FilePickerActivity {


    /**
     * Display options read from preferences in onCreate. foldEnabled is only read in this class;
     * fold scanning, fold markers and fold clicks are active only while it is true and editMode is
     * false.
     */
    private boolean showArrows = true, showLineNumbers = true, foldEnabled = true;

    /**
     * arrows area
     */
    private View arrowsView;

    /**
     * zoomable scroll view
     */
    private Zoom zoom;

    /**
     * horizontal scroll
     */
    private HorizontalScrollView horizontalScrollView;

    /**
     * bar with buttons
     */
    private View buttonBar, searchIcon, searchClearButton, searchUpButton, searchDownButton;

    /**
     * Text and lines area
     */
    View area;

    /**
     * Editing view, visible only in edit mode; getDisplayedText reads from it while editMode is
     * true.
     */
    public EditText editText;
    /**
     * search field
     */
    private EditText searchEditText;

    /**
     * textView shows the content outside edit mode, and lineNumbersView holds the spans from
     * buildLineSpans, including the clickable fold markers.
     */
    private TextView textView, lineNumbersView, titleView, menuButton, searchCountView;

    /**
     * edit / no-edit button
     */
    public TextView editButton;

    /**
     * paste from cb button
     */
    public View pasteButton;

    /**
     * format button
     */
    public View formatButton;

    /**
     * side menu items
     */
    private View sideEditView, sideNoEditView, sideSearchView;

    /**
     * side menu
     */
    private DrawerLayout drawerLayout;

    /**
     * progress dialog
     */
    private android.support.v7.app.AlertDialog progressDialog;

    /**
     * edit mode flag
     */
    public boolean editMode;

    /**
     * True while the search bar is shown; when false, updateSearch only resets lastSearch and
     * searchIndex.
     */
    private boolean searchMode;

    /**
     * Stored content, assigned only when setText runs with processedOnly false; highlights and
     * fold ellipses exist only in the views and are never written here.
     */
    public String text = "";

    /**
     * restore position
     */
    public int selection;

    /**
     * text fold lines
     */
    private List<Line> lines;

    /**
     * Folded blocks keyed by the offset of the opening delimiter in text. loadText sets the map to
     * null when the numbers are rebuilt from a fresh scan or when folding is off, and
     * buildLineSpans then recreates it empty.
     */
    private HashMap<Integer, Collapse> collapses;

    /**
     * Keys of collapses, kept sorted by collapseComparator so that the folded display is built by
     * replacing larger blocks before smaller ones.
     */
    private List<Integer> collapsedLines;

    /**
     * Start offsets of the current query in the displayed text, not in text, so in fold view they
     * count ellipses as one character.
     */
    private List<Integer> searchMatches;

    /**
     * searchIndex -99 means that no match has been chosen yet; showCurrentMatch turns it into 0,
     * wraps values below 0 to the last match and values past the end to 0. maxLineLength is the
     * longest line in characters including its newline, and it is the divisor for charWidth.
     */
    private int searchIndex = -99, maxLineLength = -1;

    /**
     * character width and height in pixels
     */
    private float charWidth = -1, lineHeight = -1;

    /**
     * Query that produced searchMatches; repeating the same query moves on to the next match
     * instead of searching again.
     */
    private String lastSearch = "";

    public boolean matchCase = true;

    /**
     * Counts folds made during this activity's life; the sixth fold calls showRateDialog once.
     */
    private int collapseCount = 0;

    /**
     * Sorts collapse keys by the length of their block, longest first. Null keys, keys without a
     * collapse and collapses without a line go after the rest, and equal lengths compare as 0. For
     * example, blocks spanning 10..50 and 20..30 have lengths 40 and 10, so the 10..50 key comes
     * first. Its hidden text, which contains the inner block, is then replaced before the inner
     * block's own text is looked for.
     */
    private Comparator<Integer> collapseComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            if (lhs != null || rhs != null) {
                if (lhs == null) {
                    return 1;
                }
                if (rhs == null) {
                    return -1;
                }
                if (collapses != null) {
                    final Collapse lhsCollapse = collapses.get(lhs), rhsCollapse = collapses.get(rhs);
                    if (lhsCollapse != null || rhsCollapse != null) {
                        if (lhsCollapse == null) {
                            return 1;
                        }
                        if (rhsCollapse == null) {
                            return -1;
                        }
                        if (lhsCollapse.line != null || rhsCollapse.line != null) {
                            if (lhsCollapse.line == null) {
                                return 1;
                            }
                            if (rhsCollapse.line == null) {
                                return -1;
                            }
                            if ((lhsCollapse.line.to - lhsCollapse.line.from) > (rhsCollapse.line.to - rhsCollapse.line.from)) {
                                return -1;
                            } else if ((lhsCollapse.line.to - lhsCollapse.line.from) < (rhsCollapse.line.to - rhsCollapse.line.from)) {
                                return 1;
                            }
                        }
                    }
                }
            }
            return 0;
        }
    };

    /**
     * Clickable fold marker for one row of the number column; lineIndex is the index into lines as
     * built by buildLineSpans.
     */
    private final class FoldSpan extends ClickableSpan {

        /**
         * lineIndex
         */
        private int lineIndex;

        public FoldSpan(int lineIndex) {
            this.lineIndex = lineIndex;
        }

        @Override
        public final void onClick(View widget) {
            // Locks the activity because buildLineSpans can rewrite lines, collapses and
            // collapsedLines on the TextHighlightTask worker thread.
            synchronized (MainActivity.this) {
                final Line line = lines.get(lineIndex);
                // Acts only when the line holds a real, non-empty block inside text. from and to
                // are the offsets of the opening and closing delimiter, and -1 marks a line
                // without a block.
                if (!TextUtils.isEmpty(text) && line != null && line.from >= 0 && line.to >= 0 && line.from < text.length() && line.to < text.length() && line.from < line.to) {
                    boolean update = false;
                    if (line.is_closed) {
                        // A closed line without a matching collapse entry is logged and left as it
                        // is.
                        Collapse col = collapses.get(line.from);
                        if (col == null) {
                            //error state
                            DebugLog.error();
                            return;
                        } else {
                            //uncollapse
                            collapses.remove(line.from);
                            collapsedLines.remove(Integer.valueOf(line.from));
                            line.is_closed = false;
                            update = true;
                        }
                    } else {
                        //collapse
                        String hiddenText = text.substring(line.from + 1, line.to);
                        // Folding works by String.replace, which would hide every copy of the
                        // hidden part. A block whose content occurs more than once in text is
                        // therefore refused, and its range is set to -1 so that later clicks on it
                        // fail the range check above.
                        int matches = FormatterUtils.indexesOf(text, hiddenText, true).size();
                        DebugLog.debug();
                        if (matches > 1) {
                            //dont collapse
                            line.from = -1;
                            line.to = -1;
                        } else {
                            //collapse
                            collapses.put(line.from, new Collapse(hiddenText, line));
                            collapsedLines.add(line.from);
                            // Re-sorts after each addition so that the replacement loop below
                            // always sees the larger blocks first.
                            Collections.sort(collapsedLines, collapseComparator);
                            update = true;

                            collapseCount++;
                            if (collapseCount == 6) {
                                showRateDialog();
                            }
                        }
                    }
                    if (update) {
                        // Builds the display from the full text each time, replacing each
                        // collapsed part with a single ellipsis character in collapsedLines order;
                        // text itself stays unchanged.
                        String collapsed = text;
                        for (Integer col : collapsedLines) {
                            final Collapse collapse = collapses.get(col);
                            if (collapse != null && collapse.txt != null) {
                                collapsed = collapsed.replace(collapse.txt, "\u2026");
                            }
                        }
                        // processedOnly true changes only the visible view, so the numbers are not
                        // rebuilt from a fresh scan and the folds are kept.
                        setText(collapsed, true);
                    }
                    // Rebuilds the number column at once without a progress dialog. It reuses
                    // this.lines and the current collapses, so the closed blocks show their closed
                    // marker and the lines they hide are skipped. The lock is re-entrant, so
                    // calling the synchronized loadText here is allowed.
                    loadText(text, false);
                    // Forces the next search to measure the changed text again.
                    charWidth = -1;
                    lineHeight = -1;
                    DebugLog.debug();
                }
            }
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(FormatterUtils.textColor);
            ds.bgColor = 0;
        }
    }

    /**
     * line numbers interface strings
     *
     * @param txt
     */
    private synchronized CharSequence buildLineSpans(String txt, List<Line> lines) {
        // Returns null when txt is null or line numbers are hidden. In that case callers leave the
        // number column as it was. The lines, maxLineLength and collapses fields are written even
        // while the numbers are hidden, because search scrolling reads them. This runs on a
        // worker thread when called from TextHighlightTask, under the activity's lock, which
        // loadText, fold clicks and search scrolling take too before they touch those fields.
        SpannableStringBuilder ssb = null;
        if (txt != null) {
            // Adopts the caller's list. An empty list starts a fresh scan; the filled list passed
            // by loadText (this.lines itself) skips the scan and keeps the fold state stored on
            // its Line objects.
            this.lines = lines;

            Line line = new Line();

            //search lines matching
            if (this.lines.size() <= 0) {
                // Open delimiters still waiting for their closer, each stored with the brace and
                // bracket depths counted just after it was opened.
                final List<Counter> stack = new ArrayList<>();
                int counter = 0;
                int braces = 0;
                int brackets = 0;
                maxLineLength = -1;
                for (int i = 0; i < txt.length(); i++) {
                    // counter also counts the newline, so a text line "ab" followed by a newline
                    // gives a length of 3.
                    counter++;
                    if (txt.charAt(i) == '\n') {
                        // Each Line describes at most one block: the last delimiter on that text
                        // line that opened or closed one.
                        this.lines.add(line);
                        line = new Line();
                        //longest line
                        if (counter > maxLineLength) {
                            maxLineLength = counter;
                        }
                        counter = 0;
                    } else {
                        if (foldEnabled && !editMode) {
                            // An opener marks this line as the top of a block (is_up) and pushes
                            // it together with the depths counted after the increment.
                            if (txt.charAt(i) == '{') {
                                line.is_closed = false;
                                line.from = i;
                                line.is_up = true;
                                line.is_brace = true;
                                braces++;
                                Counter data = new Counter();
                                data.braces = braces;
                                data.brackets = brackets;
                                data.line = line;
                                stack.add(data);
                            }
                            if (txt.charAt(i) == '}') {
                                //search for match
                                int opener = -1;
                                // Searches from the newest opener for an unclosed brace entry at
                                // the same brace and bracket depths. braces is decremented only
                                // after this search, so the pair compares equal. Trace for {[ ]}:
                                // { is stored with 1,0 and [ with 1,1; ] matches 1,1 and drops
                                // brackets to 0; } matches 1,0.
                                for (int m = stack.size() - 1; m >= 0; m--) {
                                    Counter data = stack.get(m);
                                    if (data != null && data.line != null && data.line.is_brace && !data.line.is_closed && data.braces == braces && data.brackets == brackets) {
                                        data.line.to = i;
                                        opener = m;
                                        // A non-empty block also marks the closing line (is_up
                                        // false) with the same range, so the block can be folded
                                        // from either end. An adjacent pair such as {} lies on one
                                        // text line, so that line's range is cleared to -1 and the
                                        // stack entry is not removed.
                                        if ((data.line.from + 1) < i) {
                                            line.is_closed = false;
                                            line.from = data.line.from;
                                            line.to = i;
                                            line.is_up = false;
                                            line.is_brace = true;
                                        } else {
                                            //empty block
                                            line.from = -1;
                                            line.to = -1;
                                            opener = -1;
                                        }
                                        break;
                                    }
                                }
                                if (opener >= 0) {
                                    stack.remove(opener);
                                }
                                // Decremented after the search so that a closer is compared at its
                                // opener's depth, even when no opener was found.
                                braces--;
                            }
                            if (txt.charAt(i) == '[') {
                                line.is_closed = false;
                                line.from = i;
                                line.is_up = true;
                                line.is_brace = false;
                                brackets++;
                                Counter data = new Counter();
                                data.braces = braces;
                                data.brackets = brackets;
                                data.line = line;
                                stack.add(data);
                            }
                            if (txt.charAt(i) == ']') {
                                //search for match
                                int opener = -1;
                                // Same matching as for braces, but only bracket entries (is_brace
                                // false) qualify.
                                for (int m = stack.size() - 1; m >= 0; m--) {
                                    Counter data = stack.get(m);
                                    if (data != null && data.line != null && !data.line.is_brace && !data.line.is_closed && data.braces == braces && data.brackets == brackets) {
                                        data.line.to = i;
                                        opener = m;
                                        if ((data.line.from + 1) < i) {
                                            line.is_closed = false;
                                            line.from = data.line.from;
                                            line.to = i;
                                            line.is_up = false;
                                            line.is_brace = false;
                                        } else {
                                            //empty block
                                            line.from = -1;
                                            line.to = -1;
                                            opener = -1;
                                        }
                                        break;
                                    }
                                }
                                if (opener >= 0) {
                                    stack.remove(opener);
                                }
                                brackets--;
                            }
                        }
                    }
                }
                // Adds the last text line, which has no trailing newline, so the list always has
                // one entry more than the number of newlines.
                this.lines.add(line);
            }

            ssb = new SpannableStringBuilder();
            // Fresh maps are made only after loadText has set collapses to null, so a rebuild
            // started from a FoldSpan keeps the existing folds.
            if (foldEnabled && !editMode) {
                if (collapses == null) {
                    collapses = new HashMap<>();
                    collapsedLines = new ArrayList<>();
                }
            }

            // With fewer than two lines the whole text is one line. Its length becomes
            // maxLineLength, and its range is cleared below so that it cannot be folded.
            final boolean singleLine = this.lines.size() < 2;
            if (singleLine) {
                maxLineLength = txt.length();
            }
            // Number of following lines hidden by a closed fold; those lines get no row, and
            // numbering continues from i, so the numbers jump past them.
            int skip = 0;
            for (int i = 0; i < this.lines.size(); i++) {
                if (skip > 0) {
                    skip--;
                    continue;
                }
                int spanStart = ssb.length();

                ssb.append(String.valueOf(i + 1));

                if (foldEnabled && !editMode) {
                    final Line l = this.lines.get(i);

                    if (singleLine) {
                        l.from = -1;
                        l.to = -1;
                    }

                    // A block whose opening offset is a key in collapses is drawn closed with a
                    // right-pointing marker. is_closed is set so that the next FoldSpan click
                    // unfolds it. skip takes the line count that countLines reports for the hidden
                    // text.
                    if (l.isArrow()) {
                        final Collapse collapse = collapses.get(l.from);
                        if (collapse != null && collapse.line != null) {
                            ssb.append('\u25b6');
                            skip = FormatterUtils.countLines(collapse.txt);
                            l.is_closed = true;
                        }
                    }

                    if (!l.is_closed) {
                        // Open blocks show a down marker on the opening line and an up marker on
                        // the closing line; lines without a block get a space instead of a marker.
                        ssb.append(l.isArrow() ? l.is_up ? '\u25bc' : '\u25b2' : ' ');
                    }

                    if (l.isArrow()) {
                        // The span covers the number and its marker, so tapping either one runs
                        // the FoldSpan for line i.
                        ssb.setSpan(new FoldSpan(i), spanStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                ssb.append("\n");
            }
            DebugLog.debug();
        }
        return showLineNumbers ? ssb : null;
    }

    /**
     * Loads text from an ACTION_SEND intent of type text/plain, application/json or
     * application/javascript. Otherwise it tries the intent's data URI through loadFromUri and,
     * from API 16 when that fails, the first clip item read as a document.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && !isFinishing()) {
            final String action = intent.getAction();
            final String type = intent.getType();
            DebugLog.debug();
            String txt = null;
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type) || "application/json".equals(type) || "application/javascript".equals(type)) {
                    txt = intent.getStringExtra(Intent.EXTRA_TEXT);
                }
            }
            if (txt != null) {
                loadContent(txt);
            } else {
                if (!loadFromUri(intent.getData())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        final ClipData clip = intent.getClipData();
                        if (clip != null) {
                            // Only the first clip item is read; further items are ignored.
                            DocumentFile docFile = DocumentFile.fromSingleUri(this, clip.getItemAt(0).getUri());
                            if (docFile != null) {
                                loadContent(readTextFromUri(docFile.getUri()));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean loadContent(String text) {
        boolean loaded = false;
        if (!isFinishing() && !TextUtils.isEmpty(text)) {
            setText(text, false);
            selection = 0;
            loaded = true;
        }
        return loaded;
    }

    /**
     * Builds a new dialog only when none is showing, so repeated calls from loadText and the
     * format buttons share one dialog; TextHighlightTask and JsonFormatTask dismiss it when they
     * finish.
     */
    private void showProgress() {
        if (!isFinishing()) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(R.layout.progress);
                progressDialog = builder.create();
                progressDialog.show();
            }
        }
    }

    /**
     * write backup file
     *
     * @return file name
     */
    public final String createBackup() {
        // In edit mode the EditText contents, which may not yet be in text, are saved; otherwise
        // the stored text is saved. Empty content writes nothing and returns an empty name.
        String fileName = "";
        if (!isFinishing()) {

            String txtData = editMode ? getDisplayedText().toString() : text;
            if (!TextUtils.isEmpty(txtData)) {

                int chars = 0;
                try {
                    chars = txtData.length();
                } catch (Exception e) {
                    DebugLog.error();
                }
                // The name holds the formatted current date and the character count; for example,
                // 1200 characters give a name ending in _1200_chars.txt.
                fileName = String.format("backup_%s_%s_chars.txt", AppConstants.fileNameDateFormat.format(new Date()), chars);
                FormatterUtils.writeFile(this, txtData, fileName);
            }
        }
        return fileName;
    }

    /**
     * matchesOnly forces a new search and highlight even for an unchanged query, as after a state
     * restore. Otherwise a changed query searches again and starts at the first match, while an
     * unchanged query moves to the next match.
     */
    private void updateSearch(final boolean matchesOnly) {
        if (!isFinishing() && searchEditText != null && searchMode) {
            final String s = searchEditText.getText().toString();
            if (s.length() < 0) {
                lastSearch = "";
                searchIndex = -99;
            } else {
                final boolean matches = lastSearch != null && lastSearch.equals(s);
                if (matchesOnly || !matches) {
                    final int len = s.length();
                    //find matches
                    searchMatches = FormatterUtils.indexesOf(getDisplayedText().toString(), s, matchCase);
                    final SpannableStringBuilder ssb = new SpannableStringBuilder(getDisplayedText().toString());
                    for (int i = 0; i < searchMatches.size(); i++) {
                        final int index = searchMatches.get(i);
                        // Each match gets a yellow background the length of the query. setText
                        // with true changes only the view, so text and the line numbers stay as
                        // they are.
                        ssb.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + len, 0);
                    }
                    setText(ssb, true);
                    if (!matches) {
                        // A forced refresh of an unchanged query keeps the current index instead
                        // of jumping back to the first match.
                        searchIndex = 0;
                    }
                    lastSearch = s;
                } else {
                    searchIndex++;
                }
                showCurrentMatch();
            }
        } else {
            lastSearch = "";
            searchIndex = -99;
        }
    }

    /**
     * Selects searchMatches[searchIndex] after wrapping the index, shows the "n/total" counter,
     * and scrolls both scroll views so that the match is in sight. With no matches it only clears
     * the counter.
     */
    private void showCurrentMatch() {
        if (searchMatches != null && searchMatches.size() > 0) {
            if (searchIndex == -99) {
                searchIndex = 0;
            }
            if (searchIndex < 0) {
                searchIndex = searchMatches.size() - 1;
            }
            if (searchIndex >= searchMatches.size()) {
                searchIndex = 0;
            }
            if (searchCountView != null) {
                searchCountView.setText(String.format("%s/%s", searchIndex + 1, searchMatches.size()));
            }
            final int index = searchMatches.get(searchIndex);
            synchronized (this) {
                // Estimates one character's width and one line's height by measuring the whole
                // view unconstrained and dividing by maxLineLength and the line count. For
                // example, a view 1600 px wide whose longest line has 200 characters gives 8 px
                // per character. The values are cached until something resets them to -1.
                if (charWidth < 0 || lineHeight < 0) {
                    if (editMode) {
                        editText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        charWidth = (float) editText.getMeasuredWidth() / (float) maxLineLength;
                        lineHeight = (float) editText.getMeasuredHeight() / (float) lines.size();
                    } else {
                        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        charWidth = (float) textView.getMeasuredWidth() / (float) maxLineLength;
                        lineHeight = (float) textView.getMeasuredHeight() / (float) lines.size();
                    }
                }
            }
            // Line and column of the match are taken from the displayed text, the same text whose
            // offsets searchMatches holds.
            final int line = FormatterUtils.countLines(getDisplayedText().toString(), index);
            final int column = FormatterUtils.getColumn(getDisplayedText().toString(), index);
            DebugLog.debug();
            zoom.smoothScrollTo(0, (int) (lineHeight * (line - 2)));
            horizontalScrollView.smoothScrollTo((int) (charWidth * (column - 2)), 0);
            if (editMode) {
                // In edit mode the cursor is placed just after the match.
                editText.setSelection(index + searchEditText.getText().length());
            }
        } else {
            if (searchCountView != null) {
                searchCountView.setText("");
            }
        }
    }

    /**
     * Opens the side drawer unless it is already open or the layout has no drawer.
     */
    private void openDrawer() {
        if (!isFinishing()) {
            if (drawerLayout == null) {
                return;
            }
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    /**
     * The choice is always stored, but the view changes only in edit mode; updateEditMode applies
     * the stored value on the next switch.
     */
    public final void setArrowsVisible(boolean arrowsVisible) {
        showArrows = arrowsVisible;
        if (arrowsView != null) {
            if (editMode) {
                arrowsView.setVisibility(showArrows ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Turning the numbers on rebuilds them, because while they are hidden buildLineSpans returns
     * null and the column is not updated.
     */
    public final void setLineNumbersVisible(boolean lineNumbersVisible) {
        showLineNumbers = lineNumbersVisible;
        if (lineNumbersView != null) {
            lineNumbersView.setVisibility(showLineNumbers ? View.VISIBLE : View.GONE);
            if (showLineNumbers) {
                loadText(text, true);
            }
        }
    }

    /**
     * Hides the search widgets and shows the title and bar buttons again without changing
     * searchMode or removing highlights.
     */
    public final void hideSearchBar() {
        searchUpButton.setVisibility(View.GONE);
        searchDownButton.setVisibility(View.GONE);
        searchCountView.setVisibility(View.GONE);
        searchIcon.setVisibility(View.GONE);
        searchClearButton.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Synchronized with buildLineSpans and fold clicks, because it resets collapses, which they
     * read.
     */
    private synchronized void loadText(String sequence, boolean showProgress) {
        // With folding active and showProgress true, all folds are dropped and the numbers are
        // rebuilt from a fresh scan on a worker thread. Otherwise they are rebuilt here, reusing
        // this.lines when folding is active so that folds survive, or scanning a fresh empty list
        // when it is not.
        if (foldEnabled && !editMode && showProgress) {
            showProgress();
            collapses = null;
            new TextHighlightTask().execute(sequence);
        } else {
            if (!foldEnabled || editMode) {
                collapses = null;
            }
            //set line numbers
            final CharSequence ssb = buildLineSpans(sequence, foldEnabled && !editMode ? this.lines : new ArrayList<Line>());
            if (ssb != null) {
                lineNumbersView.setText(ssb);
            }
        }
    }

    /**
     * Worker side of loadText: builds the number spans from a new empty list, then on the main
     * thread shows them, enables link clicks for the fold markers and closes the progress dialog
     * whether or not anything was shown.
     */
    private final class TextHighlightTask extends AsyncTask<String, Integer, CharSequence> {

        @Override
        protected final CharSequence doInBackground(String... params) {
            return buildLineSpans(params[0], new ArrayList<Line>());
        }

        @Override
        protected final void onPostExecute(CharSequence charSequence) {
            if (!isFinishing() && lineNumbersView != null && charSequence != null && showLineNumbers) {
                lineNumbersView.setText(charSequence);
                if (foldEnabled && !editMode) {
                    lineNumbersView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }

        }
    }

    /**
     * JSON format task
     */
    final class JsonFormatTask extends AsyncTask<String, Integer, String> {

        /**
         * Message of the failed strict parse, written on the worker thread and read by
         * onProgressUpdate on the main thread.
         */
        private String errorMessage;

        /**
         * First tries a strict JSONObject parse printed with 4-space indentation. If that throws,
         * for example for broken input or a top-level array, a progress value of 50 shows the
         * parse error and a character-based re-indenter formats the text instead. Returns null
         * only for null input.
         */
        private String formatJson(String... params) {
            String result = null;
            if (params[0] != null) {
                errorMessage = null;
                try {
                    final JSONObject json = new JSONObject(params[0]);
                    result = json.toString(4);
                } catch (Exception e) {
                    DebugLog.error();
                    errorMessage = e.getMessage();
                    publishProgress(50);

                    //simple Json strings formatting
                    if (params[0] == null) {
                        result = null;
                    } else {
                        // Every newline and space outside string values is removed first, so
                        // all whitespace between tokens in the output comes from the rules below.
                        final StringBuilder source = new StringBuilder();
                        int quote = 0;
                        // quote is updated after the test, so an opening quote is judged outside a
                        // string and a closing quote inside one; both are copied either way.
                        for (char c : params[0].trim().toCharArray()) {
                            if (quote != 0 || (c != '\n' && c != ' ')) {
                                source.append(c);
                            }
                            quote = nextQuoteState(quote, c);
                        }
                        final char[] chars = source.toString().toCharArray();
                        final StringBuffer formatted = new StringBuffer();
                        int curlies = 0, brackets = 0;
                        quote = 0;
                        // Trace for {"a":[1]}: { opens with one indent; "a" is copied and the
                        // colon gets a space; [ opens with two indents; 1 is copied; ] breaks
                        // before itself at one indent and stays beside the following }; } breaks
                        // before itself at no indent, and a final newline follows because nothing
                        // comes after it.
                        for (int i = 0; i < chars.length; i++) {
                            boolean break_after = false, break_before = false, add_space = false;
                            final int before = quote;
                            quote = nextQuoteState(quote, chars[i]);
                            // Both the state before and the state after this character are
                            // checked, so the opening and closing quote marks count as part of the
                            // string.
                            if (before != 0 || quote != 0) {
                                // A string value, quotes included, is copied as it is.
                            } else if (chars[i] == '{') {
                                curlies++;
                                break_after = true;
                            } else if (chars[i] == '}') {
                                curlies--;
                                break_before = true;
                                // A closer followed by a comma or another closer keeps that
                                // character on its own line; for example, "}," stays together.
                                if ((i + 1) < chars.length && (chars[i + 1] == ',' || chars[i + 1] == '}' || chars[i + 1] == ']')) {
                                    break_after = false;
                                } else {
                                    break_after = true;
                                }
                            } else if (chars[i] == '[') {
                                brackets++;
                                break_after = true;
                            } else if (chars[i] == ']') {
                                brackets--;
                                break_before = true;
                                if ((i + 1) < chars.length && (chars[i + 1] == ',' || chars[i + 1] == '}' || chars[i + 1] == ']')) {
                                    break_after = false;
                                } else {
                                    break_after = true;
                                }
                            } else if (chars[i] == ',') {
                                break_after = true;
                            } else if (chars[i] == ':') {
                                add_space = true;
                            }
                            // Indent is four spaces per open brace and per open bracket, counted
                            // after a closer has decremented, so the closer lines up with the line
                            // that opened its block.
                            if (break_before) {
                                formatted.append(AppConstants.lineSeparator);
                                for (int j = 0; j < curlies; j++) {
                                    formatted.append("    ");
                                }
                                for (int j = 0; j < brackets; j++) {
                                    formatted.append("    ");
                                }
                            }

                            //add char
                            formatted.append(chars[i]);

                            if (break_after) {
                                formatted.append(AppConstants.lineSeparator);
                            } else if (!break_before && add_space) {
                                formatted.append(' ');
                            }

                            if (break_after) {
                                //add spaces
                                for (int j = 0; j < curlies; j++) {
                                    formatted.append("    ");
                                }
                                for (int j = 0; j < brackets; j++) {
                                    formatted.append("    ");
                                }
                            }
                        }
                        result = formatted.toString();
                    }

                }
            }
            return result;
        }

        /**
         * 0 outside a string value, 1 inside one, 2 inside one right after a backslash.
         */
        private int nextQuoteState(int state, char c) {
            // Example: for the string value "a\"b" the states after each character are 1, 1, 2, 1,
            // 1, 0, so the escaped quote does not end the string.
            return state == 2 ? 1 : state == 1 ? (c == '\\' ? 2 : c == '"' ? 0 : 1) : (c == '"' ? 1 : 0);
        }

        @Override
        protected final String doInBackground(String... params) {
            return formatJson(params);
        }

        @Override
        protected final void onPostExecute(String json) {
            // The result becomes the stored text, which rebuilds the numbers; setText turns a null
            // result into empty text, and the cursor is reset to the start.
            if (!isFinishing() && progressDialog != null) {
                progressDialog.dismiss();
            }
            setText(json, false);
            selection = 0;
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            // Acts only on the value 50 sent by formatJson. The error is shown in a snackbar that
            // stays until its OK action is tapped, and an empty message adds nothing after the
            // resource text.
            if (values != null && values[0] != null && values[0] >= 50) {

                CharSequence message = getString(R.string.err_json, errorMessage == null ? "" : "\n" + errorMessage);
                final NoOpClickListener okListener = new NoOpClickListener(this);

                if (!isFinishing()) {
                    if (area != null) {
                        try {
                            final Snackbar snackbar = Snackbar.make(area, message, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.ok, okListener);

                            final View view = snackbar.getView();
                            //snack bar style
                            if (view != null) {
                                view.setBackgroundColor(FormatterUtils.primaryColor);
                                final TextView snack_text = (TextView) view.findViewById(R.id.snackbar_text);
                                if (snack_text != null) {
                                    snack_text.setBackgroundColor(FormatterUtils.primaryColor);
                                    snack_text.setTextColor(Color.BLACK);
                                    snack_text.setMaxLines(5);
                                    snack_text.setEllipsize(TextUtils.TruncateAt.END);
                                }
                            }

                            //show snack bar
                            snackbar.show();
                        } catch (Throwable e) {
                            DebugLog.error();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one size to the text, edit and number views so that rows stay aligned, and resets
     * the cached character size for search scrolling.
     */
    public final void setTextSize(float size) {
        if (editText != null && textView != null && lineNumbersView != null) {
            textView.setTextSize(size);
            editText.setTextSize(size);
            lineNumbersView.setTextSize(size);
            charWidth = -1;
            lineHeight = -1;
        }
    }

    /**
     * processedOnly true changes only the visible view, for highlights or folded text. false also
     * stores the content in text, rebuilds the numbers behind a progress dialog and resets the
     * measurements. Null becomes empty text.
     */
    public final void setText(CharSequence sequence, boolean processedOnly) {
        if (editText == null || textView == null || isFinishing()) {
            return;
        }
        if (sequence == null) {
            sequence = "";
        }
        // Only the view of the current mode is updated; the other keeps its old content until a
        // mode switch calls setText again.
        if (editMode) {
            editText.setText(sequence);
        } else {
            textView.setText(sequence);
        }
        if (!processedOnly) {
            this.text = sequence.toString();
            loadText(text, true);
            charWidth = -1;
            lineHeight = -1;
        }
    }

    public final void setPinchEnabled(boolean z) {
        if (zoom != null) {
            zoom.setPinch(z);
        }
    }

    /**
     * Returns the live content of the visible view, including spans and fold ellipses, or empty
     * text before the views exist.
     */
    public final CharSequence getDisplayedText() {
        return editText == null || textView == null ? "" : editMode ? editText.getText() : textView.getText();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then leaves search mode, and only then performs the normal
        // back action.
        if (!isFinishing()) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else if (searchMode) {
                searchMode = false;
                updateSearchVisibility();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Runs from onCreate and again whenever the fragment back stack empties; it shows the bar
     * buttons again and attaches their listeners again.
     */
    private void setupBarButtons() {

        formatButton.setVisibility(View.VISIBLE);
        pasteButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);

        updateSearchVisibility();

        // Toggles edit mode. Leaving it stores the EditText contents as the new text; entering it
        // loads text into the EditText. Search state is reset because the match offsets belong to
        // the view being left.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String editedText = null;
                //old value
                if (editMode) {
                    // Read before editMode flips, because getDisplayedText reads the EditText only
                    // while edit mode is on.
                    editedText = getDisplayedText().toString();
                }
                editMode = !editMode;
                if (editMode) {
                    setText(text, false);
                } else {
                    setText(editedText, false);
                }
                updateEditMode();
                if (!editMode) {
                    // Keeps the EditText cursor so that updateEditMode can restore it on the next
                    // switch into edit mode.
                    final int sel = editText.getSelectionStart();
                    if (sel >= 0) {
                        selection = sel;
                    }
                }
                //search
                lastSearch = "";
                searchIndex = -99;
                searchMode = false;
                updateSearchVisibility();
            }
        });
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    String txt = editMode ? getDisplayedText().toString() : text;
                    // Texts shorter than two characters are not formatted.
                    if (txt.length() >= 2) {
                        showProgress();
                        new JsonFormatTask().execute(txt);
                    }
                }
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (editText != null && textView != null && !isFinishing()) {
                    final CharSequence clip = FormatterUtils.getClipboardText(MainActivity.this);
                    if (!TextUtils.isEmpty(clip)) {
                        // The current content is backed up before the clipboard text replaces it.
                        createBackup();
                        setText(clip.toString(), false);
                        selection = 0;
                    }
                }
            }
        });
    }

    private void updateSearchVisibility() {
        // In portrait the search field replaces the button bar; in landscape both stay visible.
        titleView.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        buttonBar.setVisibility(searchMode && !FormatterUtils.isLandscape() ? View.GONE : View.VISIBLE);

        searchUpButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        searchDownButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        searchCountView.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        searchIcon.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        searchClearButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        searchEditText.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        if (searchMode) {
            FormatterUtils.showKeyboard(searchEditText);
        }
    }

    /**
     * Shows exactly one of the text and edit views, swaps the side menu entries, and shows the
     * arrow pad only in edit mode with arrows enabled.
     */
    private void updateEditMode() {

        textView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        editText.setVisibility(editMode ? View.VISIBLE : View.GONE);

        sideNoEditView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        sideEditView.setVisibility(editMode ? View.GONE : View.VISIBLE);

        arrowsView.setVisibility((editMode && showArrows) ? View.VISIBLE : View.GONE);

        editButton.setText(editMode ? R.string.i_no_edit : R.string.i_edit);
        //update min width and cursor position

        if (editMode) {
            // Runs after 100 ms, when the views have been laid out and getWidth returns real
            // sizes. The EditText is made at least as wide as the area left after the number
            // column and, in landscape, the arrow pad, with scaledSize as the lower bound; then
            // the saved cursor position is restored.
            editText.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    int v_arrows_width = (arrowsView.getVisibility() == View.VISIBLE && FormatterUtils.isLandscape()) ? arrowsView.getWidth() : 0;
                    int v_ln_width = showLineNumbers ? lineNumbersView.getWidth() : 0;
                    int free_width = area.getWidth() - v_ln_width - v_arrows_width;
                    //start bound
                    if (free_width < FormatterUtils.scaledSize) {
                        free_width = FormatterUtils.scaledSize;
                    }
                    editText.setMinWidth(free_width);
                    editText.requestFocus();
                    editText.setSelection(selection);
                }
            }, 100);
        }
    }

    /**
     * Finds all views, then wires the toolbar, search controls, drawer entries and arrow keys. It
     * applies the stored settings and finally loads any text from the launching intent.
     * setupBarButtons needs the bar views, so it runs after they are found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        dlg.byte_(this);
        Toast.makeText(this, "Modded with \u2764\ufe0f by ExampleModder", Toast.LENGTH_LONG).show();

        super.onCreate(savedInstanceState);
        //crash reporting
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        setContentView(R.layout.activity_main);
        initAds();
        FormatterUtils.updateScreenMetrics(this);
        area = findViewById(R.id.area);
        textView = (TextView) findViewById(R.id.tv);
        editText = (EditText) findViewById(R.id.et);
        lineNumbersView = (TextView) findViewById(R.id.tvLines);

        // One font from the assets is shared by the text, edit and number views so that characters
        // and numbers line up.
        FormatterUtils.secondaryTypeface = Typeface.createFromAsset(getAssets(), "deja_vu.ttf");
        textView.setTypeface(FormatterUtils.secondaryTypeface);
        editText.setTypeface(FormatterUtils.secondaryTypeface);
        lineNumbersView.setTypeface(FormatterUtils.secondaryTypeface);

        //search buttons
        searchUpButton = findViewById(R.id.bar_search_up);
        searchDownButton = findViewById(R.id.bar_search_down);
        searchCountView = (TextView) findViewById(R.id.bar_search_count);
        searchIcon = findViewById(R.id.bar_search_ic);
        searchClearButton = findViewById(R.id.bar_search_x);
        searchEditText = (EditText) findViewById(R.id.bar_search);

        titleView = (TextView) findViewById(R.id.bar_title);
        editButton = (TextView) findViewById(R.id.bar_edit);
        formatButton = findViewById(R.id.bar_format);
        pasteButton = findViewById(R.id.bar_paste);
        buttonBar = findViewById(R.id.bar_btns);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hsv);

        //setup btns
        setupBarButtons();

        // The keyboard action key runs the search, or moves to the next match when the query is
        // unchanged.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                updateSearch(false);
                return true;
            }
        });

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    searchMode = false;
                    lastSearch = "";
                    searchIndex = -99;
                    // Shows the displayed text again as a plain string, which drops the highlight
                    // spans but keeps fold ellipses.
                    setText(getDisplayedText().toString(), true);
                    updateSearchVisibility();
                }
            }
        });

        searchUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    // A new or empty query is searched first, which selects index 0; the decrement
                    // then gives -1, which showCurrentMatch wraps to the last match.
                    if (lastSearch == null || lastSearch.length() <= 0 || !lastSearch.equals(searchEditText.getText().toString())) {
                        updateSearch(false);
                    }
                    searchIndex--;
                    showCurrentMatch();
                }
            }
        });

        searchDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    // Same as the keyboard action: it searches a changed query or moves forward
                    // one match.
                    updateSearch(false);
                }
            }
        });

        arrowsView = findViewById(R.id.arrows);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Hides the soft keyboard whenever the drawer opens.
        final android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public final void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FormatterUtils.hideKeyboard(MainActivity.this);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        //sync toggle state
        toggle.syncState();
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public final boolean onNavigationItemSelected(MenuItem item) {
                // Returning false leaves the menu item unselected.
                return false;
            }
        });

        menuButton = (TextView) findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // While a fragment is on the back stack, this button pops it instead of opening
                // the drawer.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    openDrawer();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });

        sideEditView = findViewById(R.id.side_edit);
        // Same edit toggle as the bar button, then closes the drawer.
        sideEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    String editedText = null;
                    //old value
                    if (editMode) {
                        editedText = getDisplayedText().toString();
                    }
                    editMode = !editMode;
                    if (editMode) {
                        setText(text, false);
                    } else {
                        setText(editedText, false);
                    }
                    updateEditMode();
                    if (!editMode) {
                        final int sel = editText.getSelectionStart();
                        if (sel >= 0) {
                            selection = sel;
                        }
                    }
                    //search
                    lastSearch = "";
                    searchIndex = -99;
                    searchMode = false;
                    updateSearchVisibility();

                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        sideNoEditView = findViewById(R.id.side_no_edit);
        // Same edit toggle as the bar button, offered while edit mode is on, then closes the
        // drawer.
        sideNoEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    String editedText = null;
                    //old value
                    if (editMode) {
                        editedText = getDisplayedText().toString();
                    }
                    editMode = !editMode;
                    if (editMode) {
                        setText(text, false);
                    } else {
                        setText(editedText, false);
                    }
                    updateEditMode();
                    if (!editMode) {
                        final int sel = editText.getSelectionStart();
                        if (sel >= 0) {
                            selection = sel;
                        }
                    }
                    //search
                    lastSearch = "";
                    searchIndex = -99;
                    searchMode = false;
                    updateSearchVisibility();

                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });

        sideSearchView = findViewById(R.id.side_search);
        // Toggles the search bar; existing highlights stay until the clear button or a mode
        // switch.
        sideSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    searchMode = !searchMode;
                    updateSearchVisibility();
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });

        //backups
        findViewById(R.id.side_backups).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    showFragmentDialog(new BackupsFragment());
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //settings
        findViewById(R.id.side_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    showFragmentDialog(new SettingsFragment());
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //copy
        findViewById(R.id.side_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (editText != null && !isFinishing()) {
                    // Copies the stored text, so unapplied edits in the EditText, highlights and
                    // fold ellipses are not part of the copy.
                    FormatterUtils.copyToClipboard(MainActivity.this, text);
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //paste
        findViewById(R.id.side_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (editText != null && !isFinishing()) {

                    final CharSequence clip = FormatterUtils.getClipboardText(MainActivity.this);
                    if (!TextUtils.isEmpty(clip)) {
                        // The current content is backed up before the clipboard text replaces it.
                        createBackup();
                        setText(clip.toString(), false);
                        selection = 0;
                    }

                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //delete
        findViewById(R.id.side_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (editText != null && !isFinishing()) {

                    // The content is backed up before being cleared; the empty text then rebuilds
                    // the numbers as a single line.
                    createBackup();

                    setText("", false);
                    selection = 0;

                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //format
        findViewById(R.id.side_format).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    if (!isFinishing()) {
                        String txt = editMode ? getDisplayedText().toString() : text;
                        if (txt.length() >= 2) {
                            showProgress();
                            new JsonFormatTask().execute(txt);
                        }
                    }
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //export
        findViewById(R.id.side_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    if (!isFinishing()) {
                        // Writes the stored text under a fixed name, then shares the file of that
                        // name in getFilesDir through the FileProvider, granting the receiving app
                        // read permission. Nothing starts if no app accepts the share.
                        FormatterUtils.writeFile(MainActivity.this, text, "JSON_Formatter.txt");
                        final File path = getFilesDir();
                        if (path != null) {
                            final Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.blogspot.fentaro.formatter.fileprovider", new File(path.getPath() + "/JSON_Formatter.txt"));

                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("application/json");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(Intent.createChooser(intent, getString(R.string.export_file)));
                            }
                        }
                    }
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        //import
        findViewById(R.id.side_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    Intent browse = new Intent(Intent.ACTION_GET_CONTENT);
                    browse.addCategory(Intent.CATEGORY_OPENABLE);
                    browse.setType("*/*");
                    // Lets the user pick any openable file; the result comes back with request
                    // code 42.
                    startActivityForResult(browse, 42);
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });

        findViewById(R.id.side_my_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!isFinishing()) {
                    // Opens the publisher search in a store app, or in a browser when no app
                    // handles market links.
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example%20Publisher"));
                    if (marketIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(marketIntent);
                    } else {
                        //store web page
                        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example%20Publisher"));
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });

        //Arrow buttons
        final View.OnClickListener arrowListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (view != null) {
                    // Each arrow sends a D-pad key-down event to the EditText through an input
                    // connection, moving its cursor; nothing happens while the EditText is hidden.
                    switch (view.getId()) {
                        case R.id.arr_down:
                            if (!isFinishing()) {
                                if (editText != null && editText.getVisibility() != View.GONE) {
                                    final InputConnection inputConnection = new BaseInputConnection(editText, true);
                                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                                }
                            }
                            break;
                        case R.id.arr_left:
                            if (!isFinishing()) {
                                if (editText != null && editText.getVisibility() != View.GONE) {
                                    final InputConnection inputConnection = new BaseInputConnection(editText, true);
                                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                                }
                            }
                            break;
                        case R.id.arr_right:
                            if (!isFinishing()) {
                                if (editText != null && editText.getVisibility() != View.GONE) {
                                    final InputConnection inputConnection = new BaseInputConnection(editText, true);
                                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                                }
                            }
                            break;
                        case R.id.arr_up:
                            if (!isFinishing()) {
                                if (editText != null && editText.getVisibility() != View.GONE) {
                                    final InputConnection inputConnection = new BaseInputConnection(editText, true);
                                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                                }
                            }
                            break;
                        default:
                            //ignore
                            break;
                    }
                }
            }
        };
        // One RepeatTouchListener, wrapping the click listener, serves all four arrows; the click
        // listener tells them apart by view id.
        final RepeatTouchListener arrowListeners = new RepeatTouchListener(arrowListener);
        findViewById(R.id.arr_left).setOnTouchListener(arrowListeners);
        findViewById(R.id.arr_up).setOnTouchListener(arrowListeners);
        findViewById(R.id.arr_down).setOnTouchListener(arrowListeners);
        findViewById(R.id.arr_right).setOnTouchListener(arrowListeners);

        //fragment on backstack
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public final void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    setTitle(getString(R.string.app_name));
                    if (menuButton != null) {
                        menuButton.setText(R.string.i_menu);
                    }
                    //unlock navi
                    if (drawerLayout != null) {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                    //update button bar
                    setupBarButtons();
                } else {
                    if (menuButton != null) {
                        menuButton.setText(R.string.i_back);
                    }
                    //lock navi
                    if (drawerLayout != null) {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                }
            }
        });

        // Stored settings; the defaults apply when a key is absent.
        matchCase = prefs.getBoolean("match_case", true);

        final float textSize = prefs.getFloat("text_size", 16);

        zoom = (Zoom) findViewById(R.id.zoom);
        zoom.listener = new Zoom.ZoomListener() {
            @Override
            public final void onTextSizeChanged(float size) {
                MainActivity.this.setTextSize(size);
            }

        };
        // Gives the zoom view the starting size so that pinch changes scale from it and report
        // back through setTextSize.
        zoom.textSize = textSize;

        //settings
        setPinchEnabled(prefs.getBoolean("pinch", true));
        setTextSize(textSize);
        setArrowsVisible(prefs.getBoolean("show_arrows", true));
        setLineNumbersVisible(prefs.getBoolean("line_numbers", true));

        //intent
        handleIntent(getIntent());

        checkMinVersion();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getIntent() != null) {
            setIntent(intent);
            handleIntent(intent);
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        boolean consumed = false;
        switch (key) {
            case KeyEvent.KEYCODE_MENU:
                openDrawer();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed ? true : super.onKeyDown(key, event);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (!isFinishing() && titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        outstate.putString("data", text);
        outstate.putInt("select", selection);
        outstate.putBoolean("edit_mode", editMode);
        outstate.putBoolean("search", searchMode);
        outstate.putString("search_last", lastSearch);
        outstate.putInt("search_index", searchIndex);

        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A saved text replaces the content through setText, which rebuilds the numbers; selection
        // is then overwritten with the saved cursor.
        final String t = savedInstanceState.getString("data");
        if (!TextUtils.isEmpty(t)) {
            setText(t, false);
            selection = 0;
        }
        selection = savedInstanceState.getInt("select", 0);
        editMode = savedInstanceState.getBoolean("edit_mode", false);
        updateEditMode();
        searchMode = savedInstanceState.getBoolean("search", false);
        updateSearchVisibility();
        searchIndex = savedInstanceState.getInt("search_index", -99);
        lastSearch = savedInstanceState.getString("search_last", "");
        // After one second the search is run again with matchesOnly true, so highlights return for
        // the query in the search field and the saved index is kept when that query equals the
        // saved one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                updateSearch(true);
            }
        }, 1000);
    }

}
