/*
 * Holds every parameter of a live stream start request as plain fields. Where to send the stream
 * is given by provider, the server and stream URIs and the stream ids; how to capture it is given
 * by size, the video and audio switches, camera facing, rates and audio format. With no declared
 * constructor, instances come from the implicit no-argument DeviceMessage constructor, so cmd is 0
 * and messageId is null until set. toString lists all of this class's fields but none inherited
 * from DeviceMessage.
 */
package com.lanravex.android.emergency.mqtt.message;

public class BeginLiveStreamingMessage extends DeviceMessage {

  /**
   * Values for cameraFacing; the field defaults to 0, so a message whose facing was never set
   * reads as CAMERA_FACING_BACK.
   */
  public static final int CAMERA_FACING_BACK = 0;
  public static final int CAMERA_FACING_FRONT = 1;

  /**
   * Values for audioEncoding; neither constant is 0, so an audioEncoding left at its default of 0
   * matches neither of them.
   */
  public static final int AUDIO_ENCODING_PCM_8BIT = 1;
  public static final int AUDIO_ENCODING_PCM_16BIT = 2;

  /**
   * Destination and identity strings; all default to null, which toString prints as the text null,
   * for example uid='null'.
   */
  private String uid;
  private String provider;
  private String serverUri;
  private String command;
  private String streamUri;
  private String streamId;
  private String cpsStreamId;
  private String cpsTokenId;
  private String cpsReceiverId;

  /**
   * Capture settings; the ints default to 0 and the booleans to false, so video and audio are both
   * false and width and height both 0 until setters run.
   */
  private int width;
  private int height;
  private boolean video;
  private boolean audio;
  private boolean startAudioPaused;
  private int cameraFacing;

  private int videoFrameRate;
  private int videoBitRate;

  private int audioSampleRateHz;
  private int audioChannel;
  private int audioEncoding;
  private int audioBitRate;

  /**
   * Together with cameraFacing, this is one of the two capture values that
   * ChangeCameraParametersMessage also carries, next to its uid.
   */
  private boolean cameraPreview;

  public int getAudioBitRate()
  {
    return audioBitRate;
  }

  public int getAudioChannel()
  {
    return audioChannel;
  }

  public int getAudioEncoding()
  {
    return audioEncoding;
  }

  public int getAudioSampleRateHz()
  {
    return audioSampleRateHz;
  }

  public int getCameraFacing()
  {
    return cameraFacing;
  }

  public String getCommand()
  {
    return command;
  }

  public String getCpsReceiverId()
  {
    return cpsReceiverId;
  }

  public String getCpsStreamId()
  {
    return cpsStreamId;
  }

  public String getCpsTokenId()
  {
    return cpsTokenId;
  }

  public int getHeight()
  {
    return height;
  }

  public String getProvider()
  {
    return provider;
  }

  public String getServerUri()
  {
    return serverUri;
  }

  public String getStreamId()
  {
    return streamId;
  }

  public String getStreamUri()
  {
    return streamUri;
  }

  public String getUid()
  {
    return uid;
  }

  public int getVideoBitRate()
  {
    return videoBitRate;
  }

  public int getVideoFrameRate()
  {
    return videoFrameRate;
  }

  public int getWidth()
  {
    return width;
  }

  public boolean isAudio()
  {
    return audio;
  }

  public boolean isCameraPreview()
  {
    return cameraPreview;
  }

  public boolean isStartAudioPaused()
  {
    return startAudioPaused;
  }

  public boolean isVideo()
  {
    return video;
  }

  public void setAudio(boolean audio)
  {
    this.audio = audio;
  }

  public void setAudioBitRate(int audioBitRate)
  {
    this.audioBitRate = audioBitRate;
  }

  public void setAudioChannel(int audioChannel)
  {
    this.audioChannel = audioChannel;
  }

  public void setAudioEncoding(int audioEncoding)
  {
    this.audioEncoding = audioEncoding;
  }

  public void setAudioSampleRateHz(int audioSampleRateHz)
  {
    this.audioSampleRateHz = audioSampleRateHz;
  }

  public void setCameraFacing(int cameraFacing)
  {
    this.cameraFacing = cameraFacing;
  }

  public void setCameraPreview(boolean cameraPreview)
  {
    this.cameraPreview = cameraPreview;
  }

  public void setCommand(String command)
  {
    this.command = command;
  }

  public void setCpsReceiverId(String cpsReceiverId)
  {
    this.cpsReceiverId = cpsReceiverId;
  }

  public void setCpsStreamId(String cpsStreamId)
  {
    this.cpsStreamId = cpsStreamId;
  }

  public void setCpsTokenId(String cpsTokenId)
  {
    this.cpsTokenId = cpsTokenId;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public void setProvider(String provider)
  {
    this.provider = provider;
  }

  public void setServerUri(String serverUri)
  {
    this.serverUri = serverUri;
  }

  public void setStartAudioPaused(boolean startAudioPaused)
  {
    this.startAudioPaused = startAudioPaused;
  }

  public void setStreamId(String streamId)
  {
    this.streamId = streamId;
  }

  public void setStreamUri(String streamUri)
  {
    this.streamUri = streamUri;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }

  public void setVideo(boolean video)
  {
    this.video = video;
  }

  public void setVideoBitRate(int videoBitRate)
  {
    this.videoBitRate = videoBitRate;
  }

  public void setVideoFrameRate(int videoFrameRate)
  {
    this.videoFrameRate = videoFrameRate;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  /**
   * Builds a one-line debug string in field declaration order, quoting strings in single quotes
   * but not numbers or booleans, for example BeginLiveStreamingMessage{uid='a', ..., width=640,
   * ...}. It overrides DeviceMessage.toString, so the inherited cmd, deviceId, messageId and
   * messageTimestamp do not appear.
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("BeginLiveStreamingMessage{");

    sb.append("uid='").append(uid).append('\'');
    sb.append(", provider='").append(provider).append('\'');
    sb.append(", serverUri='").append(serverUri).append('\'');
    sb.append(", command='").append(command).append('\'');
    sb.append(", streamUri='").append(streamUri).append('\'');
    sb.append(", streamId='").append(streamId).append('\'');
    sb.append(", cpsStreamId='").append(cpsStreamId).append('\'');
    sb.append(", cpsTokenId='").append(cpsTokenId).append('\'');
    sb.append(", cpsReceiverId='").append(cpsReceiverId).append('\'');
    sb.append(", width=").append(width);
    sb.append(", height=").append(height);
    sb.append(", video=").append(video);
    sb.append(", audio=").append(audio);
    sb.append(", startAudioPaused=").append(startAudioPaused);
    sb.append(", cameraFacing=").append(cameraFacing);
    sb.append(", videoFrameRate=").append(videoFrameRate);
    sb.append(", videoBitRate=").append(videoBitRate);
    sb.append(", audioSampleRateHz=").append(audioSampleRateHz);
    sb.append(", audioChannel=").append(audioChannel);
    sb.append(", audioEncoding=").append(audioEncoding);
    sb.append(", audioBitRate=").append(audioBitRate);
    sb.append(", cameraPreview=").append(cameraPreview);
    sb.append('}');

    return sb.toString();
  }

}
