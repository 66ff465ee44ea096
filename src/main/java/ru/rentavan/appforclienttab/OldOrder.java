/*
 * Fetches the current user's orders from a server on a background thread and shows them as a list,
 * one row per order, with an icon chosen from the order's type. onCreate creates the empty
 * orderList, attaches the row click listener and then starts GetOrders. GetOrders.doInBackground
 * fills orderList from the JSON response, and onPostExecute binds that list to the ListView
 * through a SimpleAdapter. Tapping a row reads the order id and coordinates back from that row's
 * own text views, passes them to SupportOrder and closes this screen.
 */
package ru.rentavan.appforclienttab;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldOrder extends ListActivity {

    /**
     * Created in GetOrders.onPreExecute and dismissed in onPostExecute, so onPostExecute depends
     * on onPreExecute having run first.
     */
    private ProgressDialog pDialog;

    // JSON Node names
    private static final String TAG_STATUS = "status";
    /**
     * These strings serve both as the field names read from each JSON order object and as the
     * HashMap keys named in the adapter's from array, so changing one value changes both the
     * parsing and the row binding.
     */
    private static final String TAG_ORDERS = "orders";
    private static final String TAG_ORDER = "order";
    private static final String TAG_ADRESS = "adres";
    private static final String TAG_DRIVER = "driver";
    private static final String TAG_COORDS = "coords";
    private static final String TAG_TYPE = "type";



    // orders JSONArray
    JSONArray orders = null;

    // Hashmap for ListView
    ArrayList<HashMap<String, Object>> orderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_order);

        // Must exist before GetOrders starts, because doInBackground only appends to it.
        orderList = new ArrayList<HashMap<String, Object>>();

        ListView lv = getListView();

        // Listview on item click listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The id is read from the row's rendered text, which the adapter filled from the
                // "order" value, not looked up in orderList.
                String id_order = ((TextView) view.findViewById(R.id.order_id))
                        .getText().toString();

                // A row whose id text is exactly "no" ignores the tap; any other value opens
                // SupportOrder.
                if(!id_order.equals("no")){
                    Intent in = new Intent(getApplicationContext(),
                            SupportOrder.class);
                    // R.id.dop holds the "coords" value, as mapped in onPostExecute.
                    String coords = ((TextView) view.findViewById(R.id.dop))
                            .getText().toString();

                    in.putExtra(TAG_ORDER, id_order);
                    in.putExtra(TAG_COORDS, coords);
                    startActivity(in);
                    // Ending this activity means Back from SupportOrder does not return to this
                    // list.
                    finish();
                }
            }
        });

        // Calling async task to get json
        new GetOrders().execute();
    }

    /**
     * Async task class to get json by making HTTP call
     * */
    private class GetOrders extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(OldOrder.this);
            pDialog.setMessage("Идет загрузка...");
            // The user cannot dismiss the dialog, so it stays up until onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            SharedPreferences p = getApplicationContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

            // Making a request to url and getting response
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // If no "user_phone" was stored, the value sent is null.
            params.add(new BasicNameValuePair("phone", p.getString("user_phone", null)));
            params.add(new BasicNameValuePair("command", "get_taxi_orders"));

            // The "autobaby" parameter is added only when the stored flag is true; otherwise it is
            // left out entirely rather than sent with another value.
            boolean Visited = p.getBoolean("autobaby", false);
            if (Visited == true) {
                params.add(new BasicNameValuePair("autobaby", "yes"));
            }
            String url = "http://service.example/t/api/orders.php";

            String jsonStr = sh.makeServiceCall(url, 2, params);
            Log.d("Заказы ", "Список своих заказов ");

            // When the call returns null, orderList stays empty and the list shows no rows.
            if (jsonStr != null) {
                try {
                    // A JSONException, such as a missing "orders" array or a missing field in one
                    // order, ends the loop. Orders added before the failure stay in orderList and
                    // later ones are dropped.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    orders = jsonObj.getJSONArray(TAG_ORDERS);

                    // looping through all orders
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject c = orders.getJSONObject(i);

                        String id_order = c.getString(TAG_ORDER);
                        String adres = c.getString(TAG_ADRESS);
                        String coords = c.getString(TAG_COORDS);
                        String status = c.getString(TAG_STATUS);
                        String driver = c.getString(TAG_DRIVER);
                        String type = c.getString(TAG_TYPE);
                        // This is the default icon. Each check below is an independent,
                        // case-sensitive exact match, so "taxi" gives car_taxi, while "Taxi" or
                        // any unlisted type keeps pack.
                        int imgCat = R.drawable.pack;

                        if (type.equals("taxi")){imgCat =R.drawable.car_taxi;}
                        if (type.equals("bus")){imgCat =R.drawable.bus;}
                        if (type.equals("food")){imgCat =R.drawable.pizza;}
                        if (type.equals("flouwer")){imgCat =R.drawable.ic_flower;}
                        if (type.equals("toys")){imgCat =R.drawable.ic_toys;}
                        if (type.equals("gift")){imgCat =R.drawable.ic_gift;}
                        // tmp hashmap for single order
                        HashMap<String, Object> order = new HashMap<String, Object>();

                        // adding each child node to HashMap key => value
                        order.put(TAG_ORDER, id_order);
                        order.put(TAG_ADRESS, adres);
                        order.put(TAG_COORDS, coords);
                        order.put(TAG_STATUS, status);
                        order.put(TAG_DRIVER, driver);
                        // The icon is stored as an Integer resource id, which SimpleAdapter puts
                        // into the ImageView im_type. The type string itself is not stored in the
                        // row.
                        order.put("Icon", imgCat);

                        // adding order to order list
                        orderList.add(order);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            /**
             * Updating parsed JSON data into ListView
             * */
            ListAdapter adapter = new SimpleAdapter(OldOrder.this, orderList,
                    R.layout.list_item_taxi, new String[] { TAG_ADRESS, TAG_COORDS, TAG_ORDER, TAG_STATUS, TAG_DRIVER, "Icon" }, new int[] {
                    R.id.lay2, R.id.dop, R.id.order_id, R.id.tvST, R.id.driver, R.id.im_type});

            // The adapter is set only once, after loading, so the list has no adapter until the
            // request finishes.
            setListAdapter(adapter);
        }

    }
}
