package app.media;

import java.nio.Buffer;

/**
 * 그래버가 디코딩한 한 프레임.
 * 영상이면 image[0] 에 RGBA 픽셀 (imageWidth x imageHeight), 음성이면 samples 에 PCM 16bit (ShortBuffer) 가 담긴다.
 */
public class Frame {
	public int imageWidth;
	public int imageHeight;
	public Buffer[] image;
	public Buffer[] samples;
}
