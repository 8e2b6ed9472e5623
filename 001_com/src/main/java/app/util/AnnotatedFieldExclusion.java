package app.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * {@code @GsonSkip} 애노테이션이 붙은 필드를 제외하도록 Gson의 {@link ExclusionStrategy}.
 */
public class AnnotatedFieldExclusion implements ExclusionStrategy {

	@Override
    public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
	
	@Override
	public boolean shouldSkipField(FieldAttributes field) {
		// Only fields carrying @GsonSkip are excluded; the annotation's runtime retention is what
		// lets this lookup see it.
		if (field.getAnnotation(GsonSkip.class) != null) {
			return true;
		}
		return false;
	}
}
