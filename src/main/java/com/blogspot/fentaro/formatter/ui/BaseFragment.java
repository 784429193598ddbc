/*
 * Base for fragments shown inside MainActivity. On each resume it hides MainActivity's paste,
 * format and edit buttons and its search bar. Once the activity is created it loads the default
 * SharedPreferences for subclasses. Every helper that touches the activity first checks
 * isActivityInvalid.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.blogspot.fentaro.formatter.MainActivity;

public class BaseFragment extends Fragment {
    /**
     * Null until onActivityCreated has run, so subclasses must not read it earlier.
     */
    protected SharedPreferences preferences;

    protected final void setActivityTitle(String title) {
        if (!isActivityInvalid()) {
            getActivity().setTitle(title);
        }
    }

    /**
     * True when the host is not a MainActivity or is finishing. A detached fragment's null
     * activity also fails the instanceof test.
     */
    protected boolean isActivityInvalid() {
        return !(getActivity() instanceof MainActivity) || getActivity().isFinishing();
    }

    protected void closeScreen() {
        if (!isActivityInvalid()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isActivityInvalid()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.pasteButton.setVisibility(View.GONE);
            mainActivity.formatButton.setVisibility(View.GONE);
            mainActivity.editButton.setVisibility(View.GONE);
            mainActivity.hideSearchBar();
        }
    }
}
