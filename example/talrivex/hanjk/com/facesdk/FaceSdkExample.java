// An app's use of facesdk, with Robolectric as its Android host; the README says how to run it.
package talrivex.hanjk.com.facesdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.*;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import nu.pattern.OpenCV;

@RunWith(RobolectricTestRunner.class)
public class FaceSdkExample {
    @Test
    public void run() throws Exception {
        OpenCV.loadLocally();
        Application app = RuntimeEnvironment.getApplication();
        String model = System.getProperty("model"), landmarkModel = System.getProperty("landmarks");
        facesdk sdk = facesdk.createFaceSDKInst(app, model, landmarkModel);
        if (null == sdk) {
            System.out.println("The SDK could not start: check the model files.");
            return;
        }
        // Each line holds an image path, a label (-1 for none), then x and y for each of the five
        // landmarks, e.g. "a.jpg 3 40 45 80 45 60 65 45 85 75 85". A line with fewer than twelve
        // fields throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("faces")))) {
            String[] f = line.trim().split("\\s+");
            Mat img = Imgcodecs.imread(f[0]), frame = new Mat();
            if (img.empty()) {
                System.out.println(f[0] + ": can't be read, skipped");
                continue;
            }
            Point[] points = new Point[5];
            for (int i = 0; i < 5; i++) points[i] = new Point(Double.parseDouble(f[2 + 2 * i]), Double.parseDouble(f[3 + 2 * i]));
            MatOfPoint2f landmarks = new MatOfPoint2f(points);
            // No flip and scale 1 keep the frame the same size and orientation as the image, so
            // the landmarks from the file still fit it.
            facesdk.preProcessImg(img.getNativeObjAddr(), frame.getNativeObjAddr(), false, 1f);
            double[] blur = new double[1], yaw = new double[1], pitch = new double[1], roll = new double[1];
            facesdk.getBlurValue(frame.getNativeObjAddr(), blur);
            facesdk.headPoseEst(frame.getNativeObjAddr(), yaw, pitch, roll,
                    new MatOfRect(Imgproc.boundingRect(landmarks)).getNativeObjAddr(), landmarks.getNativeObjAddr());
            byte[] feature = facesdk.getFaceFeature(frame.getNativeObjAddr(), landmarks.getNativeObjAddr(), false);
            if (null == feature) {
                System.out.println(f[0] + ": no face feature, skipped");
                continue;
            }
            int found = sdk.lookForUserInLocal(feature, -1);
            // A matched face reports its stored label. Only an unmatched face takes the label from
            // the file.
            int label = -1 != found ? found : Integer.parseInt(f[1]);
            // The label is set right after the lookup of the same feature, which is the order the
            // tests use to label a face.
            if (-1 != label) sdk.updateUserInLocal(feature, label);
            System.out.printf("%s: blur %.1f, yaw %.1f, pitch %.1f, roll %.1f, label found %d%n",
                    f[0], blur[0], yaw[0], pitch[0], roll[0], found);
        }
        System.out.println("users: " + sdk.getUserNum());
        // Once started, createFaceSDKInst returns the same instance. It has to be destroyed, which
        // saves the users, before the next call loads them again.
        sdk.destroy();
        sdk = facesdk.createFaceSDKInst(app, model, landmarkModel);
        System.out.println("users after a restart: " + sdk.getUserNum());
    }
}
