package org.vv.vo;

/**
 * A dialect word with its Mandarin meaning; sound names its audio, both the cache file
 * (sound + ".mp3") and the query sent to the audio server.
 */
public class Word {
    private final String sh;
    private final String ch;
    private final String sound;

    public Word(String sh, String ch, String sound) {
        this.sh = sh;
        this.ch = ch;
        this.sound = sound;
    }

    public String getSh() {
        return sh;
    }

    public String getCh() {
        return ch;
    }

    public String getSound() {
        return sound;
    }
}
