// Stand-in for the SDK's native library, which can't be had here: a Robolectric shadow, registered in
// robolectric.properties, that does the work of facesdk's native methods with OpenCV.
package talrivex.hanjk.com.facesdk;

import org.opencv.core.*;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import nu.pattern.OpenCV;

@Implements(facesdk.class)
public class ShadowFacesdk {
    static { OpenCV.loadLocally(); }

    // A caller's Mat, borrowed by its address: the caller frees it, so this wrapper must not.
    private static class BorrowedMat extends Mat {
        BorrowedMat(long addr) { super(addr); }
        @Override protected void finalize() {}
    }

    private static float[] points(long addr) {
        Mat m = new BorrowedMat(addr);
        float[] p = new float[(int) m.total() * m.channels()];
        if (p.length > 0) m.get(0, 0, p);
        return p;
    }

    private static Mat grey(long imgAddr) {
        Mat img = new BorrowedMat(imgAddr), g = new Mat();
        if (1 == img.channels()) img.copyTo(g);
        else Imgproc.cvtColor(img, g, 4 == img.channels() ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
        return g;
    }

    @Implementation
    protected static boolean initSdk(String fMdl, String fLdMk) {
        return null != fMdl && null != fLdMk && new File(fMdl).canRead() && new File(fLdMk).canRead();
    }

    // The 32x32 grey patch with the eyes at (10, 12) and (22, 12), zero-mean and unit-length.
    @Implementation
    protected static byte[] getFaceFeature(long alignSrcMatAddr, long facePointsAddr, boolean isLeftCamera) {
        float[] p = points(facePointsAddr);
        if (new BorrowedMat(alignSrcMatAddr).empty() || p.length < 10) return null;
        double dx = p[2] - p[0], dy = p[3] - p[1];
        Mat warp = Imgproc.getRotationMatrix2D(new Point(p[0], p[1]), Math.toDegrees(Math.atan2(dy, dx)), 12 / Math.hypot(dx, dy));
        warp.put(0, 2, warp.get(0, 2)[0] + 10 - p[0]);
        warp.put(1, 2, warp.get(1, 2)[0] + 12 - p[1]);
        Mat patch = new Mat();
        Imgproc.warpAffine(grey(alignSrcMatAddr), patch, warp, new Size(32, 32));
        if (isLeftCamera) Core.flip(patch, patch, 1);
        patch.convertTo(patch, CvType.CV_32F);
        Core.subtract(patch, Core.mean(patch), patch);
        Core.normalize(patch, patch);
        float[] f = new float[32 * 32];
        patch.get(0, 0, f);
        ByteBuffer feature = ByteBuffer.allocate(4 * f.length);
        feature.asFloatBuffer().put(f);
        return feature.array();
    }

    @Implementation
    protected float calcDiffVal(byte[] uf, int ufLen, byte[] ff, int ffLen) {
        if (ufLen != ffLen) return Float.MAX_VALUE;
        FloatBuffer u = ByteBuffer.wrap(uf, 0, ufLen).asFloatBuffer(), f = ByteBuffer.wrap(ff, 0, ffLen).asFloatBuffer();
        double sum = 0;
        while (u.hasRemaining()) sum += Math.pow(u.get() - f.get(), 2);
        return (float) Math.sqrt(sum);
    }

    private static double asinDegrees(double v) { return Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, v)))); }

    @Implementation
    protected static boolean headPoseEst(long imgAddr, double[] yaw, double[] pitch, double[] roll,
                                         long faceAddr, long landmarkAddr) {
        float[] p = points(landmarkAddr);
        if (new BorrowedMat(faceAddr).empty() || p.length < 10) return false;
        double ex = p[2] - p[0], ey = p[3] - p[1], eyeDist = Math.hypot(ex, ey);
        // Nose tip and mouth middle from the eyes' midpoint: along the eye line, and down across it.
        double nx = p[4] - (p[0] + p[2]) / 2, ny = p[5] - (p[1] + p[3]) / 2;
        double mx = (p[6] + p[8] - p[0] - p[2]) / 2, my = (p[7] + p[9] - p[1] - p[3]) / 2;
        roll[0] = Math.toDegrees(Math.atan2(ey, ex));
        yaw[0] = asinDegrees(2 * (nx * ex + ny * ey) / (eyeDist * eyeDist));
        // 0 with the nose tip halfway between the eye line and the mouth line, positive when higher.
        pitch[0] = asinDegrees(1 - 2 * (ny * ex - nx * ey) / (my * ex - mx * ey));
        return true;
    }

    @Implementation
    protected static void getBlurValue(long imgAddr, double[] blurValue) {
        Mat laplacian = new Mat();
        MatOfDouble mean = new MatOfDouble(), deviation = new MatOfDouble();
        Imgproc.Laplacian(grey(imgAddr), laplacian, CvType.CV_64F);
        Core.meanStdDev(laplacian, mean, deviation);
        blurValue[0] = Math.pow(deviation.get(0, 0)[0], 2);
    }

    @Implementation
    protected static void mirrorConvert(long srcAddr, long dstAddr) {
        Core.flip(new BorrowedMat(srcAddr), new BorrowedMat(dstAddr), 1);
    }

    @Implementation
    protected static void preProcessImg(long srcAddr, long dstAddr, boolean isLeftCamera, float scale) {
        Mat dst = new BorrowedMat(dstAddr);
        Imgproc.resize(new BorrowedMat(srcAddr), dst, new Size(), scale, scale);
        if (isLeftCamera) Core.flip(dst, dst, 1);
    }
}
