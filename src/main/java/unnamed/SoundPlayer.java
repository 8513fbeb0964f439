/*
 * Preloads four MIDI tracks and six AMR clips as MMAPI players when constructed, then plays and
 * stops them through static methods keyed by slot number. currentMidi and currentAmr remember the
 * slot last started on each channel, so starting a different slot first stops the one playing. The
 * constructor must run before the static methods, since the player arrays stay null until then and
 * earlier calls end in the catch blocks, returning false. Slots that a loader call failed to fill
 * stay null, and later play or stop calls on them return false the same way.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    /**
     * Indexed by the slot numbers assigned in loadPlayer; null before construction.
     */
    private static Player[] midiPlayers = null;
    private static Player[] amrPlayers = null;
    /**
     * Slot last started on the MIDI channel, or -1 when none; reset by stopMidi and stopAll.
     */
    public static int currentMidi = -1;
    /**
     * Slot last started on the AMR channel, or -1 when none; reset by stopAmr.
     */
    public static int currentAmr = -1;

    // Loads the MIDI players
    public SoundPlayer() {

        // Load MIDI's
        midiPlayers = new Player[4];
        for (int i = 0; i < midiPlayers.length; i++) {
            // Format code 5 selects the MIDI branch of loadPlayer.
            loadPlayer(i, 5);
        }

        // Load AMR's
        amrPlayers = new Player[6];
        for (int i = 0; i < amrPlayers.length; i++) {
            // Format code 6 selects the AMR branch of loadPlayer.
            loadPlayer(i, 6);
        }

    }

    /**
     * Returns true when the slot is playing afterwards. Returns false when sound is off, the slot
     * is -1 or outside 0 to 3, or any player call throws. loopCount follows MMAPI, where -1
     * repeats indefinitely.
     */
    public static boolean playMidi(int type, int loopCount) {

        if (type == -1 || !GameState.soundEnabled) {
            return false;
        } else if (type >= 4) {
            return false;
        }

        try {
            // The loop count is set only when switching slots, because MMAPI rejects setLoopCount
            // on a started player and the same slot may still be running.
            if (currentMidi != type) {
                midiPlayers[type].setLoopCount(loopCount);
            }
            if (currentMidi != -1
                    && midiPlayers[currentMidi].getState()
                    == Player.STARTED) {
                // Asking for the slot already playing leaves it running instead of restarting it.
                if (currentMidi == type) {
                    return true;
                } else {
                    stopMidi(currentMidi);
                }
            }

            // Deliberate fall-through: an unrealized player is realized and then prefetched, a
            // realized one is only prefetched, and a prefetched one goes straight to start.
            switch (midiPlayers[type].getState()) {
                case Player.UNREALIZED:
                    midiPlayers[type].realize();
                case Player.REALIZED:
                    midiPlayers[type].prefetch();
            }
            midiPlayers[type].start();
            currentMidi = type;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false without touching currentMidi when the slot is out of range or not started. A
     * successful stop clears currentMidi whichever slot was passed.
     */
    public static boolean stopMidi(int type) {
        if (type == -1) {
            return false;
        } else if (type >= 4) {
            return false;
        }

        try {
            if (midiPlayers[type].getState() != Player.STARTED) {
                return false;
            }
            if (type != -1) {
                midiPlayers[type].stop();
            }
            currentMidi = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both loops share one try, so a single throwing player ends the remaining stops early.
     */
    public static void stopAll() {
        try {
            for (int i = 0; i < midiPlayers.length; i++) {
                if (midiPlayers[i].getState() == Player.STARTED) {
                    midiPlayers[i].stop();
                }
            }
            for (int i = 0; i < amrPlayers.length; i++) {
                if (amrPlayers[i].getState() == Player.STARTED) {
                    amrPlayers[i].stop();
                }
            }
            currentMidi = -1;
        } catch (Exception e) {
        }
    }

    /**
     * AMR counterpart of playMidi, with slots 0 to 5 and its own currentAmr. The two channels
     * never stop each other.
     */
    public static boolean playAmr(int type, int loopCount) {

        if (type == -1 || !GameState.soundEnabled) {
            return false;
        } else if (type >= 6) {
            return false;
        }

        try {
            if (currentAmr != type) {
                amrPlayers[type].setLoopCount(loopCount);
            }
            if (currentAmr != -1
                    && amrPlayers[currentAmr].getState()
                    == Player.STARTED) {
                if (currentAmr == type) {
                    return true;
                } else {
                    stopAmr(currentAmr);
                }
            }

            // Same fall-through through realize and prefetch as in playMidi.
            switch (amrPlayers[type].getState()) {
                case Player.UNREALIZED:
                    amrPlayers[type].realize();
                case Player.REALIZED:
                    amrPlayers[type].prefetch();
            }
            amrPlayers[type].start();
            currentAmr = type;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirror of stopMidi for the AMR channel and currentAmr.
     */
    public static boolean stopAmr(int type) {
        if (type == -1) {
            return false;
        } else if (type >= 6) {
            return false;
        }

        try {
            if (amrPlayers[type].getState() != Player.STARTED) {
                return false;
            }
            if (type != -1) {
                amrPlayers[type].stop();
            }
            currentAmr = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the player for one slot. Format 5 reads MIDI streams through GameScreens.loader, and
     * format 6 reads AMR clips through Trig.openResource. Returns false on IOException or
     * MediaException, leaving the slot null. An unknown slot or format creates nothing and still
     * returns true.
     */
    private static boolean loadPlayer(int type, int formatType) {
        switch (formatType) {
            case 5: // midi
                try {
                    // These are the slot numbers callers pass to playMidi: 0 main, 1 win, 2 lose,
                    // 3 options.
                    switch (type) {
                        case 0:
                            midiPlayers[type] = Manager.createPlayer(
                                    GameScreens.loader.openStream("main.mid"),
                                    "audio/midi");
                            break;
                        case 1:
                            midiPlayers[type] = Manager.createPlayer(
                                    GameScreens.loader.openStream("win.mid"),
                                    "audio/midi");
                            break;
                        case 2:
                            midiPlayers[type] = Manager.createPlayer(
                                    GameScreens.loader.openStream("lose.mid"),
                                    "audio/midi");
                            break;
                        case 3:
                            midiPlayers[type] = Manager.createPlayer(
                                    GameScreens.loader.openStream("options.mid"),
                                    "audio/midi");
                            break;
                    }
                } catch (IOException e) {
                    return false;
                } catch (MediaException e) {
                    return false;
                }
                break;
            case 6: // amr
                try {
                    // These are the slots for playAmr: 0 start, 1 end, 2 and 3 crash sounds, 4
                    // slide_grave, 5 check.
                    switch (type) {
                        case 0:
                            amrPlayers[type] = Manager.createPlayer(
                                    Trig.openResource("start.amr"),
                                    "audio/amr");
                            break;
                        case 1:
                            amrPlayers[type] = Manager.createPlayer(
                                    Trig.openResource("end.amr"),
                                    "audio/amr");
                            break;
                        case 2:
                            amrPlayers[type] = Manager.createPlayer(
                                    Trig.openResource("crash1.amr"),
                                    "audio/amr");
                            break;
                        case 3:
                            amrPlayers[type] = Manager.createPlayer(
                                    Trig.openResource("crash2.amr"),
                                    "audio/amr");
                            break;
                        case 4:
                            amrPlayers[type] = Manager.createPlayer(
                                    Trig.openResource("slide_grave.amr"),
                                    "audio/amr");
                            break;
                        case 5:
                            amrPlayers[type] = Manager.createPlayer(
                                    Trig.openResource("check.amr"),
                                    "audio/amr");
                            break;
                    }
                } catch (IOException e) {
                    return false;
                } catch (MediaException e) {
                    return false;
                }
                break;
        }
        return true;
    }
}
