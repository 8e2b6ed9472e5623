package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintUtils {

    public enum FingerprintResultType {
        Success("지문 인식을 사용할 수 있습니다."),
        NoHardware("지문 인식 센서가 없는 기기입니다."),
        NoPermission("지문 인식 권한이 없습니다."),
        NotEnrolled("등록된 지문이 없습니다. 설정에서 지문을 등록해 주세요.");

        private final String message;

        FingerprintResultType(String message) {
            this.message = message;
        }
    }

    public static FingerprintResultType getFingerPrintResultType(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (!manager.isHardwareDetected()) {
            return FingerprintResultType.NoHardware;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return FingerprintResultType.NoPermission;
        }
        if (!manager.hasEnrolledFingerprints()) {
            return FingerprintResultType.NotEnrolled;
        }
        return FingerprintResultType.Success;
    }

    public static String getResultTypeString(Context context, FingerprintResultType type) {
        return type.message;
    }
}
