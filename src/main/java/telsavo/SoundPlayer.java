/*
 * Plays music and sound resources through the MMAPI Manager, keeping one static Player at a time.
 * Tracks share one index space: indices below midiCount load a MIDI file from midiNames, higher
 * ones load an AMR file from amrNames at index - midiCount, and index 100 stops playback. Before a
 * new player is created, the previous one is released and closed. Tracks play only while
 * PMIDlet.savedFlags[0] is true, and media errors are caught and either ignored or printed.
 */
package telsavo;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class SoundPlayer {

    public static byte midiCount;
    private static int amrCount;
    private static int totalCount;
    private static String basePath;
    private static String[] midiNames;
    private static String[] amrNames;
    private static byte currentAmr = 0;
    private static byte currentMidi = 0;
    private static boolean midiActive;
    public static Player player;
    public static boolean playing = true;
    private static boolean[] loopFlags;

    /**
     * Names are resource base names without an extension, and loops is indexed like amrs. E.g. 3
     * MIDI and 2 AMR names give 5 tracks, and track 3 is amrNames[0].
     */
    public SoundPlayer(String[] midis, String[] amrs, boolean[] loops, String path) {
        midiNames = midis;
        amrNames = amrs;
        loopFlags = loops;
        basePath = path;
        midiCount = (byte) midiNames.length;
        amrCount = (byte) amrNames.length;
        totalCount = midiCount + amrCount;
        currentMidi = 0;
        currentAmr = 0;
    }

    /**
     * For MIDI, loop 0 plays endlessly and any other value plays once; AMR tracks ignore loop and
     * use loopFlags instead.
     */
    public final void playTrack(byte index, int loop) {
        if (index == 100) {
            stop();
        } else if (index > -1 && index < totalCount && PMIDlet.savedFlags[0]) {
            try {
                if (index < midiCount) {
                    playMidi(index, loop);
                } else {
                    playAmr((byte) (index - midiCount));
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void play(byte index) {
        playTrack(index, 1);
    }

    public final void playAmr(byte index) {
        if (PMIDlet.savedFlags[0])
            try {
                // A player from an earlier track is stopped and closed first, if there is one.
                if (player != null) {
                    player.stop();
                    if (!midiActive) {
                        player.deallocate ();
                        player.close();
                    } else if (midiActive) {
                        player.deallocate ();
                        player.close();
                    }
                }
                player = null;
                System.gc();
                player =
                        Manager.createPlayer(getClass().
                        getResourceAsStream(basePath +
                        amrNames[index] + ".amr"),
                        "audio/amr");
                player.realize();
            } catch (MediaException ex) {
            } catch (Exception ex) {
            }
        try {
            // The player is started unless it is already STARTED and its loop flag is false; a
            // clip whose loop flag is set is always started.
            if ((loopFlags[index]) ||
                    (player.getState() != player.STARTED)) {
                player.start();
                currentAmr = index;
                midiActive = false;
            }
        } catch (Exception ex) {
        }
    }

    public final void playMidi(byte index, int loop) {
        int loopCount = 1;
        // -1 is the MMAPI loop count for endless play.
        if (loop == 0) {
            loopCount = -1;
        }
        System.out.println("tira m\u00fasic1");
        try {
            // The previous player is released and closed before the new one is made.
            if (!midiActive) {
                player.deallocate ();
                player.close();
            } else if (midiActive) {
                player.deallocate ();
                player.close();
            }
        } catch (Exception ex) {
            System.out.println("error de midi " + ex);
        }
        try {
            player = null;
            System.gc();
            player =  Manager.createPlayer(getClass().getResourceAsStream(basePath + midiNames[index] +".mid"), "audio/midi");
            player.realize();
        } catch (MediaException ex) {
            System.out.println("media error: " + ex);
        } catch (Exception ex) {
            System.out.println("exception error : " + ex);
        }
        try {
            // The loop count is set before start, since MMAPI does not accept a loop count change
            // on a started player.
            player.prefetch();
            player.setLoopCount(loopCount);
            player.start();
            System.out.println("tira music");
            playing = true;
            currentMidi = index;
            midiActive = true;
        } catch (MediaException ex) {
            System.out.println("error de media" + ex);
        } catch (Exception ex) {
            System.out.println("error de midi " + ex);
        }
    }

    public static final void stopIfLoaded() {
        if (player != null) {
            stop();
        }
    }

    /**
     * Halts the current player without closing it, so a later play can close it; playing becomes
     * false.
     */
    public static final  void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException ex) {
        }
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException ex) {
        }
        playing = false;
    }
}
