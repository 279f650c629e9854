/*
 * Progress dialog shown while a theme is being applied, with the applying message set as it is
 * built.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.telbenex.launcher.theme.base.R;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.applying));
    }
}
