package app.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class CameraUtils {

    private static final Logger logger = Logger.getLogger(CameraUtils.class);

    /**
     * 지정한 방향의 카메라를 열고 미리보기 크기/프레임/포맷/초점을 설정
     *
     * @return 열지 못하면 null
     */
    public static Camera prepareCamera(int width, int height, int facing, int frameRate, boolean autoFocus, int imageFormat) {
        int cameraId = findCameraId(facing);
        if (cameraId < 0) {
            logger.error("camera not found. facing=" + facing);
            return null;
        }

        Camera camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();

        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                best = size;
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }

        int[] range = null;
        for (int[] r : params.getSupportedPreviewFpsRange()) {
            if (r[0] <= frameRate * 1000 && frameRate * 1000 <= r[1] && (range == null || r[1] - r[0] < range[1] - range[0])) {
                range = r;
            }
        }
        if (range != null) {
            params.setPreviewFpsRange(range[0], range[1]);
        }

        params.setPreviewFormat(imageFormat);

        List<String> focusModes = params.getSupportedFocusModes();
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(params);
        return camera;
    }

    /** 화면 회전에 맞춘 카메라 표시 각도 */
    public static int getCameraDisplayOrientation(Context context, int facing) {
        int cameraId = findCameraId(facing);
        if (cameraId < 0) return 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }
}
