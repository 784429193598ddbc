/*
 * Lists the backup text files kept in the app's files directory and lets the user create, delete,
 * rename and restore them. onCreateView finds the list and four buttons, onActivityCreated
 * attaches their listeners and the list adapter, and loadBackups rebuilds the menus list from disk
 * while resetting selectedMenus to empty. Tapping a row toggles its entry in selectedMenus, and
 * the delete, rename and restore buttons are enabled from that selection's size. Create, delete
 * and rename each end with loadBackups, so the list and selection are rebuilt from the directory
 * afterwards.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.blogspot.fentaro.formatter.MainActivity;
import com.blogspot.fentaro.formatter.R;
import com.blogspot.fentaro.formatter.model.Menu;
import com.blogspot.fentaro.formatter.util.AppConstants;
import com.blogspot.fentaro.formatter.util.FormatterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class BackupsFragment extends BaseFragment {

    /**
     * Entries built by the last loadBackups, in sorted file order; positions match the adapter
     * rows, which the item click relies on.
     */
    private ArrayList<Menu> menus;
    /**
     * Entries the user has ticked, in tap order; emptied by every loadBackups and null before the
     * first one, which the button handlers check.
     */
    private ArrayList<Menu> selectedMenus;
    private MenuAdapter adapter;
    private ListView listView;
    private View createButton;
    private View deleteButton;
    private View renameButton;
    private View restoreButton;

    /**
     * Needs the views found in onCreateView, so it must run after that; the adapter is created
     * here, and loadBackups does nothing until it exists.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isActivityInvalid()) {
            createButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    if (!isActivityInvalid()) {
                        if (!isActivityInvalid()) {
                            ((MainActivity) getActivity()).createBackup();
                            // Reloads so the newly written backup shows up; this also clears the
                            // current selection.
                            loadBackups();
                        }
                    }
                }
            });
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    if (!isActivityInvalid() && selectedMenus != null) {
                        // Collects one title per line for the confirmation text; with nothing
                        // selected the string stays empty and no dialog opens.
                        final StringBuilder fileNames = new StringBuilder();
                        for (int i = 0; i < selectedMenus.size(); i++) {
                            fileNames.append(selectedMenus.get(i).getTitle()).append("\n");
                        }
                        if (fileNames.length() > 0) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.sure);
                            builder.setMessage(getString(R.string.sure_delete, fileNames.toString()));
                            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface d, final int i) {
                                    // Deletes every selected file, skipping entries without a
                                    // File, then reloads so the removed rows and the selection
                                    // disappear.
                                    for (int j = 0; j < selectedMenus.size(); j++) {
                                        if (selectedMenus.get(j) != null && selectedMenus.get(j).getFile() != null) {
                                            selectedMenus.get(j).getFile().delete();
                                        }
                                    }
                                    loadBackups();
                                }
                            });
                            // Cancel button that only dismisses the dialog
                            builder.setNeutralButton(R.string.cancel, null);
                            builder.show();
                        }
                    }
                }
            });
            renameButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    // Rename works on the first selected entry only; the row click enables this
                    // button just when exactly one entry is selected.
                    if (!isActivityInvalid() && selectedMenus != null
                            && selectedMenus.size() >= 0 && selectedMenus.get(0) != null && selectedMenus.get(0).getFile() != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.rename);
                        final EditText input = new EditText(getActivity());
                        input.setSingleLine();
                        // Prefills the title, which is the file name without its prefix and
                        // suffix, and places the cursor at its end.
                        input.setText(selectedMenus.get(0).getTitle());
                        input.setGravity(Gravity.CENTER);
                        input.setSelection(input.getText().length());
                        builder.setView(input);
                        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface d, final int i) {
                                if (!isActivityInvalid() && input != null && !TextUtils.isEmpty(input.getText())
                                        && selectedMenus != null && selectedMenus.size() >= 0 && selectedMenus.get(0) != null
                                        && selectedMenus.get(0).getFile() != null) {
                                    // Restores the prefix and suffix so the renamed file still
                                    // passes the loadBackups filter; typing "draft" gives
                                    // backup_draft.txt in the same files directory.
                                    final StringBuilder filename = new StringBuilder("backup_").append(input.getText()).append(".txt");
                                    final File dir = getActivity().getFilesDir();
                                    final File file = new File(dir, filename.toString());
                                    selectedMenus.get(0).getFile().renameTo(file);
                                    loadBackups();
                                }
                            }
                        });
                        // Cancel button that only dismisses the dialog
                        builder.setNegativeButton(R.string.cancel, null);
                        // Built with create rather than show so the window flags can be changed
                        // after it is shown.
                        final AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        if (dialog.getWindow() != null) {
                            // Let the edit field get focus and show the keyboard right away
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });
            restoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    // Restore, like rename, uses the first selected entry.
                    if (!isActivityInvalid() && selectedMenus != null && selectedMenus.size() >= 0
                            && selectedMenus.get(0) != null && selectedMenus.get(0).getFile() != null) {
                        final MainActivity activity = (MainActivity) getActivity();
                        final String name = selectedMenus.get(0).getFile().getName();
                        // The load is skipped without an editor or while finishing, but
                        // closeScreen still runs.
                        if (activity.editText != null && !activity.isFinishing()) {
                            final String text = FormatterUtils.readFile(activity, name);
                            // Order matters: the file is read first, then createBackup runs before
                            // setText replaces the editor text.
                            activity.createBackup();
                            activity.setText(text, false);
                            activity.selection = 0;
                        }
                        closeScreen();
                    }
                }
            });
            // The density passed here sets the adapter's right padding for unchecked rows.
            adapter = new MenuAdapter(getActivity(), FormatterUtils.density);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Position is checked against menus so a click on a stale row cannot index
                    // past the list.
                    if (!isActivityInvalid() && adapter != null && renameButton != null && restoreButton != null
                            && deleteButton != null && menus != null && menus.size() > position) {
                        final Menu menu = menus.get(position);
                        if (menu != null) {
                            // Flips the tick and re-sets the same list so the adapter redraws its
                            // check icon and bold title.
                            menu.setChecked(!menu.isChecked());
                            adapter.setItems(menus);
                            // indexOf matches the same Menu object, so a second tap removes what
                            // the first added.
                            final int index = selectedMenus.indexOf(menu);
                            if (index >= 0) {
                                selectedMenus.remove(index);
                            } else {
                                selectedMenus.add(menu);
                            }
                            // Delete needs at least one selection, rename and restore exactly one;
                            // with two ticked rows only delete is enabled.
                            FormatterUtils.setEnabledRecursive(deleteButton, selectedMenus.size() > 0);
                            FormatterUtils.setEnabledRecursive(renameButton, selectedMenus.size() == 1);
                            FormatterUtils.setEnabledRecursive(restoreButton, selectedMenus.size() == 1);
                        }
                    }
                }
            });
            // Initial fill once the listeners and adapter are in place.
            loadBackups();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance, with menus and selectedMenus, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without a container no view is inflated and the button fields stay unset.
        if (container == null) {
            return null;
        }
        final View v = inflater.inflate(R.layout.fragment_backups, container, false);
        listView = (ListView) v.findViewById(R.id.list);
        createButton = v.findViewById(R.id.btCreate);
        deleteButton = v.findViewById(R.id.tvDeleteSelected);
        renameButton = v.findViewById(R.id.tvRename);
        restoreButton = v.findViewById(R.id.tvRestore);
        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Create is enabled only when there is text to save: the displayed text in edit mode,
        // otherwise activity.text.
        setActivityTitle(getString(R.string.backups));
        if (!isActivityInvalid()) {
            final MainActivity activity = (MainActivity) getActivity();
            FormatterUtils.setEnabledRecursive(createButton, !activity.isFinishing()
                    && !TextUtils.isEmpty(activity.editMode ? activity.getDisplayedText().toString() : activity.text));
        }
    }

    @Override
    protected final boolean isActivityInvalid() {
        // Invalid when there is no activity or it is not a MainActivity, since instanceof is false
        // for null, or when it is finishing; the MainActivity casts elsewhere rely on this check.
        return !(getActivity() instanceof MainActivity) || getActivity().isFinishing();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void closeScreen() {
        if (!isActivityInvalid()) {
            // Leaves this screen by popping the fragment back stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Loads all available backups in app's directory.
     */
    private void loadBackups() {
        // Skipped until onActivityCreated has created the adapter.
        if (!isActivityInvalid() && adapter != null) {
            final File dir = getActivity().getFilesDir();
            if (dir != null) {
                final File[] fileArray = dir.listFiles();
                final ArrayList<File> files = new ArrayList<>();
                for (int i = 0; i < fileArray.length; i++) {
                    // Keeps regular files longer than one byte named backup_*.txt; a 1-byte
                    // backup_a.txt or a notes.txt is left out.
                    if (fileArray[i] != null && fileArray[i].isFile() && fileArray[i].exists() &&
                            fileArray[i].length() > 1 && fileArray[i].getName().startsWith("backup_") && fileArray[i].getName().endsWith(".txt")) {
                        files.add(fileArray[i]);
                    }
                }
                // Order comes from AppConstants.lastModifiedComparator.
                Collections.sort(files, AppConstants.lastModifiedComparator);
                // Selection is cleared because the Menu objects are recreated and indexOf matches
                // by identity, so old ticks could never be found again.
                selectedMenus = new ArrayList<>();
                menus = new ArrayList<>(files.size());
                for (int j = 0; j < files.size(); j++) {
                    final File file = files.get(j);
                    if (file != null) {
                        final Menu backupItem = new Menu();
                        // Removes every occurrence of both markers: backup_notes.txt becomes
                        // notes.
                        backupItem.setTitle(file.getName().replace("backup_", "").replace(".txt", ""));
                        // Description is the modification date, five spaces, then the formatted
                        // size.
                        backupItem.setDescription(String.format("%s     %s", AppConstants.dateFormat.format(new Date(file.lastModified())),
                                FormatterUtils.formatFileSize(file.length())));
                        backupItem.setFile(file);
                        menus.add(backupItem);
                    }
                }
                adapter.setItems(menus);

                // With the fresh, empty selection this disables delete, rename and restore.
                FormatterUtils.setEnabledRecursive(deleteButton, selectedMenus.size() > 0);
                FormatterUtils.setEnabledRecursive(renameButton, selectedMenus.size() == 1);
                FormatterUtils.setEnabledRecursive(restoreButton, selectedMenus.size() == 1);
            }
        }
    }
}
