/*
 * Stand-in for the unavailable SDK push module (com.pelvador.push): only the members this app
 * calls. Push settings; the preset picks the default video bitrate.
 */
package com.pelvador.push;

public class VHLivePushConfig {

    // 0 = landscape, 1 = portrait
    public int screenOri = 1;
    // 1 = audio and video
    public int streamType = 1;
    // kbit/s
    public int videoBitrate;

    /**
     * @param preset 1 to 4, from low to high quality; other values count as 3
     */
    public VHLivePushConfig(int preset) {
        switch (preset) {
            case 1:
                videoBitrate = 400;
                break;
            case 2:
                videoBitrate = 700;
                break;
            case 4:
                videoBitrate = 1800;
                break;
            case 3:
            default:
                videoBitrate = 1200;
                break;
        }
    }
}
