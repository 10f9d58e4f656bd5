/*
 * Checks Tool.preferCodec on one SDP. Payload types whose rtpmap names the codec exactly move to
 * the front of the m-line of that kind (audio when the flag is true) and keep their order. A
 * rewritten SDP ends with CRLF.
 */
package com.pelvador.vhallrtc.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {

    private static final String SDP = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 100\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtpmap:98 H264/90000\r\n"
            + "a=rtpmap:99 H264X/90000\r\n"
            + "a=rtpmap:100 H264/90000";

    @Test
    public void preferCodecMovesEveryPayloadTypeOfTheCodecToTheFrontOfItsMediaLine() {
        String video = Tool.preferCodec(SDP, "H264", false);
        // 98 and 100 map to H264, and 99 is H264X and is not on the m-line; so 98 and 100 go
        // first, followed by 96 and 97.
        assertEquals(SDP.replace("96 97 98 100", "98 100 96 97") + "\r\n", video);
        assertEquals(SDP.replace("103 111", "111 103") + "\r\n", Tool.preferCodec(SDP, "opus", true));
        // When no payload type matches, or there is no m-line, the input is returned unchanged,
        // with no trailing CRLF added.
        assertEquals(SDP, Tool.preferCodec(SDP, "VP9", false));
        assertEquals("v=0\r\na=rtpmap:96 VP8/90000", Tool.preferCodec("v=0\r\na=rtpmap:96 VP8/90000", "VP8", false));
        // only the first video section's own payload types are moved, each once
        String two = SDP + "\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000";
        assertEquals(video + two.substring(SDP.length() + 2) + "\r\n", Tool.preferCodec(two, "H264", false));
    }
}
