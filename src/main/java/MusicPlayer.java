import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * the music player. Track n is the resource "/music" + n + ".wav"
 * (audio/x-wav) and loops until stopped. Every method does nothing when no track is loaded,
 * and load returns false when the track is missing or the platform cannot play it.
 */
public class MusicPlayer {
    /** volume 0..10, as last given to setLevel. */
    public int level;
    /** the track loaded, -1 for none. */
    public int loadedTrack = -1;
    private Player player;

    /**
     * loads the track and returns true when it is ready to start. The same track already
     * loaded is kept as it is. bank is not used: all tracks come from one place.
     */
    public boolean load(int bank, int track) {
        if (player != null && loadedTrack == track) {
            return true;
        }

        close();
        try {
            InputStream in = getClass().getResourceAsStream("/music" + track + ".wav");
            if (in == null) {
                return false;
            }

            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            loadedTrack = track;
            setLevel(level);
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    /**
     * stops playback; the track stays loaded.
     */
    public void stop() {
        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void setTime(long time) {
        if (player == null) {
            return;
        }

        try {
            player.setMediaTime(time);
        } catch (Exception e) {
        }
    }

    public void setLevel(int level) {
        this.level = level;
        if (player == null) {
            return;
        }

        VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level * 10);
        }
    }

    /**
     * starts playing the loaded track. The argument (-1 or 1 from GameCanvas.playSound) does
     * not change anything: the track always loops.
     */
    public void play(int step) {
        if (player == null) {
            return;
        }

        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * stops and frees the track.
     */
    public void close() {
        if (player != null) {
            player.close();
        }

        player = null;
        loadedTrack = -1;
    }
}
