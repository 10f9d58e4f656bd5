// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// Frames carry no pixels: a buffer only knows its size.
package org.vhwebrtc;

public class VideoFrame {

    /**
     * A trivial frame buffer: its size, and nothing else.
     */
    public static class Buffer {
        private final int mWidth;
        private final int mHeight;

        public Buffer(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /**
         * Returns a buffer of the scaled size; the crop window is only checked, not applied.
         */
        public Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            if (cropX < 0 || cropY < 0 || cropWidth < 0 || cropHeight < 0 || scaleWidth < 0 || scaleHeight < 0) {
                throw new IllegalArgumentException("Negative crop or scale size");
            }
            return new Buffer(scaleWidth, scaleHeight);
        }

        public void release() {
        }
    }

    private final Buffer mBuffer;
    private final int mRotation;
    private final long mTimestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90");
        }
        mBuffer = buffer;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }

    public int getRotatedWidth() {
        return mRotation % 180 == 0 ? mBuffer.getWidth() : mBuffer.getHeight();
    }

    public int getRotatedHeight() {
        return mRotation % 180 == 0 ? mBuffer.getHeight() : mBuffer.getWidth();
    }

    public void release() {
        mBuffer.release();
    }
}
