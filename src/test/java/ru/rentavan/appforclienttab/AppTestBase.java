/*
 * Shared Robolectric setup for the app's screen tests. A local HTTP server is started once per
 * class and reached through the http.proxyHost and http.proxyPort system properties. Each test
 * also gets a saved phone, a last known network location and a fixed geocoder answer. The helpers
 * drive the map picker and pump the main looper while worker threads finish. Subclasses call
 * pickPlace after their screen has started the map for a result, then orderAcceptedAtPickedPlace
 * to read back what was posted.
 */
package ru.rentavan.appforclienttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

/** The host's part: the server stand-in behind the device's proxy, the saved phone, the device's location and geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.DeviceGeocoder.class)
public abstract class AppTestBase {
    /**
     * Saved as user_phone before each test and expected back in every stored order.
     */
    static final String PHONE = "+79001112233";
    static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The proxy port below comes from server.port() rather than a fixed number, so it follows
        // whatever port the server ends up on.
        server = new AppServer(Path.of("stubs/server"), 0);
        // HttpURLConnection honours these properties, so the app's plain http requests reach the
        // local server whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() {
        // Emptying the store per test lets orderAcceptedAtPickedPlace treat the first stored order
        // as this test's.
        server.orders.clear();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the phone is saved before any screen reads it.
        app.getSharedPreferences("userinfo", 0).edit().putString("user_phone", PHONE).commit();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.79);
        here.setLongitude(49.12);
        // The last known network fix gives the map screen a starting place without waiting for a
        // location update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Address address = new Address(new Locale("ru"));
        address.setLocality("Казань");
        address.setAddressLine(0, "ул. Баумана, 1");
        // Clearing before adding makes setUpDevice restore exactly one address, even after a test
        // emptied the answer list.
        DeviceGeocoder.answer.clear();
        DeviceGeocoder.answer.add(address);
    }

    /** Runs the main looper until done, while background work (AsyncTask, Volley, the Timer) goes on. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives the condition 25 seconds, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 25000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the paused main looper by 50 ms and runs tasks posted to it, such
            // as AsyncTask results. The sleep gives worker threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** In the FindMap (code "2") that caller started: the device's place, porch 2, a comment; handed back to caller. */
    static void pickPlace(Activity caller) throws InterruptedException {
        // This call consumes the start request, so each pickPlace needs a new
        // startActivityForResult from caller.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        FindMap map = Robolectric.buildActivity(FindMap.class, request).setup().get();
        // Waits until the geocoded address is shown, since the submits below send whatever the
        // screen holds.
        waitFor(() -> map.tvLocation.getText().length() > 0);
        // In code "2", submitMessage leads to the porch and comment form, so both fields must be
        // filled before submitMessage2.
        map.submitMessage(null);
        ((EditText) map.findViewById(R.id.editPorch)).setText("2");
        ((EditText) map.findViewById(R.id.editComment)).setText("домофон 15");
        map.submitMessage2(null);
        // Passes the map's result code and intent to caller's onActivityResult, the way the system
        // would after the map finished.
        shadowOf(caller).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    /** The order that the server stored, after checking caller closed on its acceptance and the place that pickPlace picked. */
    static Map<String, String> orderAcceptedAtPickedPlace(Activity caller) throws InterruptedException {
        // Waits for caller to finish, which follows the server's accepting reply.
        waitFor(caller::isFinishing);
        assertEquals("ВАШ ЗАКАЗ ПРИНЯТ !!!", ShadowToast.getTextOfLatestToast());
        Map<String, String> order = server.orders.values().iterator().next();
        // The expected address is the geocoder's locality and first line, joined after a leading
        // space.
        assertEquals(" Казань, ул. Баумана, 1", order.get("adr"));
        // The coordinates are the last known fix from setUpDevice, written as "lat,lng".
        assertEquals("55.79,49.12", order.get("coords"));
        assertEquals("2", order.get("porch"));
        assertEquals("домофон 15", order.get("comment"));
        assertEquals(PHONE, order.get("phone"));
        return order;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The device's geocoder: answers with what the test puts in answer. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so each test sets it through setUpDevice or clears it directly. An empty list
         * means no address was found.
         */
        static final List<Address> answer = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and always returns the shared list itself.
            return answer;
        }
    }
}
