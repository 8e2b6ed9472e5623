package app.util;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson 사용 시 공통으로 쓰는 보조 유틸/어댑터 모음입니다.
 * <p>
 * 특히 바이트 배열은 JSON에서 직접 표현하기 어렵기 때문에 Base64 문자열 기반의 어댑터를 제공합니다.
 * 또한 값이 JSON null일 수 있는 필드를 위한 getter도 포함합니다.
 * </p>
 */
public class JsonUtils {
	
	/**
	 * 바이트 배열(byte[])을 JSON에서 Base64 문자열로 변환/복원하는 Gson 어댑터입니다.
	 * <p>
	 * JSON에는 바이너리 타입이 없으므로 byte[]를 그대로 넣을 수 없습니다.
	 * 그래서 직렬화 시에는 Base64로 인코딩하고, 역직렬화 시에는 Base64를 디코딩합니다.
	 * </p>
	 * <p>
	 * 이 어댑터는 {@link JsonSerializer} + {@link JsonDeserializer}를 동시에 구현하여
	 * Gson 등록 한 번으로 양방향 변환을 처리합니다.
	 * </p>
	 */
	@SuppressWarnings("rawtypes")
	public static class ByteArrayJsonAdapter implements JsonSerializer, JsonDeserializer {
		/**
		 * Object 타입으로 들어오는 직렬화 콜백을 byte[]로 캐스팅하여 실제 처리 메서드로 위임합니다.
		 *
		 * @param src
		 *     직렬화 대상 객체(실제로는 byte[]).
		 * @param typeOfSrc
		 *     직렬화 대상 타입.
		 * @param context
		 *     Gson이 제공하는 직렬화 컨텍스트.
		 * @return
		 *     Base64 문자열을 담은 {@link JsonElement}.
		 */
		@Override
		public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// Gson calls this raw Object overload. The cast forwards to the byte[] version and
			// throws ClassCastException if the adapter is registered for another type.
			return serialize((byte[]) src, typeOfSrc, context);
		}

		/**
		 * JSON 문자열(Base64)을 바이트 배열로 디코딩합니다.
		 *
		 * @param json
		 *     Base64 문자열이 들어있는 {@link JsonElement}.
		 * @param typeOfT
		 *     역직렬화 대상 타입(byte[]).
		 * @param context
		 *     Gson이 제공하는 역직렬화 컨텍스트.
		 * @return
		 *     디코딩된 바이트 배열.
		 */
		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// NO_WRAP matches serialize, so stored strings have no line breaks. Invalid Base64
			// makes decode throw IllegalArgumentException.
			String base64 = json.getAsString();
			return Base64.decode(base64, Base64.NO_WRAP);
		}

		/**
		 * 바이트 배열을 Base64로 인코딩하여 JSON 문자열로 변환합니다.
		 *
		 * @param src
		 *     직렬화할 바이트 배열.
		 * @param typeOfSrc
		 *     직렬화 대상 타입(byte[]).
		 * @param context
		 *     Gson이 제공하는 직렬화 컨텍스트.
		 * @return
		 *     Base64 문자열을 담은 {@link JsonElement}.
		 */
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
		}
	}

	/**
	 * JSON 객체에서 지정한 키의 값을 Long으로 추출합니다.
	 * <p>
	 * 값이 JSON null이면 기본값 {@code 0}을 반환합니다.
	 * </p>
	 *
	 * @param object
	 *     조회할 JSON 객체.
	 * @param key
	 *     조회할 키 이름.
	 * @return
	 *     해당 키의 Long 값, JSON null이면 {@code 0}.
	 */
	public static long getAsLong(JsonObject object, String key) {
		// Only a key that is present with a JSON null value yields 0. A missing key makes get
		// return null, and this line throws NullPointerException.
		return object.get(key).isJsonNull() ? 0 : object.get(key).getAsLong();
	}
	
	/**
	 * JSON 객체에서 지정한 키의 값을 String으로 추출합니다.
	 * <p>
	 * 값이 JSON null이면 {@code defaultValue}를 반환합니다.
	 * 비문자열 타입이라도 Gson의 {@code getAsString()} 규칙에 따라 문자열로 변환됩니다.
	 * </p>
	 *
	 * @param object
	 *     조회할 JSON 객체.
	 * @param key
	 *     조회할 키 이름.
	 * @param defaultValue
	 *     값이 JSON null일 때 사용할 기본 문자열.
	 * @return
	 *     해당 키의 문자열 값, JSON null이면 {@code defaultValue}.
	 */
	public static String getAsString(JsonObject object, String key, String defaultValue) {
		// As in getAsLong, defaultValue covers only an explicit JSON null, not a missing key.
		return object.get(key).isJsonNull() ? defaultValue : object.get(key).getAsString();
	}
}
