// Stand-in for the Octiplex Android-RTMP-Muxer's AACAudioHeader (not on any registry): the AAC AudioSpecificConfig.
package com.octiplex.android.rtmp;

public interface AACAudioHeader {
    byte[] getData();

    int getNumberOfChannels();

    /** FLV sound rate index: 0 = 5.5 kHz, 1 = 11 kHz, 2 = 22 kHz, 3 = 44 kHz */
    int getSampleSizeIndex();
}
