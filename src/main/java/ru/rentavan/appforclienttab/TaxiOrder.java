/*
 * Places one product order. On start it asks the map screen (code "2") for a delivery place, and a
 * RESULT_OK reply starts a background create_order post with the place, the saved phone and a time
 * one hour ahead. The server's JSON status is stored in a field that onPostExecute later reads on
 * the main thread. Only status 0 shows the acceptance toast and closes the screen, while a
 * cancelled map closes it with a not-found toast.
 */
package ru.rentavan.appforclienttab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** Orders one product (extras type, productId) delivered to a place picked on the map. */
public class TaxiOrder extends Activity {

	/**
	 * The key of the integer field read from the server's JSON reply.
	 */
	private static final String TAG_STATUS = "status";
	/**
	 * Stays -1 unless a reply parses and carries a status. doInBackground writes it and
	 * onPostExecute reads it, and AsyncTask runs onPostExecute only after doInBackground has
	 * returned.
	 */
	int TAG_STATUS_ERR = -1;
	String type;
	String productId;
	String addressText;
	String coords;
	String porch;
	String comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Expects the starting intent to carry the type and productId extras, which go unchanged
		// into the request.
		type = extras.getString("type");
		productId = extras.getString("productId");

		Toast.makeText(getApplicationContext(),
				"Выберите место доставки на карте", Toast.LENGTH_LONG).show();
		Intent intentGetPlace = new Intent(this, FindMap.class);
		intentGetPlace.putExtra("code", "2");
		// Request code 2 must match the check in onActivityResult, or the picked place is treated
		// as not found.
		startActivityForResult(intentGetPlace, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other outcome, such as the map being cancelled, ends the screen without sending
		// anything.
		if (resultCode == RESULT_OK && requestCode == 2) {
			addressText = data.getStringExtra("NAME_PLACE");
			coords = data.getStringExtra("coords");
			porch = data.getStringExtra("porch");
			comment = data.getStringExtra("comment");

			// The post runs on a worker thread because ServiceHandler blocks on network I/O.
			new SendRequestToServer().execute();
		} else {
			Toast.makeText(this, "Адрес не найден", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private class SendRequestToServer extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			Calendar c = Calendar.getInstance();

			// Adding to HOUR_OF_DAY also rolls the date. For example, at 23:30 the order goes out
			// as 00:30, and c_date below shows the next day.
			c.add(Calendar.HOUR_OF_DAY, 1);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);

			SharedPreferences p = getApplicationContext()
					.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Sends null for the phone if user_phone was never saved.
			nameValuePairs.add(new BasicNameValuePair("phone", p.getString("user_phone", null)));
			nameValuePairs.add(new BasicNameValuePair("command", "create_order"));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			nameValuePairs.add(new BasicNameValuePair("product", productId));
			nameValuePairs.add(new BasicNameValuePair("adr", addressText));
			nameValuePairs.add(new BasicNameValuePair("coords", coords));
			nameValuePairs.add(new BasicNameValuePair("porch", porch));
			nameValuePairs.add(new BasicNameValuePair("comment", comment));
			// %02d pads each part to two digits, so 9 hours and 5 minutes become "09:05".
			nameValuePairs.add(new BasicNameValuePair("c_time", String.format(
					"%02d:%02d", hour, min)));
			nameValuePairs.add(new BasicNameValuePair("c_date",
					(String) DateFormat.format("dd-MM-yyyy", c.getTime())));

			String jsonStr = new ServiceHandler().makeServiceCall(
					"http://delivery.example/t/api/createorder.php", 2, nameValuePairs);

			if (jsonStr != null) {
				try {
					// A reply that is not JSON, or has no integer status, leaves TAG_STATUS_ERR at
					// its previous value.
					TAG_STATUS_ERR = new JSONObject(jsonStr).getInt(TAG_STATUS);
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

			// Only 0 counts as accepted. Any other value, including -1 after a failed call, leaves
			// the screen open with no message.
			if (TAG_STATUS_ERR == 0) {
				Toast.makeText(getApplicationContext(),
						"ВАШ ЗАКАЗ ПРИНЯТ !!!", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
