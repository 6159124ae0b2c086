package app.decoder;

import com.google.zxing.common.b_2;
import com.google.zxing.i_2;

/**
 * Stores bits and points as passed; the points array is shared, not copied.
 */
public class DetectionResult {

    private final b_2 mBits;
    private final i_2[] mPoints;

//    添加二位图，以及二维码坐标点位置（定位标志）
    public DetectionResult(b_2 bits, i_2[] points) {
        mBits = bits;
        mPoints = points;
    }

    public final b_2 getBits() {
        return mBits;
    }

    public final i_2[] getPoints() {
        return mPoints;
    }

}
