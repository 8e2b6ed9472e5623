package app.config;

import android.os.Environment;

import java.io.File;

public abstract class DefaultPaths {
    // 녹화/다운로드한 긴급 영상의 기본 저장 경로
    public static final File DEFAULT_RECORD_FILE_PATH = new File(Environment.getExternalStorageDirectory(), "sosea_media");
}
