// Stand-in for the Octiplex Android-RTMP-Muxer's RtmpConnectionListener (not on any registry).
package com.octiplex.android.rtmp;

import java.io.IOException;

public interface RtmpConnectionListener {
    void onConnected();

    /** the stream made by createStream takes frames from now on */
    void onReadyToPublish();

    void onConnectionError(IOException e);
}
