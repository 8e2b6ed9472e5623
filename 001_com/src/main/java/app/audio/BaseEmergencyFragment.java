package app.audio;

public abstract class BaseEmergencyFragment {
    // 비명 감지 SVM 점수의 남/여 기준값 (0 을 넘으면 비명)
    public static String[] maleThresholds = {"0"};
    public static String[] femaleThresholds = {"0"};
}
