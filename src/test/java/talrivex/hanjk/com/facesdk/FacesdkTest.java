/*
 * Exercises facesdk under Robolectric in four areas: creating the instance, looking up and
 * labelling stored faces by feature bytes, the cap on stored faces, and saving to and reloading
 * from files across destroy and the next start. It also runs the image helpers (feature
 * extraction, head pose, blur value, mirroring, resizing) on synthetic OpenCV images. Every test
 * that calls start() leaves the instance in sdk, so tearDown destroys it. OpenCV is loaded before
 * each test because the image tests build Mats directly.
 */
package talrivex.hanjk.com.facesdk;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.*;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

import nu.pattern.OpenCV;

@RunWith(RobolectricTestRunner.class)
public class FacesdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String files = app.getFilesDir().getPath();
    private facesdk sdk;

    @Before
    public void setUp() { OpenCV.loadLocally(); }

    @After
    public void tearDown() { if (null != sdk) sdk.destroy(); }

    /**
     * Creates an empty file and passes its path as both the model and the landmark file, so
     * creation only needs the paths to name an existing file; absent paths give null, as the first
     * test shows.
     */
    private facesdk start() throws Exception {
        File model = new File(files, "model");
        model.createNewFile();
        // Kept in sdk so tearDown can destroy whatever instance the test ends with.
        return sdk = facesdk.createFaceSDKInst(app, model.getPath(), model.getPath());
    }

    // Unit features with their one 1 at index: distance 0 to itself, 1.41 to another.
    private static byte[] feature(int index) {
        // ByteBuffer.putFloat takes a byte offset, so 4 * index writes float number index out of
        // 600; the test indices only go up to 512.
        return ByteBuffer.allocate(4 * 600).putFloat(4 * index, 1f).array();
    }

    private int lookFor(int index) { return sdk.lookForUserInLocal(feature(index), -1); }

    /**
     * The lookup stores the face first, so the update that follows has an entry to label.
     */
    private void addLabelled(int index, int label) {
        lookFor(index);
        sdk.updateUserInLocal(feature(index), label);
    }

    @Test
    public void createStartsOnceAndRetriesAfterAFailedStart() throws Exception {
        // A failed create with unreadable files must not stop the next create from succeeding.
        assertNull(facesdk.createFaceSDKInst(app, "/absent/model", "/absent/landmarks"));
        assertNotNull(start());
        // Once an instance exists, later calls return it and ignore their paths, even paths that
        // would fail.
        assertSame(sdk, facesdk.createFaceSDKInst(app, "/absent/model", "/absent/landmarks"));
        assertEquals(0, sdk.getUserNum());
    }

    @Test
    public void updateUserLabelsAFace() throws Exception {
        start();
        // Trace: face 0 is stored with label 5 and face 1 unlabelled. Both lookups of face 0
        // return 5, and the count stays 2, so a match is not stored again and a -1 lookup does not
        // clear its label.
        addLabelled(0, 5);
        lookFor(1);
        assertEquals(5, lookFor(0));
        assertEquals(5, lookFor(0));
        assertEquals(2, sdk.getUserNum());
    }

    @Test
    public void lookForUserStoresNewFacesUnlabelledAndMovesAMatchToTheEnd() throws Exception {
        start();
        // The label argument is not applied to new faces: all three are stored with no label and
        // return -1.
        for (int i = 0; i < 3; i++) assertEquals(-1, sdk.lookForUserInLocal(feature(i), 5));
        // Face 1 is matched while it is not the last entry, so it takes label 3, still returns its
        // old -1, and moves to the end.
        assertEquals(-1, sdk.lookForUserInLocal(feature(1), 3));
        // Now last, so a later label no longer replaces 3.
        assertEquals(3, sdk.lookForUserInLocal(feature(1), 8));
        assertEquals(3, lookFor(1));
        assertEquals(3, sdk.getUserNum());
    }

    @Test
    public void fullListDropsTheOldest() throws Exception {
        start();
        addLabelled(0, 9);
        // 512 new faces after face 0 make 513 stored faces in all, and the count stays at 512, so
        // face 0, the oldest, has been dropped. Looking it up again finds no match and gives -1.
        for (int i = 1; i <= 512; i++) lookFor(i);
        assertEquals(512, sdk.getUserNum());
        assertEquals(-1, lookFor(0));
    }

    @Test
    public void destroySavesTheUsersForTheNextStart() throws Exception {
        start();
        addLabelled(0, 4);
        lookFor(1);
        sdk.destroy();
        // The second start reads back both faces and face 0's label from the files written by
        // destroy.
        assertEquals(2, start().getUserNum());
        assertEquals(4, lookFor(0));
        sdk.destroy();
        assertTrue(new File(files, "localUsersInfoBk.db").exists());
    }

    @Test
    public void backupIsLoadedWhenTheMainFileIsAbsent() throws Exception {
        start();
        addLabelled(0, 4);
        sdk.destroy();
        // With false, fileIsExists moves the main file onto the backup path, so the next start
        // only has the backup file to load from.
        assertTrue(sdk.fileIsExists(files + "/localUsersInfo.db", false, files + "/localUsersInfoBk.db"));
        start();
        assertEquals(4, lookFor(0));
    }

    @Test
    public void fileIsExistsRenamesAndDeletes() throws Exception {
        File a = new File(files, "a"), b = new File(files, "b");
        // fileIsExists works on a plain instance that was never started.
        facesdk instance = new facesdk();
        assertFalse(instance.fileIsExists(a.getPath(), true, ""));
        a.createNewFile();
        // An existing file with false is renamed to the third argument, and the call returns true.
        assertTrue(instance.fileIsExists(a.getPath(), false, b.getPath()) && !a.exists() && b.exists());
        assertTrue(instance.fileIsExists(b.getPath(), true, "") && !b.exists());
    }

    // A blurred noise texture standing for a face, moved by (dx, dy) on a larger image and made brighter.
    private static Mat face(int seed, int dx, int dy, double brighter) {
        // The background is filled with brighter. CV_8U addition saturates, so texture values plus
        // brighter stop at 255.
        Mat texture = new Mat(120, 120, CvType.CV_8U), img = new Mat(160, 160, CvType.CV_8U, new Scalar(brighter));
        // Seeds OpenCV's global generator, so one seed always gives the same texture. For example,
        // face(1, 30, 20, 40) puts seed 1's texture at rows 20..139 and columns 30..149. dx and dy
        // can be at most 40 to stay inside 160.
        Core.setRNGSeed(seed);
        Core.randu(texture, 0, 256);
        Imgproc.GaussianBlur(texture, texture, new Size(5, 5), 0);
        Core.add(texture, new Scalar(brighter), img.submat(dy, dy + 120, dx, dx + 120));
        return img;
    }

    // Eyes, nose tip and mouth corners of a level frontal face, moved by (dx, dy).
    private static MatOfPoint2f landmarks(int dx, int dy) {
        return new MatOfPoint2f(new Point(40 + dx, 45 + dy), new Point(80 + dx, 45 + dy), new Point(60 + dx, 65 + dy),
                new Point(45 + dx, 85 + dy), new Point(75 + dx, 85 + dy));
    }

    private static byte[] featureOf(Mat img, MatOfPoint2f points) {
        return facesdk.getFaceFeature(img.getNativeObjAddr(), points.getNativeObjAddr(), false);
    }

    @Test
    public void featuresMatchTheSameFaceOnly() throws Exception {
        byte[] face = featureOf(face(1, 0, 0, 0), landmarks(0, 0));
        // The landmarks move by the face's own offset, so alignment follows the face. The moved,
        // brighter copy of seed 1 must match face, and seed 2 must not.
        byte[] moved = featureOf(face(1, 30, 20, 40), landmarks(30, 20)), other = featureOf(face(2, 0, 0, 0), landmarks(0, 0));
        assertTrue(start().calcDiffVal(face, face.length, moved, moved.length) < 0.40f);
        assertTrue(sdk.calcDiffVal(face, face.length, other, other.length) > 0.40f);
    }

    @Test
    public void headPoseIsLevelForAFrontalFaceAndTiltedEyesGiveTheRoll() {
        long img = face(1, 0, 0, 0).getNativeObjAddr(), box = new MatOfRect(new Rect(40, 45, 40, 40)).getNativeObjAddr();
        double[] yaw = new double[1], pitch = new double[1], roll = new double[1];
        assertTrue(facesdk.headPoseEst(img, yaw, pitch, roll, box, landmarks(0, 0).getNativeObjAddr()));
        assertArrayEquals(new double[] {0, 0, 0}, new double[] {yaw[0], pitch[0], roll[0]}, 1e-6);
        // The eyes lie on the line from (40, 45) to (80, 85), which rises 40 over 40, a 45-degree
        // slope.
        MatOfPoint2f tilted = new MatOfPoint2f(new Point(40, 45), new Point(80, 85), new Point(50, 75), new Point(30, 90), new Point(50, 110));
        facesdk.headPoseEst(img, yaw, pitch, roll, box, tilted.getNativeObjAddr());
        assertEquals(45, roll[0], 1e-3);
    }

    @Test
    public void blurValueIsHigherForASharperImage() {
        Mat sharp = face(1, 0, 0, 0), blurred = new Mat();
        // A 9x9 Gaussian removes the fine noise detail, so its blur value should be the lower one.
        Imgproc.GaussianBlur(sharp, blurred, new Size(9, 9), 0);
        double[] sharpValue = new double[1], blurredValue = new double[1];
        facesdk.getBlurValue(sharp.getNativeObjAddr(), sharpValue);
        facesdk.getBlurValue(blurred.getNativeObjAddr(), blurredValue);
        assertTrue(sharpValue[0] > blurredValue[0]);
    }

    @Test
    public void mirrorAndPreProcessFlipAndScale() {
        Mat src = new Mat(1, 2, CvType.CV_8U), mirrored = new Mat(), processed = new Mat();
        // A one-row image whose pixels are 10 and 200.
        src.put(0, 0, 10, 200);
        facesdk.mirrorConvert(src.getNativeObjAddr(), mirrored.getNativeObjAddr());
        assertEquals(200, mirrored.get(0, 0)[0], 0);
        // With scale 2 the 2x1 image becomes 4 wide by 2 tall. With the left-camera flag set, the
        // bright pixel ends up on the left, so column 0 is brighter than column 3.
        facesdk.preProcessImg(src.getNativeObjAddr(), processed.getNativeObjAddr(), true, 2f);
        assertEquals(new Size(4, 2), processed.size());
        assertTrue(processed.get(0, 0)[0] > processed.get(0, 3)[0]);
    }
}
