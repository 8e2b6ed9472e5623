package app.camera;

/**
 * 카메라 미리보기와 녹화(인코더) 설정.
 */
public class CameraOptions {
    public int previewWidth, previewHeight, cameraFacing, previewFrameRate;
    public boolean autoFocus;
    public int width, height;
}
