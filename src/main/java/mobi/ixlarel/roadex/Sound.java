/*
 * Loads one page-turn sound into a SoundPool when constructed and plays it on demand; destroy
 * releases the pool and must be the last call.
 */
package mobi.ixlarel.roadex;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class Sound {
    private SoundPool _soundPool;
    private Context _context;
    private int _turn_page_sound_id;

    public Sound(Context context) {
        _context = context;
        _soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // Loading is asynchronous, so a play call made before it finishes plays nothing.
        _turn_page_sound_id = _soundPool.load(_context, R.raw.sound_turn_page, 1);
    }

    public void playTurnPageSound() {
        _soundPool.play(_turn_page_sound_id, 1, 1, 0, 0, 1);
    }

    public void destroy() {
        _soundPool.release();
        _soundPool = null;
    }

}
