/*
 * Runs the app inside Robolectric as if it had been launched, then dumps what ends up on screen.
 * start opens the launcher activity and, for eight seconds of wall-clock time, repeatedly drains
 * the main looper. On each pass it hands every recorded service start to run and every recorded
 * activity start to open. open makes the newest activity the front one, run keeps one instance per
 * service class in services, and startId numbers the starts. At the end the front activity's
 * visible texts are printed depth-first and its decor view is drawn into a PNG.
 */
package cn.com.obrevan;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric (not part of the test run):
 * mvn -B test -Pstart -Dapi.host=http://127.0.0.1:8800/
 * Starts the launcher, then the activities and services the app asks for, lets replies arrive,
 * prints the texts of the screen in front and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private Activity front;

    @Test
    public void start() throws Exception {
        // Reported as mounted, so code that checks external storage does not take its no-storage
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A wall-clock deadline rather than looper time, because replies produced on other threads
        // need real time to be posted.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Within each pass, services are started before activities are opened.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                run(next);
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                open(next);
            }
            // Gives other threads time to post their results before the next idle.
            Thread.sleep(50);
        }
        // front is the activity opened last, whether or not an earlier one has finished.
        View root = front.getWindow().getDecorView();
        System.out.println("== " + front.getClass().getSimpleName());
        print(root);
        // The bitmap takes the decor view's current laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private void open(Intent intent) throws Exception {
        // The intent must name an explicit component that is an Activity subclass; asSubclass
        // throws ClassCastException otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible.
        front = Robolectric.buildActivity(type, intent).setup().get();
    }

    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        // The first start of a class creates it, so onCreate runs once. Later starts reuse that
        // instance, as repeated startService calls reach one running service on Android.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
        }
        // startId increases across all services, so the first start gets 1.
        service.onStartCommand(intent, 0, ++startId);
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
        if (view instanceof ListView) {
            // the rows below the visible ones
            ListView list = (ListView) view;
            // Rows after the last visible position were never attached, so they are built from the
            // adapter without a convertView. For example, with the last visible position at 4 and
            // 10 items, rows 5 to 9 are printed.
            for (int i = list.getLastVisiblePosition() + 1; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        }
    }
}
