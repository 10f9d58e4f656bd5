/*
 * Holds stateless static helpers shared across the SDK: fixed version strings, an assertion,
 * thread and device log text, stream-id conversion, and SDP rewriting. The main path is
 * preferCodec. It splits an SDP on CRLF and finds the first audio or video m= line with
 * findMediaDescriptionLine. It then collects the matching rtpmap payload types from that section,
 * reorders the m= line through movePayloadTypesToFront, and rebuilds the text with joinString.
 * toTypeObject depends only on the fixed mStreamIdType constant.
 */
package com.pelvador.vhallrtc.common;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tool {
    public static final String VIDEO_CODEC_VP8 = "VP8";
    public static final String VIDEO_CODEC_VP9 = "VP9";
    public static final String VIDEO_CODEC_H264 = "H264";
    public static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    public static final String VIDEO_CODEC_H264_HIGH = "H264 High";
    private static final String SDK_VERSION = "3.2.0";
    private static final String PUBLISH_TIME = "20210908";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getPublishTime() {
        return PUBLISH_TIME;
    }

    /**
     * Throws AssertionError whether or not JVM assertions are enabled, because it does not use the
     * assert keyword.
     */
    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Produces text such as "@[name=main, id=1]" for the calling thread, for use in log lines.
     */
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void logDeviceInfo(String tag) {
        Log.d(tag,
                "Android SDK: " + Build.VERSION.SDK_INT + ", "
                        + "Release: " + Build.VERSION.RELEASE + ", "
                        + "Brand: " + Build.BRAND + ", "
                        + "Device: " + Build.DEVICE + ", "
                        + "Id: " + Build.ID + ", "
                        + "Hardware: " + Build.HARDWARE + ", "
                        + "Manufacturer: " + Build.MANUFACTURER + ", "
                        + "Model: " + Build.MODEL + ", "
                        + "Product: " + Build.PRODUCT);
    }

    /**
     * A Number is reduced to its long value, so a Double 3.7 becomes "3". Any other object uses
     * toString. A null argument fails both instanceof checks and throws NullPointerException at
     * the toString call.
     */
    public static String objectToString(Object obj) {
        String result = "";
        if (obj instanceof String) {
            result = (String) obj;
        } else if (obj instanceof Number) {
            result = "" + ((Number) obj).longValue();
        } else {
            result = obj.toString();
        }
        return result;
    }

    public static enum PelvadorStreamIdType {
        /*** 数值型 */
        PelvadorStreamIdTypeNumber,
        /*** 字符串型 */
        PelvadorStreamIdTypeString;
    }

    /*** 标记 streamId 之前转换类型  */
    public static final PelvadorStreamIdType mStreamIdType = PelvadorStreamIdType.PelvadorStreamIdTypeNumber;

    /*** 将字符串或者 Number 转化为设置的类型 */
    public static Object toTypeObject(Object obj) {
        Object result = null;
        // mStreamIdType is a final constant set to the number type, so only the first case runs.
        // For example, "42" becomes Long 42, an Integer is returned as is, and any other object
        // becomes its string.
        switch (mStreamIdType) {
            case PelvadorStreamIdTypeNumber: {
                if (obj instanceof String) {
                    // A non-numeric string makes Long.valueOf throw NumberFormatException, and a
                    // null argument throws NullPointerException at toString.
                    result = Long.valueOf((String) obj);
                } else if (obj instanceof Number) {
                    result = obj;
                } else {
                    result = obj.toString();
                }
            }
            break;
            case PelvadorStreamIdTypeString: {
                // Delegates to objectToString, so numbers are flattened to whole-number strings.
                result = objectToString(obj);
            }
            break;
            default: {
                result = obj.toString();
            }
            break;
        }
        return result;
    }

    /**
     * Payload types of that section whose rtpmap name equals codec exactly are moved to the front
     * of the first audio or video m= line. Any failure returns the input unchanged.
     */
    static public String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // Assumes lines end with \r\n; String.split drops trailing empty strings, so a final CRLF
        // adds no empty element.
        final String[] lines = sdpDescription.split("\r\n");
        final int mLineIndex = findMediaDescriptionLine(isAudio, lines);
        if (mLineIndex == -1) {
            LogManager.w("No mediaDescription line, so can't prefer " + codec);
            return sdpDescription;
        }
        // A list with all the payload types with name |codec|, stored as strings.
        final List<String> codecPayloadTypes = new ArrayList<String>();
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        final String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // The codec is inserted into the regex as raw text and must match the rtpmap name exactly.
        // With codec "VP8", the line "a=rtpmap:96 VP8/90000" matches and group 1 captures "96".
        final Pattern regex = Pattern.compile(pattern);
        // Scans only the chosen section and stops at the next m= line, so payload types of other
        // media are never collected.
        for (int i = mLineIndex + 1; i < lines.length && !lines[i].startsWith("m="); ++i) {
            final Matcher codecMatcher = regex.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecPayloadTypes.add(codecMatcher.group(1));
            }
        }
        // With no matching rtpmap there is nothing to reorder, so the SDP is returned unchanged.
        if (codecPayloadTypes.isEmpty()) {
            LogManager.w("No payload types with name " + codec);
            return sdpDescription;
        }
        final String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
        // A null from movePayloadTypesToFront signals an m= line without payload types; the
        // original text is kept.
        if (newMLine == null) {
            return sdpDescription;
        }
        LogManager.d("Change media description from: " + lines[mLineIndex] + " to " + newMLine);
        lines[mLineIndex] = newMLine;
        // Rejoins with a trailing CRLF, so the result ends with \r\n even if the input did not.
        return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
    }

    /**
     * Returns the index of the first line beginning with "m=audio " or "m=video ", including the
     * space, or -1 when no line matches.
     */
    static private int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
        String mediaDescription = isAudio ? "m=audio " : "m=video ";
        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescription)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, [a, b] with delimiter "," gives "a,b", or "a,b," when delimiterAtEnd is set. An
     * empty iterable gives "" even when delimiterAtEnd is true.
     */
    static private String joinString(
            Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
        Iterator<? extends CharSequence> iter = s.iterator();
        if (!iter.hasNext()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            buffer.append(delimiter).append(iter.next());
        }
        if (delimiterAtEnd) {
            buffer.append(delimiter);
        }
        return buffer.toString();
    }

    /**
     * Splits on single spaces: the first three tokens are media, port and protocol, and the rest
     * are payload types. For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with preferred [98]
     * becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97".
     */
    static private String movePayloadTypesToFront(List<String> preferredPayloadTypes, String mLine) {
        // The format of the media description line should be: m=<media> <port> <proto> <fmt>
        final List<String> origLineParts = Arrays.asList(mLine.split(" "));
        // Three or fewer tokens means there are no payload types, so null tells the caller to
        // leave the SDP alone.
        if (origLineParts.size() <= 3) {
            LogManager.e("Wrong SDP media description format: " + mLine);
            return null;
        }
        final List<String> header = origLineParts.subList(0, 3);
        final List<String> unpreferredPayloadTypes =
                new ArrayList<String>(origLineParts.subList(3, origLineParts.size()));
        // removeAll deletes every occurrence of a preferred type from the tail, so those types are
        // not repeated after the front.
        unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
        // Reconstruct the line with |preferredPayloadTypes| moved to the beginning of the
        // payload types.
        final List<String> newLineParts = new ArrayList<String>();
        newLineParts.addAll(header);
        newLineParts.addAll(preferredPayloadTypes);
        newLineParts.addAll(unpreferredPayloadTypes);
        return joinString(newLineParts, " ", false /* delimiterAtEnd */);
    }
}
