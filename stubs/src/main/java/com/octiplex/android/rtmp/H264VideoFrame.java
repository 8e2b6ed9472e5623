// Stand-in for the Octiplex Android-RTMP-Muxer's H264VideoFrame (not on any registry): one encoded H.264 frame.
package com.octiplex.android.rtmp;

public interface H264VideoFrame {
    /** the codec config (SPS and PPS) instead of a picture */
    boolean isHeader();

    long getTimestamp();

    /** Annex-B bytes as MediaCodec gives them (start codes before each NAL unit) */
    byte[] getData();

    boolean isKeyframe();
}
