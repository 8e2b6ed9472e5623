package app.util;

import android.os.AsyncTask;

/**
 * AsyncTask 를 병렬 스레드 풀에서 실행
 */
public class BackgroundExecutor {

    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null); // raw call: no Object[] for a typed params array
    }
}
