package app.core.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * White for a dark background colour, black for a light one, by perceived brightness.
     */
    public static int contrastColor(String color) {
        int c = Color.parseColor(color);
        double brightness = (0.299d * Color.red(c) + 0.587d * Color.green(c) + 0.114d * Color.blue(c)) / 255d;
        return brightness < 0.5d ? Color.WHITE : Color.BLACK;
    }
}
