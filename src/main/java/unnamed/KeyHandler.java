/*
 * Plays MIDI sound resources one at a time. play releases whatever currentPlayer holds, records
 * the resource id, builds a new Player from bytes fetched through GameMidlet and starts it.
 * currentPlayer and currentId are the state that play and stop share, so a new sound replaces the
 * previous one.
 */
package unnamed;

import cs.game.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class KeyHandler implements Runnable {

    private Player[] players;
    public Player currentPlayer;
    private int index;
    private int currentId;
    private final GameMidlet midlet;

    public KeyHandler(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void loadSound(int resourceId) {
        try {
            // A null buffer means there is no data for this id, and the method returns without
            // touching currentPlayer.
            byte[] buffer = this.readSoundData(resourceId);
            if (buffer == null) {
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The bytes go to the platform media Manager as a MIDI stream; the Player is only
            // created here, and play starts it.
            currentPlayer = Manager.createPlayer(dataStream, "audio/midi");
            if (players != null && players[index] != null) {
            }
            dataStream.close();
            index++;
        } catch (Exception ex) {
            GameMidlet.logMessage(new StringBuffer().append("loadSound error ").append(ex).toString());
        }
    }

    public void unloadSound(int resourceId) {
    }

    public void run() {
    }

    private byte[] readSoundData(int resourceId) {
        System.out.println(new StringBuffer().append("resID_ON_LOAD:").append(resourceId).toString());
        return GameMidlet.instance.getMenuFor(resourceId).readEntry(resourceId);
    }

    /**
     * Any exception from stopping, loading or starting is swallowed, so a sound that cannot be
     * played stays silent.
     */
    public void play(int resourceId, boolean loop) {
        System.out.println("");
        try {
            this.stop();
            this.currentId = resourceId;
            this.loadSound(resourceId);
            this.currentPlayer.start();
        } catch (Exception ex) {
        }
    }

    public void stop() {
        // A currentId of -1 means there is nothing to release.
        if (this.currentId == -1) {
            return;
        }
        // Stop, deallocate and close each sit in their own try block, so a failure in one still
        // lets the later release steps run.
        if (this.currentPlayer != null) {
            try {
                this.currentPlayer.stop();
            } catch (Exception ex) {
            }
            try {
                this.currentPlayer.deallocate();
            } catch (Exception ex) {
            }
            try {
                this.currentPlayer.close();
            } catch (Exception ex) {
            }
        }
    }
}
