package com.lanravex.android.emergency.mqtt.message;

/**
 * Carries only camera facing and preview for a uid, the same two values BeginLiveStreamingMessage
 * holds among its capture settings. cameraFacing defaults to 0, which equals
 * BeginLiveStreamingMessage.CAMERA_FACING_BACK.
 */
public class ChangeCameraParametersMessage extends DeviceMessage {

  private String uid;
  private int cameraFacing;
  private boolean cameraPreview;

  public int getCameraFacing()
  {
    return cameraFacing;
  }

  public String getUid()
  {
    return uid;
  }

  public boolean isCameraPreview()
  {
    return cameraPreview;
  }

  public void setCameraFacing(int cameraFacing)
  {
    this.cameraFacing = cameraFacing;
  }

  public void setCameraPreview(boolean cameraPreview)
  {
    this.cameraPreview = cameraPreview;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }
}
