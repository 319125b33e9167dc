/*
 * The host's part of the start, and no more: Robolectric builds MainActivity, runs it through
 * create, start and resume, and this prints what the screen then holds. The signing-certificate
 * check refuses here (toast, finish), and stays in force.
 */
package cn.wellaro.zhaozhaopai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finished: " + activity.isFinishing());
        System.out.println("web view: " + (activity.webView == null ? "none" : activity.webView.getUrl()));
    }
}
