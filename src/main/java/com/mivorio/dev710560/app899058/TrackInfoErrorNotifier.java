/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorNotifier
	implements Runnable
{
	final Audio490941 owner;

    TrackInfoErrorNotifier(Audio490941 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
