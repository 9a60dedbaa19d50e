/*
 * Keeps ten sound slots, each holding a media player loaded from a resource, with a content type
 * chosen from the file's first bytes. playSound starts at most one tracked sound at a time and
 * records it in playingIndex. Slot priorities decide whether a new sound may cut off the one
 * playing. A volume of 0 makes playSound stop the current sound and refuse to start another.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuLoader {

    public boolean enabled;
    public int volume;
    /**
     * The slot of the current sound, with 0 meaning none. A sound started in slot 0 is therefore
     * never treated as current.
     */
    public int playingIndex;
    private byte priorities[];
    private VolumeControl volumeControls[];
    public Player players[];

    public MenuLoader(SpriteRenderer renderer) {
        enabled = true;
        volume = 50;
        playingIndex = 0;
        priorities = new byte[10];
        volumeControls = new VolumeControl[10];
        players = new Player[10];
        System.out.println("Init Sound....");
    }

    /**
     * Does nothing once enabled is false or when the slot has no volume control.
     */
    public final void setVolume(int index, int level) {
        if (enabled && volumeControls[index] != null)
            volumeControls[index].setLevel(level);
    }

    /**
     * Replaces whatever player the slot holds. The content type defaults to MIDI unless the header
     * shows WAV or AMR. Any exception, including a missing resource, is only logged.
     */
    public final void loadSound(int soundIndex, String soundFile, int priority) {
        if (players[soundIndex] != null)
            releasePlayer(soundIndex);

        String mimeType = "audio/midi";
        int header[] = new int[6];

        try {
            InputStream headerStream = getClass().getResourceAsStream(soundFile.toLowerCase());

            for (int i = 0; i < 6; i++) {
                header[i] = headerStream.read();
            }

            headerStream.close();

            // pick the content type from the file's magic bytes ("RIFF" or "#!AMR")
            if (header[0] == 82) {
                if (header[1] == 73 && header[2] == 70 && header[3] == 70)
                    mimeType = "audio/x-wav";
            } else if (header[2] == 65 && header[3] == 77 && header[4] == 82)
                mimeType = "audio/amr";

            // A second stream is opened because reading the header used up the first one's opening
            // bytes.
            InputStream inputStream = getClass().getResourceAsStream(soundFile.toLowerCase());
            players[soundIndex] = Manager.createPlayer(inputStream, mimeType);
            players[soundIndex].realize();

            try {
                volumeControls[soundIndex] = (VolumeControl) players[soundIndex].getControl("VolumeControl");
            } catch (Exception e) {
                volumeControls[soundIndex] = null;
            }

            // A single slot without a volume control turns off volume setting for every slot, and
            // nothing in this class turns it back on.
            if (volumeControls[soundIndex] == null)
                enabled = false;

            players[soundIndex].prefetch();
            System.out.println("Load Successful - " + soundIndex);
        } catch (Exception e) {
            System.out.println("NoSound " + soundFile + " " + e.toString() + " >> " + players[soundIndex]);
            return;
        }

        // Reached only when loading succeeded, so a failed load keeps the slot's previous
        // priority.
        priorities[soundIndex] = (byte) priority;
    }

    public final boolean isPlaying(int playIndex) {
        if (players[playIndex] == null)
            return false;

        // True only for the current slot while its player is in the STARTED state.
        if (playIndex == playingIndex && players[playIndex].getState() == Player.STARTED)
            return true;
        else
            return false;
    }

    public final boolean isCurrentPlaying() {
        if (playingIndex != 0)
            return isPlaying(playingIndex);
        else
            return false;
    }

    public final void releasePlayer(int soundIndex) {
        Player player;

        if ((player = players[soundIndex]) != null) {
            stopSound(soundIndex);
            player.deallocate();
            player.close();
            players[soundIndex] = null;
        }
    }

    public final void stopSound(int soundIndex) {
        Player player;

        if ((player = players[soundIndex]) != null) {
            // playingIndex is cleared before stop, so the slot stops counting as current even if
            // stop throws.
            if (playingIndex == soundIndex)
                playingIndex = 0;

            try {
                player.stop();
            } catch (MediaException e) {
                return;
            }
        }
    }

    /**
     * Returns true only when the player actually started. Example: with a priority-3 sound
     * playing, a priority-2 request returns false, while a priority-3 request stops the old sound
     * and plays.
     */
    public final boolean playSound(int soundIndex, int level, int loopCount) {
        Player player;

        player = players[soundIndex];

        if (player == null)
            return false;

        if (volume == 0) {
            if (isCurrentPlaying())
                stopSound(playingIndex);

            playingIndex = 0;
            return false;
        }

        // a sound of higher priority that is still playing is not interrupted
        if (playingIndex > 0 && playingIndex != soundIndex && isPlaying(playingIndex)) {
            // Only a strictly higher priority protects the playing sound; an equal priority lets
            // the new sound replace it.
            if (priorities[playingIndex] > priorities[soundIndex])
                return false;

            stopSound(playingIndex);
            playingIndex = 0;
        }

        // setLoopCount is not allowed on a started player, so a sound that is already current is
        // stopped first.
        if (soundIndex == playingIndex)
            stopSound(soundIndex);

        try {
            setVolume(soundIndex, level);
            player.setLoopCount(loopCount);
            player.start();
            playingIndex = soundIndex;
            System.out.println("Play Successful - " + soundIndex);
            return true;
        } catch (Exception e) {
            playingIndex = 0;
        }

        return false;
    }
}
