package co.evrato.fancompanion.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

public class ShaderUtils {

    /**
     * Paints the view's text with a left-to-right gradient over the width of its current text.
     */
    public static void applyGradientShader(TextView view, int startColor, int endColor) {
        float width = view.getPaint().measureText(view.getText().toString());
        Shader shader = new LinearGradient(0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP);
        view.getPaint().setShader(shader);
        view.invalidate();
    }
}
