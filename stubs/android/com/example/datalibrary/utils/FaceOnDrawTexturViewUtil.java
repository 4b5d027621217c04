// Stand-in for the Baidu face demo module's (com.example.datalibrary) face box colour helper.
package com.example.datalibrary.utils;

import android.graphics.Color;

import com.example.datalibrary.model.LivenessModel;

public class FaceOnDrawTexturViewUtil {

    /**
     * The box colour: colors[0] when the model holds a face, colors[1] otherwise (null colors:
     * green and red).
     */
    public static int drawFaceColor(int[] colors, LivenessModel model) {
        if (colors == null) {
            colors = new int[]{Color.GREEN, Color.RED};
        }
        boolean face = model != null && model.getTrackFaceInfo() != null
                && model.getTrackFaceInfo().length > 0;
        return face ? colors[0] : colors[1];
    }
}
