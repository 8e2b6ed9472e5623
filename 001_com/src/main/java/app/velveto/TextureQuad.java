package app.velveto;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import velveto.MediaRecorderWrapper;

/**
 * 텍스처 하나를 viewport 전체에 그리는 GLES 2.0 프로그램. (PlayerSurfaceView, PreviewRenderer)
 * 화면에 그린 뒤 같은 프레임을 녹화기의 입력 surface 에도 그린다.
 */
class TextureQuad {
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec4 aTexCoord;\n"
			+ "uniform mat4 uTexMatrix;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
			+ "}\n";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform %s sTexture;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
			+ "}\n";
	private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

	final int target;
	final int texture;
	private final int program;

	/**
	 * @param target GL_TEXTURE_2D 또는 GL_TEXTURE_EXTERNAL_OES (카메라 SurfaceTexture)
	 */
	TextureQuad(int target) {
		this.target = target;
		String fragment = target == GLES20.GL_TEXTURE_2D
				? String.format(FRAGMENT_SHADER, "sampler2D")
				: "#extension GL_OES_EGL_image_external : require\n" + String.format(FRAGMENT_SHADER, "samplerExternalOES");
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
		GLES20.glLinkProgram(program);

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		texture = textures[0];
		GLES20.glBindTexture(target, texture);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	void draw(float[] texMatrix) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(target, texture);
		attribute("aPosition", POSITIONS);
		attribute("aTexCoord", TEX_COORDS);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * 녹화기의 입력 surface 에 같은 프레임을 그린다. 처음 호출될 때 녹화기를 준비하고 시작한다. (GL 스레드)
	 *
	 * @return 녹화기를 시작할 수 없으면 false
	 */
	boolean drawTo(MediaRecorderWrapper recorder, int width, int height, float[] texMatrix) {
		if (!recorder.isPrepared() && !(recorder.prepare() && recorder.start())) {
			return false;
		}
		recorder.makeCurrent();
		GLES20.glViewport(0, 0, width, height);
		draw(texMatrix);
		recorder.swapBuffers();
		return true;
	}

	private void attribute(String name, FloatBuffer values) {
		int location = GLES20.glGetAttribLocation(program, name);
		GLES20.glEnableVertexAttribArray(location);
		GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			throw new RuntimeException("shader compile failed >> " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static FloatBuffer floats(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
