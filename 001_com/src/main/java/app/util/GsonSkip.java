package app.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gson 직렬화/역직렬화 시 제외할 필드를 표시하는 애노테이션입니다.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GsonSkip {

}
