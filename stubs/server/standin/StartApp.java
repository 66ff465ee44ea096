// Starts the app in its host, Robolectric, as a device would, against the server stand-in (AppServer) already running:
// the device's proxy points at it, the phone is saved as the sign-up screen would, then the launcher OldOrder, or
// -Dactivity=NAME with -Dextras="key=value;key=value" as another screen's intent would hand them, is shown and printed.
// Not a test: the normal test run leaves it out; the README gives the command.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("port", "8080"));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userinfo", 0).edit()
                .putString("user_phone", System.getProperty("phone", "+79001112233")).commit();

        Class<? extends Activity> screen = Class.forName("ru.rentavan.appforclienttab."
                + System.getProperty("activity", "OldOrder")).asSubclass(Activity.class);
        Intent intent = new Intent(app, screen);
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (extra.contains("=")) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
