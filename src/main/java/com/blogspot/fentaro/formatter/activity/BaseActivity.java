package com.blogspot.fentaro.formatter.activity;

import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.a.i;

public class BaseActivity extends i {

    private h dialog;

    public final void showFragmentDialog(h f) {
        // Nothing is shown while finishing; each dialog's arguments are replaced with an empty
        // bundle.
        if (!isFinishing()) {
            f.setArguments(new Bundle());
            b().a().a(f).a(f.getClass().getSimpleName()).b();
            dialog = f;
        }
    }
}
