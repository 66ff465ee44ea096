/*
 * Tests the company menu screen against the local server's menu for company 1, whose three dishes
 * load into the list. The choose helper taps a row and answers the quantity dialog. The tests
 * cover row binding, cart quantities and totals, switching between cart and menu, and placing a
 * food order through the map picker. They also cover the cases that must store nothing: an empty
 * cart, a cancelled map and an unreachable server.
 */
package ru.rentavan.appforclienttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuOrderTest extends AppTestBase {

    /**
     * Starts the menu for company 1 with a delivery label, then waits until all three dish rows
     * are laid out.
     */
    McDonald openMenu() throws InterruptedException {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), McDonald.class)
                .putExtra("id_comp", "1").putExtra("DOSTAVKA", "Доставка 100 руб");
        McDonald menu = Robolectric.buildActivity(McDonald.class, start).setup().get();
        ListView list = menu.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        return menu;
    }

    /** Taps the dish in row position, sets the dialog's picker to count, then OK or cancel. */
    static int choose(McDonald menu, int position, int count, boolean ok) {
        ListView list = menu.findViewById(R.id.list);
        // The row's position is also passed as its id.
        list.performItemClick(list.getChildAt(position), position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker1);
        int shown = picker.getValue();
        picker.setValue(count);
        // bautoOrder confirms the quantity and button2 cancels it.
        dialog.findViewById(ok ? R.id.bautoOrder : R.id.button2).performClick();
        return shown;
    }

    @Test
    public void showsTheCompanyMenu() throws Exception {
        View row = ((ListView) openMenu().findViewById(R.id.list)).getChildAt(0);
        assertEquals("Бургер", text(row, R.id.title));
        assertEquals("Цена: 120 руб", text(row, R.id.rating));
        assertEquals("2015", text(row, R.id.releaseYear));
        assertEquals("говядина, сыр", text(row, R.id.genre));
        // The thumbnail arrives later through Volley, so only its appearance is awaited.
        waitFor(() -> ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() != null);
    }

    @Test
    public void cartKeepsQuantitiesAndGoesBackToTheMenu() throws Exception {
        McDonald menu = openMenu();
        // The dish in row 0 is new, so its dialog starts at 0.
        assertEquals(0, choose(menu, 0, 2, true));
        // A cancelled dialog leaves the dish in row 1 out of the cart.
        choose(menu, 1, 4, false);
        choose(menu, 2, 1, true);
        // Picking row 0 again shows the stored 2 and replaces it with 3 instead of adding, so its
        // cart line reads 3 × 120 = 360.
        assertEquals(2, choose(menu, 0, 3, true));

        // The screen's own bautoOrder button, outside the dialog, opens the cart and hides the
        // menu list.
        menu.findViewById(R.id.bautoOrder).performClick();
        ListView cart = menu.findViewById(R.id.listOrders);
        assertEquals(3, cart.getAdapter().getCount());
        assertEquals("Бургер X 3 шт.  = 360 руб.\n", cart.getAdapter().getItem(0));
        assertEquals("Кола X 1 шт.  = 50 руб.\n", cart.getAdapter().getItem(1));
        // The delivery label passed in the extras is the last cart row, after the dishes.
        assertEquals("Доставка 100 руб", cart.getAdapter().getItem(2));
        assertEquals(View.GONE, menu.findViewById(R.id.list).getVisibility());

        // but_else switches back from the cart to the menu list.
        menu.findViewById(R.id.but_else).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.l_1).getVisibility());
    }

    @Test
    public void placesTheFoodOrder() throws Exception {
        McDonald menu = openMenu();
        // Two dishes at 120 plus one at 50 give zakazPrice 290. The 100 delivery charge is not
        // included in it.
        choose(menu, 0, 2, true);
        choose(menu, 2, 1, true);
        menu.taxiFindPlace(null);
        // peek does not consume the request, so pickPlace can still take it.
        assertEquals("2", shadowOf(menu).peekNextStartedActivityForResult().intent.getStringExtra("code"));
        pickPlace(menu);

        Map<String, String> order = orderAcceptedAtPickedPlace(menu);
        // zakaz is the cart lines joined in order, each line ending in a newline.
        assertEquals("Бургер X 2 шт.  = 240 руб.\nКола X 1 шт.  = 50 руб.\n", order.get("zakaz"));
        assertEquals("290", order.get("zakazPrice"));
        assertEquals("1", order.get("company"));
        assertEquals("food", order.get("type"));
    }

    @Test
    public void emptyCartOrCancelledMapPlacesNothing() throws Exception {
        McDonald menu = openMenu();
        // With an empty cart the screen shows a toast and starts no activity.
        menu.taxiFindPlace(null);
        assertEquals("Ничего не выбрано!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        choose(menu, 0, 1, true);
        menu.taxiFindPlace(null);
        Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
        // A cancelled map with no data gives the not-found toast and sends no order.
        shadowOf(menu).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Адрес не найден", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void unreachableServerIsNoAcceptedOrder() throws Exception {
        McDonald menu = openMenu();
        choose(menu, 0, 1, true);
        menu.taxiFindPlace(null);
        int closed;
        // The socket is closed right after its port is read, so that free port has no listener and
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Pointing the proxy at the closed port makes the order request fail.
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            pickPlace(menu);
            // The latest dialog is expected to close once the failed request ends.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored in finally, so later tests in this class still reach the server.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // A failed call must neither close the screen nor show the acceptance toast.
        assertFalse(menu.isFinishing());
        assertNotEquals("ВАШ ЗАКАЗ ПРИНЯТ !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void companyRowKeepsLogoNameAndType() {
        // Each constructor argument is expected back under its own key.
        OrdersListHash row = new OrdersListHash("logo.png", "Пиццерия", "пицца");
        assertEquals("logo.png", row.get(OrdersListHash.LogoUrl));
        assertEquals("Пиццерия", row.get(OrdersListHash.CompanyName));
        assertEquals("пицца", row.get(OrdersListHash.TypeOfFood));
    }
}
