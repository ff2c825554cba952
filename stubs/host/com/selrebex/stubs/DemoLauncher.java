// The demo app's start (see README): starts the stub backend and the NTP stand-in on this machine,
// then runs the app in Robolectric as Android would, from the manifest's launcher intent, and prints
// what the main screen shows. Run with: mvn -q test -Dtest=DemoLauncher -Dsurefire.failIfNoSpecifiedTests=false
package com.selrebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;

@RunWith(RobolectricTestRunner.class)
public class DemoLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend backend = new StubBackend(0, app.getPackageName());
        NtpStub ntp = null;
        try {
            ntp = new NtpStub(123, 0);
        } catch (BindException e) {
            System.out.println("Port 123 is taken: the SDK asks the NTP server already there.");
        }
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            System.out.println("  pressing OK");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AndroidHost.startServices(app);
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Main screen:");
        print(activity.getWindow().getDecorView());
        backend.stop();
        if (ntp != null) {
            ntp.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
