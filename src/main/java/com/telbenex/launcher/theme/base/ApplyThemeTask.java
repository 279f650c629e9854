/*
 * AsyncTask that asks the bound theme service to apply themeId off the main thread, then hands the
 * result to ApplyThemeCallback on the main thread.
 */
package com.telbenex.launcher.theme.base;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.telbenex.launcher.theme.service.IThemeService;

class ApplyThemeTask extends AsyncTask<Void, Void, Boolean> {

    private final ThemeDetailActivity activity;
    private final String themeId;
    private final ApplyThemeCallback callback;

    ApplyThemeTask(ThemeDetailActivity activity, String themeId, ApplyThemeCallback callback) {
        this.activity = activity;
        this.themeId = themeId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        IThemeService service = activity.themeService;
        try {
            // The service is read once into a local, so a disconnect during the call cannot null
            // it between the check and the use; having no service, or a RemoteException, counts as
            // failure.
            return service != null && service.applyTheme(themeId);
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean applied) {
        callback.onApplied(applied);
    }
}
