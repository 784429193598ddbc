/*
 * Fragment activity that shows a fragment in the container view, replacing the current one and
 * adding the swap to the back stack under its class name.
 */
package com.blogspot.fentaro.formatter.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.blogspot.fentaro.formatter.R;

public class BaseActivity extends FragmentActivity {

    private Fragment dialog;

    public final void showFragmentDialog(Fragment f) {
        if (!isFinishing()) {
            f.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack(f.getClass().getSimpleName()).commit();
            dialog = f;
        }
    }
}
