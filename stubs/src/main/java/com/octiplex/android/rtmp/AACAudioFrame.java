// Stand-in for the Octiplex Android-RTMP-Muxer's AACAudioFrame (not on any registry): one raw AAC frame.
package com.octiplex.android.rtmp;

public interface AACAudioFrame {
    long getTimestamp();

    byte[] getData();
}
