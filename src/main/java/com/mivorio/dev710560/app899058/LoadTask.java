package com.mivorio.dev710560.app899058;

import android.os.AsyncTask;

/** A background read of a track's info; once cancelled it calls nothing back. */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
