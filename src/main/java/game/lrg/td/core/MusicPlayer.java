/*
 * Wraps Android MediaPlayer for one background track and a bank of sound effects, all opened from
 * the app's assets through one helper. loadSounds must run before play, since sounds is null until
 * then. The index given to play is a position in the names array passed to loadSounds.
 * soundEnabled gates only the effects; the background player is never touched by play.
 */
package game.lrg.td.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays sounds from the assets: loadSounds prepares one MediaPlayer per sound effect for play(i),
 * which stays silent while soundEnabled is false; load prepares the background track in player.
 */
public final class MusicPlayer {
    public MediaPlayer player;
    public boolean soundEnabled = true;
    /**
     * Indexed like the names array passed to loadSounds.
     */
    MediaPlayer[] sounds;
    final Context context;

    public MusicPlayer(Context c) {
        context = c;
    }

    public final void loadSounds(String[] names) {
        sounds = new MediaPlayer[names.length];
        for (int i = 0; i < names.length; i++) {
            sounds[i] = open(names[i]);
        }
    }

    public final void play(int i) {
        if (!soundEnabled) return;
        // Rewinding first makes an effect restart from its beginning when triggered again while
        // still playing.
        sounds[i].seekTo(0);
        sounds[i].start();
    }

    public final void load(String name) {
        player = open(name);
    }

    /**
     * A player prepared with the asset. If the asset cannot be opened, the player stays empty and
     * makes no sound.
     */
    private MediaPlayer open(String name) {
        MediaPlayer p = new MediaPlayer();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(name);
            p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is closed once setDataSource has taken its offset and length, before
            // prepare runs.
            fd.close();
            p.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }
}
