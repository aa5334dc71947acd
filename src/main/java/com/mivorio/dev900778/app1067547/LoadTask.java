package com.mivorio.dev900778.app1067547;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and can be cancelled: the common type of the
 * loaders that the screens keep while one runs.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
