// A stand-in for the Processing Sound library's SoundFile, which no package registry here serves.
// It holds only the members that the sketch calls, and plays a file through the JDK's
// javax.sound.sampled. The sound device is not rebuilt: where none can be had, it says so once
// and loop() and play() do nothing.
package processing.sound;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import processing.core.PApplet;

public class SoundFile {

    private static boolean noDeviceReported = false;

    private Clip clip;

    // path is relative to the sketch's data folder
    public SoundFile(PApplet parent, String path) {
        String fullPath = parent.dataPath(path);
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new File(fullPath))) {
            try {
                Clip c = AudioSystem.getClip();
                c.open(stream);
                this.clip = c;
            } catch (LineUnavailableException | IllegalArgumentException e) {
                if (!noDeviceReported) {
                    noDeviceReported = true;
                    System.out.println("SoundFile: no audio device, sounds are off (" + e.getMessage() + ")");
                }
            }
        } catch (UnsupportedAudioFileException | IOException e) {
            System.err.println("SoundFile: cannot read " + fullPath + ": " + e.getMessage());
        }
    }

    public void loop() {
        if (this.clip != null) {
            this.clip.setFramePosition(0);
            this.clip.loop(Clip.LOOP_CONTINUOUSLY);
        }
    }

    public void play() {
        if (this.clip != null) {
            this.clip.stop();
            this.clip.setFramePosition(0);
            this.clip.start();
        }
    }
}
