// Stand-in for the device's face detector: a Robolectric shadow of android.media.FaceDetector's two natives,
// whose native library is absent under Robolectric; the Java around them stays real. It computes from the
// pixels: the face is the box of pixels that differ from the picture's corner colour (its background), the
// eyes' midpoint lies at that box's centre across and 40% down, the eye distance is 0.4 of the box's width.
// No differing pixels, no face. Registered with shadows= in src/test/resources/robolectric.properties.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private Rect face;

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] != pixels[0]) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        face = right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
        return face == null ? 0 : 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face result, int i) {
        ReflectionHelpers.setField(result, "mConfidence", FaceDetector.Face.CONFIDENCE_THRESHOLD);
        ReflectionHelpers.setField(result, "mMidPointX", face.exactCenterX());
        ReflectionHelpers.setField(result, "mMidPointY", face.top + face.height() * 0.4f);
        ReflectionHelpers.setField(result, "mEyesDist", face.width() * 0.4f);
    }
}
