/*
 * Stand-in for the unavailable SDK push module (com.pelvador.push): only the members this app
 * calls. Stands for the microphone capture; it only keeps whether the sound is on.
 */
package com.pelvador.push;

public class VHAudioCapture {

    private boolean enable = true;

    public VHAudioCapture() {
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
