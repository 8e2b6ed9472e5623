package app.util;

import android.graphics.Color;

import java.util.Random;

public class RandomColors {

    public static ColorPicker getRandomColors() {
        return new ColorPicker();
    }

    /** 앞의 색과 겹치지 않게 색상환을 돌며 색을 고름 */
    public static class ColorPicker {
        private final Random random = new Random();
        private float hue = random.nextFloat() * 360f;

        public int getColor() {
            hue = (hue + 137.5f) % 360f;
            return Color.HSVToColor(new float[]{hue, 0.5f + random.nextFloat() * 0.3f, 0.85f});
        }
    }
}
