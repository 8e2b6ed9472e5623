// Stand-in for the Octiplex Android-RTMP-Muxer's RtmpMuxer (BSD source on GitHub, on no registry).
// No media server can be reached here: start() connects to nothing, createStream() opens a local FLV file
// (java.io.tmpdir/rtmp/<host>_<port>_<app>_<playPath>.flv) and every frame posted is written into it as the
// FLV tag an RTMP server would get (AVC sequence header and length-prefixed NAL units, AAC header and raw frames).
// The same FLV is pushed to host:port where a media server stand-in listens (the server stand-in's, which keeps it):
// a line "app/playPath", then the stream; with nothing listening there, the file alone is written.
package com.octiplex.android.rtmp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RtmpMuxer {
    private static final int AUDIO = 8, VIDEO = 9;

    private final String host;
    private final int port;
    private RtmpConnectionListener listener;
    private String app;
    private DataOutputStream sink;
    private Socket push; // to the media server, if one listens at host:port
    private AACAudioHeader audioHeader;
    private boolean audioHeaderSent;

    public RtmpMuxer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized void start(RtmpConnectionListener listener, String app, String serverUrl, String pageUrl) {
        this.listener = listener;
        this.app = app;
        listener.onConnected();
    }

    /** Opens the sink of a new stream; the listener hears onReadyToPublish, or onConnectionError if it can't. */
    public synchronized void createStream(String playPath) {
        if (listener == null) {
            throw new IllegalStateException("muxer not started");
        }
        deleteStream();
        String name = (host + "_" + port + "_" + app + "_" + playPath).replaceAll("[^\\w.-]", "_");
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "rtmp"), name + ".flv");
        try {
            file.getParentFile().mkdirs();
            sink = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            audioHeaderSent = false;
            push = new Socket();
            try {
                push.connect(new InetSocketAddress(host, port), 2000);
                push.getOutputStream().write((app + "/" + playPath + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                push.close();
                push = null;
            }
            write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}); // header, audio+video; tag size 0
        } catch (IOException e) {
            sink = null;
            listener.onConnectionError(e);
            return;
        }
        listener.onReadyToPublish();
    }

    public synchronized void deleteStream() {
        if (sink != null) {
            try {
                sink.close();
                if (push != null) {
                    push.close();
                }
            } catch (IOException ignored) {
            }
            sink = null;
            push = null;
        }
    }

    public synchronized void stop() {
        deleteStream();
        listener = null;
    }

    public synchronized void setAudioHeader(AACAudioHeader header) {
        audioHeader = header;
        audioHeaderSent = false;
    }

    public synchronized void postAudio(AACAudioFrame frame) throws IOException {
        if (audioHeader == null) {
            throw new IOException("audio header not set");
        }
        // AAC, sound rate index, 16 bit, mono or stereo
        byte flags = (byte) (0xA2 | (audioHeader.getSampleSizeIndex() & 3) << 2 | (audioHeader.getNumberOfChannels() > 1 ? 1 : 0));
        if (!audioHeaderSent) {
            writeTag(AUDIO, frame.getTimestamp(), new byte[] {flags, 0}, audioHeader.getData());
            audioHeaderSent = true;
        }
        writeTag(AUDIO, frame.getTimestamp(), new byte[] {flags, 1}, frame.getData());
    }

    public synchronized void postVideo(H264VideoFrame frame) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        List<byte[]> nals = nalUnits(frame.getData());
        if (frame.isHeader()) {
            byte[] sps = null, pps = null;
            for (byte[] nal : nals) {
                int type = nal.length > 0 ? nal[0] & 0x1f : 0;
                if (type == 7) {
                    sps = nal;
                } else if (type == 8) {
                    pps = nal;
                }
            }
            if (sps == null || pps == null || sps.length < 4) {
                throw new IOException("video header without SPS and PPS");
            }
            // AVCDecoderConfigurationRecord: version, profile, compatibility, level, 4-byte lengths, 1 SPS, 1 PPS
            out.write(new byte[] {1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1});
            out.writeShort(sps.length);
            out.write(sps);
            out.write(1);
            out.writeShort(pps.length);
            out.write(pps);
        } else {
            for (byte[] nal : nals) {
                out.writeInt(nal.length);
                out.write(nal);
            }
        }
        boolean key = frame.isHeader() || frame.isKeyframe();
        // frame type (1 key, 2 inter) | codec 7 (AVC); packet type (0 header, 1 NAL units); composition time 0
        writeTag(VIDEO, frame.getTimestamp(), new byte[] {(byte) (key ? 0x17 : 0x27), (byte) (frame.isHeader() ? 0 : 1), 0, 0, 0}, body.toByteArray());
    }

    /** the NAL units of Annex-B data (start codes 00 00 01 or 00 00 00 01); data without a start code is one unit */
    private static List<byte[]> nalUnits(byte[] data) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && data[end - 1] == 0) {
                        end--;
                    }
                    nals.add(Arrays.copyOfRange(data, start, end));
                }
                start = i + 3;
                i += 2;
            }
        }
        nals.add(Arrays.copyOfRange(data, Math.max(start, 0), data.length));
        return nals;
    }

    private void writeTag(int type, long timestamp, byte[] head, byte[] data) throws IOException {
        if (sink == null) {
            throw new IOException("no stream to publish to");
        }
        int size = head.length + data.length;
        ByteArrayOutputStream tag = new ByteArrayOutputStream(15 + size);
        DataOutputStream out = new DataOutputStream(tag);
        out.writeInt(type << 24 | size);
        out.writeInt((int) ((timestamp & 0xFFFFFF) << 8 | (timestamp >>> 24 & 0xFF))); // 24 bits + extension
        out.write(new byte[3]); // stream id
        out.write(head);
        out.write(data);
        out.writeInt(11 + size);
        write(tag.toByteArray());
    }

    private void write(byte[] bytes) throws IOException {
        sink.write(bytes);
        if (push != null) {
            push.getOutputStream().write(bytes);
        }
    }
}
