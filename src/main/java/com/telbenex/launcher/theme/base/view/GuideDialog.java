package com.telbenex.launcher.theme.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class GuideDialog extends AlertDialog {

    public GuideDialog(Context context) {
        super(context);
    }

    /** Puts the view and its buttons; a text id of -1 leaves that button out. */
    public void setup(View view, int positiveText, int negativeText,
            OnClickListener positive, OnClickListener negative) {
        setView(view);
        if (positiveText != -1) {
            setButton(BUTTON_POSITIVE, getContext().getString(positiveText), positive);
        }
        if (negativeText != -1) {
            setButton(BUTTON_NEGATIVE, getContext().getString(negativeText), negative);
        }
    }
}
