/*
 * Opens the product screen for product 7 and checks the text and photo it shows from the server.
 * It then follows prGO into TaxiOrder, picks a place through the map and checks that the stored
 * order has type product and the product's id.
 */
package ru.rentavan.appforclienttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProductOrderTest extends AppTestBase {

    static ProductFull open(String id) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ProductFull.class)
                .putExtra("id", id).putExtra("title", "Розы");
        // The title comes from the extras; the description and price are loaded from the server
        // for the id.
        return Robolectric.buildActivity(ProductFull.class, start).setup().get();
    }

    @Test
    public void showsTheProduct() throws Exception {
        ProductFull product = open("7");
        waitFor(() -> ((ImageView) product.findViewById(R.id.imageFoto)).getDrawable() != null);
        assertEquals("Розы", text(product, R.id.tvtatle));
        assertEquals("Букет из 15 роз", text(product, R.id.tv_desc));
        // Price and delivery charge share one label, separated by a blank line.
        assertEquals("Цена 1500 руб \n\nДоставка 200 руб", text(product, R.id.tvPrice));
    }

    @Test
    public void ordersTheProductToAPlace() throws Exception {
        ProductFull product = open("7");
        // prGO starts TaxiOrder and closes the product screen. The started intent is reused below,
        // so TaxiOrder gets exactly the extras prGO set.
        product.prGO(null);
        Intent start = shadowOf(product).getNextStartedActivity();
        assertTrue(product.isFinishing());

        TaxiOrder order = Robolectric.buildActivity(TaxiOrder.class, start).setup().get();
        // TaxiOrder shows this toast in onCreate, just before it starts the map for a result.
        assertEquals("Выберите место доставки на карте", ShadowToast.getTextOfLatestToast());
        pickPlace(order);
        Map<String, String> stored = orderAcceptedAtPickedPlace(order);
        // The type and product id reach the server unchanged from the intent prGO built.
        assertEquals("product", stored.get("type"));
        assertEquals("7", stored.get("product"));
    }
}
