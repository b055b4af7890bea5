/*
 * Holds at most one MMAPI player: prepare closes the old one and loads a looping track, start
 * plays it and marks it started, update restarts a started track that has stopped, and stop
 * releases it and clears the mark.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time through MMAPI. tracks holds the resource names, indexed by the
 * track number that prepare takes.
 */
public class SoundPlayer {

    private String[] tracks;
    private Player player;
    private boolean started;

    SoundPlayer(String[] tracks) {
        this.tracks = tracks;
    }

    /**
     * Releases any current player, then loads the track and readies it to loop.
     */
    public void prepare(int track) throws Exception {
        this.stop();
        // A track number outside tracks throws here, after the old player has already been
        // released.
        this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.tracks[track]), "audio/midi");
        this.player.realize();
        this.player.prefetch();
        // A loop count of -1 makes MMAPI repeat the track without end.
        this.player.setLoopCount(-1);
    }

    public void start() throws Exception {
        if (this.player != null) {
            // Set before starting, so update can later tell a track that was meant to play from
            // one only prepared.
            this.started = true;
            this.player.start();
        }
    }

    /**
     * Stops and releases the current player. Never throws: callers use it outside any try.
     */
    public void stop() {
        // Cleared first, so update never restarts a track that was stopped on purpose.
        this.started = false;
        if (this.player == null) {
            return;
        }

        try {
            this.player.stop();
            this.player.close();
        } catch (Exception ignored) {
        }
        this.player = null;
    }

    /**
     * Starts the current track again when it had been started and has stopped playing.
     */
    public void update() {
        try {
            // After stop, started is false, so the && skips the player before its null can be
            // read.
            if (this.started && this.player.getState() != Player.STARTED) {
                this.player.start();
            }
        } catch (Exception ignored) {
        }
    }
}
