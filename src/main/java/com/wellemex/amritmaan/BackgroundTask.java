package com.wellemex.amritmaan;

import android.os.AsyncTask;

/**
 * The lookup tasks the screens keep in one field and cancel. Subclasses call their listener from
 * onPostExecute, on the main thread; a cancelled task calls nothing.
 */
public abstract class BackgroundTask<P, R> extends AsyncTask<P, Void, R> {
}
