/*
 * Tests the order list and the live tracking screen against orders written directly into the local
 * server's store. The order and driver helpers change those maps while the app polls, so a status
 * set during a test appears on a later poll. The tests follow an order from the search for a car,
 * through an assigned driver, to finished. They also cover calling the driver, leaving with back,
 * cancelling, a failed cancel, and the stopped timer after a rotation.
 */
package ru.rentavan.appforclienttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderTrackingTest extends AppTestBase {

    /** An order of this phone as the server keeps it. */
    static Map<String, String> order(String id, String status) {
        // Copied into a HashMap because Map.of is immutable and driver adds fields to this map
        // later.
        Map<String, String> o = new HashMap<String, String>(Map.of("order", id, "phone", PHONE, "type", "food",
                "adr", " Казань, ул. Баумана, 1", "coords", "55.79,49.12", "status", status));
        // Both helpers change the store while holding the server object's lock.
        synchronized (server) {
            server.orders.put(id, o);
        }
        return o;
    }

    /** What the drivers' app tells the server. */
    static void driver(Map<String, String> o, String status) {
        synchronized (server) {
            // Sets the new status together with the driver, car, position and photo fields the
            // tracking screen shows.
            o.putAll(Map.of("status", status, "driver_name", "Иван", "car_brand", "Lada", "car_number", "А123ВС",
                    "driver_phone", "+79115556677", "coords_driver", "55.8,49.2",
                    "photo_url", "http://dispatch.example/t/img/food.png"));
        }
    }

    static ActivityController<SupportOrder> track(String id) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SupportOrder.class)
                .putExtra("order", id).putExtra("coords", "55.79,49.12");
        return Robolectric.buildActivity(SupportOrder.class, start).setup();
    }

    @Test
    public void listsMyOrdersAndOpensOne() throws Exception {
        // With no stored orders the list has a single placeholder row, and tapping it must start
        // nothing.
        OldOrder none = Robolectric.buildActivity(OldOrder.class).setup().get();
        ListView empty = none.getListView();
        waitFor(() -> empty.getChildCount() == 1);
        assertEquals("У вас нет заказов", text(empty.getChildAt(0), R.id.lay2));
        empty.performItemClick(empty.getChildAt(0), 0, 0);
        assertNull(shadowOf(none).getNextStartedActivity());

        // A new list activity is built so that it loads the order just stored.
        order("5", "new_order");
        OldOrder list = Robolectric.buildActivity(OldOrder.class).setup().get();
        ListView rows = list.getListView();
        waitFor(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("5", text(row, R.id.order_id));
        assertEquals(" Казань, ул. Баумана, 1", text(row, R.id.lay2));
        assertEquals("new_order", text(row, R.id.tvST));
        ImageView icon = row.findViewById(R.id.im_type);
        // A food order is expected to show the pizza icon.
        assertEquals(R.drawable.pizza, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Opening a row passes its order id and coordinates to SupportOrder and closes the list.
        rows.performItemClick(row, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(SupportOrder.class.getName(), open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("order"));
        assertEquals("55.79,49.12", open.getStringExtra("coords"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void tracksTheOrderLiveUntilFinished() throws Exception {
        Map<String, String> o = order("6", "new_order");
        SupportOrder screen = track("6").get();
        // Before a driver is assigned, the label shows the searching text and the camera is at the
        // customer's coordinates.
        waitFor(() -> text(screen, R.id.tv_location).length() > 0);
        assertEquals("ИДЕТ ПОДБОР МАШИНЫ.....", text(screen, R.id.tv_location));
        assertEquals(55.79, screen.googleMap.camera.target.latitude, 1e-9);

        // taken_by_driver is expected on the next poll to show the driver panel and two markers,
        // with the customer's marker first and the car's second.
        driver(o, "taken_by_driver");
        waitFor(() -> text(screen, R.id.tv_location).equals("ВОДИТЕЛЬ ЕДЕТ К ВАМ"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.l_1).getVisibility());
        // The driver's name and the car's brand and number are shown on two lines.
        assertEquals("Иван\nLada А123ВС", text(screen, R.id.tv_driver_name));
        MarkerOptions user = screen.googleMap.markers.get(0), car = screen.googleMap.markers.get(1);
        assertEquals(R.drawable.map_0001, user.icon.resourceId);
        assertEquals(49.12, user.position.longitude, 1e-9);
        assertEquals(R.drawable.car_taxi, car.icon.resourceId);
        assertEquals(55.8, car.position.latitude, 1e-9);
        // The bounds cover both markers. Their north-east latitude is 55.8 because the car at 55.8
        // is north of the customer at 55.79.
        assertEquals(55.8, screen.googleMap.camera.bounds.northeast.latitude, 1e-9);
        waitFor(() -> ((ImageView) screen.findViewById(R.id.imageFoto)).getDrawable() != null);

        // A finished status closes the screen with the completion toast.
        driver(o, "finished");
        waitFor(screen::isFinishing);
        assertEquals("Заказ завершен !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsTheDriverAndLeavesWithBack() throws Exception {
        // The order is stored already at car_at_place, so the first poll shows the arrival text.
        driver(order("7", "new_order"), "car_at_place");
        SupportOrder screen = track("7").get();
        waitFor(() -> text(screen, R.id.tv_location).equals("ВОДИТЕЛЬ ПРИБЫЛ"));
        // The call menu item dials driver_phone as a tel: URI.
        shadowOf(screen).clickMenuItem(R.id.menu_call);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79115556677", dial.getDataString());

        // Back closes the screen with a toast about where the order can still be followed.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals("Состояние заказа можете отслеживать во вкладке ТЕКУЩИЕ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelsTheOrderOrSaysTheServerFailed() throws Exception {
        order("8", "new_order");
        SupportOrder screen = track("8").get();
        // Confirming cancellation is expected to remove order 8 from the store and close the
        // screen.
        screen.findViewById(R.id.delBut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertFalse(server.orders.containsKey("8"));

        // Order 8 no longer exists, so the second cancel fails. The screen must show the
        // connection-error toast and stay open.
        SupportOrder unknown = track("8").get();
        shadowOf(unknown).clickMenuItem(R.id.menu_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ошибка связи с сервером".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void rotationStopsTheOldScreensPolling() {
        order("9", "new_order");
        ActivityController<SupportOrder> screen = track("9");
        // The timer of the first instance is kept before recreate replaces that instance.
        Timer polling = screen.get().timer;
        screen.recreate();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this proves
        // the old screen stopped its polling.
        assertThrows(IllegalStateException.class, () -> polling.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
    }
}
