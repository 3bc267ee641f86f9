/*
 * Extends the app class so Robolectric can start it with the test set-up done first.
 */
package com.norbetro;

import android.net.Uri;

import com.Hindu.Religion.Memory.Games.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric: it makes the background music known to the media player and
 * gives each test a fresh image loader, then starts the app as Android would.
 */
public class TestApplication extends UIAplication {

    @Override
    public void onCreate() {
        // Robolectric's media player rejects a data source with no registered media info; this one
        // lasts 3 600 000 ms, one hour, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.bg_music)), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }
}
