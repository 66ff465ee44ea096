/*
 * Sells one company's products. onCreate loads the product list as JSON through Volley. Tapping an
 * item opens a quantity dialog that writes into three parallel cart lists. taxiFindPlace then
 * sends the user to FindMap in mode 2 to choose a delivery place. When that result returns,
 * onActivityResult rebuilds the cart summary and totals and runs SendRequestToServer, which posts
 * the order and closes the screen on status 0.
 */
package ru.rentavan.appforclienttab;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentavan.appforclienttab.adater.CustomListAdapter;
import ru.rentavan.appforclienttab.app.AppController;
import ru.rentavan.appforclienttab.model.Movie;

public class McDonald extends Activity implements NumberPicker.OnValueChangeListener {

	private static final String TAG_STATUS = "status";
	String st = "null";
	String addressText = "null";
	/**
	 * Status from the last order reply. It stays -1 until a reply parses, and only 0 counts as
	 * accepted.
	 */
	int TAG_STATUS_ERR = -1;
	private static final String TAG = McDonald.class.getSimpleName();

	private ProgressDialog pDialog;
	private ListView listView;
	private ListView listOrders;
	private CustomListAdapter adapter;
	private List<Movie> movieList = new ArrayList<Movie>();
	String url;
	/**
	 * zakaz, zakaz_col and zakaz_all_price are parallel: index i in each is the same product's
	 * name, quantity and line total, the last two kept as strings. Names stay unique because an
	 * existing product is edited in place rather than added again.
	 */
	ArrayList<String> zakaz = new ArrayList<String>();
	ArrayList<String> zakaz_col = new ArrayList<String>();
	ArrayList<String> zakaz_all_price = new ArrayList<String>();
	List<String> zakaz_full = new ArrayList<String>();
	Button b_corzina;
	Button b_done;
	Button b_else;
	String companyId;
	LinearLayout l1;
	/**
	 * Delivery text from the launching intent, appended as the last row of the summary but never
	 * added to the price.
	 */
	String Dostavka;
	int zakazPrice;
	String allzakaz;
	String coords;
	String porch;
	String comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mc_donald);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry "id_comp" and "DOSTAVKA" extras.
		companyId = extras.getString("id_comp");
		url = "http://delivery.example/t/api/foodlist.php?comp=" + companyId;

		listView = (ListView) findViewById(R.id.list);
		listOrders = (ListView) findViewById(R.id.listOrders);
		listView.setVisibility(View.VISIBLE);
		adapter = new CustomListAdapter(this, movieList);
		listView.setAdapter(adapter);

		l1 = (LinearLayout) findViewById(R.id.l_1);

		Dostavka = extras.getString("DOSTAVKA");

		b_else = (Button) findViewById(R.id.but_else);
		b_corzina = (Button) findViewById(R.id.bautoOrder);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String product_name = ((TextView) view.findViewById(R.id.title))
						.getText().toString();
				// Keeps only the digits of the price label, so "Цена: 250 руб" becomes 250.
				Integer x = Integer.valueOf(((TextView) view
						.findViewById(R.id.rating)).getText().toString()
						.replaceAll("[^\\d]", ""));
				// A new product opens the dialog at quantity 0; a product already in the cart
				// opens at its stored quantity and is edited in place.
				if (!zakaz.contains(product_name)) {
					show(product_name, x, 0, false);
				} else {
					show(product_name, x,
							Integer.valueOf(zakaz_col.get(zakaz
									.indexOf(product_name))), true);
				}

			}
		});

		pDialog = new ProgressDialog(this);
		// Showing progress dialog before making http request
		pDialog.setMessage("Loading...");
		pDialog.show();
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#1b1b1b")));
		// Creating volley request obj
		JsonArrayRequest movieReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						Log.d(TAG, response.toString());
						// hidePDialog nulls pDialog, so later calls do nothing.
						hidePDialog();

						// Parsing json
						for (int i = 0; i < response.length(); i++) {
							// A malformed entry is skipped and the rest still load.
							try {

								JSONObject obj = response.getJSONObject(i);
								Movie movie = new Movie();
								movie.setTitle(obj.getString("title"));
								movie.setThumbnailUrl(obj.getString("image"));
								movie.setRating("Цена: "
										+ obj.getString("rating") + " руб");
								movie.setYear(obj.getString("releaseYear"));

								// Genre is json array
								JSONArray genreArry = obj.getJSONArray("genre");
								ArrayList<String> genre = new ArrayList<String>();
								for (int j = 0; j < genreArry.length(); j++) {
									// The cast requires every genre element to be a string.
									genre.add((String) genreArry.get(j));
								}
								movie.setGenre(genre);

								// adding movie to movies array
								movieList.add(movie);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// notifying list adapter about data changes
						// so that it renders the list view with updated data
						adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d(TAG, "Error: " + error.getMessage());
						// On error the list stays empty and only the dialog closes.
						hidePDialog();

					}
				});

		// Adding request to volley request queue
		AppController.getInstance().addToRequestQueue(movieReq);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		Log.i("value is", "" + newVal);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hidePDialog();
	}

	/**
	 * Can be called repeatedly; after the first call pDialog is null.
	 */
	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	public void onClickElse(View view) {
		listView.setVisibility(View.VISIBLE);
		l1.setVisibility(View.GONE);
		b_else.setVisibility(View.GONE);
		b_corzina.setVisibility(View.VISIBLE);
	}

	public void onClickZakaz(View view) {
		listView.setVisibility(View.GONE);
		l1.setVisibility(View.VISIBLE);
		b_else.setVisibility(View.VISIBLE);
		b_corzina.setVisibility(View.GONE);

		// Rebuilt from scratch on every call, so repeated calls neither duplicate rows nor double
		// the total. For example, product A ×2 at 100 gives the row "A X 2 шт.  = 200 руб." and
		// zakazPrice 200.
		zakaz_full = new ArrayList<String>();
		st = "";
		allzakaz = "";
		zakazPrice = 0;
		for (int i = 0; i < zakaz.size(); i++) {
			zakaz_full.add(zakaz.get(i) + " X " + zakaz_col.get(i)
					+ " шт.  = " + zakaz_all_price.get(i) + " руб.\n");
			allzakaz += zakaz.get(i) + " X " + zakaz_col.get(i) + " шт.  = "
					+ zakaz_all_price.get(i) + " руб.\n";
			// The total sums line totals only.
			zakazPrice += Integer.valueOf(zakaz_all_price.get(i));
		}

		zakaz_full.add(Dostavka);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, zakaz_full);
		listOrders.setAdapter(adapter);
	}

	/**
	 * check is true when the product is already in the cart. Quantity ranges from 0 to 10 without
	 * wrapping, and confirming 0 still stores a zero line.
	 */
	public void show(String product_name, int price, int val, boolean check) {
		final Dialog d = new Dialog(this);
		String zak = product_name + " - " + price + " руб.";
		d.setTitle(zak);
		d.setContentView(R.layout.dialog);
		Button b1 = (Button) d.findViewById(R.id.bautoOrder);
		Button b2 = (Button) d.findViewById(R.id.button2);
		final NumberPicker np = (NumberPicker) d
				.findViewById(R.id.numberPicker1);
		np.setMaxValue(10);
		np.setMinValue(0);
		np.setValue(val);
		np.setWrapSelectorWheel(false);
		np.setOnValueChangedListener(this);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Integer b = np.getValue();
				// Line total is unit price times quantity, for example 150 × 3 = 450.
				Integer c = price * b;

				if (!check) {
					zakaz.add(product_name);
					zakaz_col.add(String.valueOf(np.getValue()));
					zakaz_all_price.add(c + "");
				}
				if (check) {
					// indexOf finds the product's slot, which is shared by all three parallel
					// lists.
					zakaz_col.set(zakaz.indexOf(product_name), b + "");
					zakaz_all_price.set(zakaz.indexOf(product_name),
							String.valueOf(c));
				}

				d.dismiss();
			}
		});

		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.show();
	}

	/**
	 * An empty cart only shows a toast and never opens the map.
	 */
	public void taxiFindPlace(View view) {
		if (zakaz.size() == 0) {
			Toast.makeText(getApplicationContext(), "Ничего не выбрано!!!",
					Toast.LENGTH_LONG).show();
		} else {

			Toast.makeText(getApplicationContext(),
					"Выберите место доставки на карте", Toast.LENGTH_LONG)
					.show();
			Intent intentGetPlace = new Intent(this, FindMap.class);
			intentGetPlace.putExtra("code", "2");
			// Request code 2 is what onActivityResult checks before reading the place extras.
			startActivityForResult(intentGetPlace, 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result sends an order, but only request 2 refreshes the summary and place fields
		// first. A cancelled pick shows a toast and sends nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {
				// Called for its side effects: it fills allzakaz and zakazPrice for the post. The
				// view argument is not used.
				onClickZakaz(null);

				addressText = data.getStringExtra("NAME_PLACE");
				coords = data.getStringExtra("coords");
				porch = data.getStringExtra("porch");
				comment = data.getStringExtra("comment");

			}

			new SendRequestToServer().execute();
		} else {
			Toast.makeText(this, "Адрес не найден", Toast.LENGTH_SHORT).show();
		}
	}

	// async task for sending data to server
	private class SendRequestToServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Replaces pDialog with a non-cancelable dialog, so the user waits until onPostExecute
		 * hides it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// We need to start a progress dialog here

			pDialog = new ProgressDialog(McDonald.this);
			pDialog.setMessage("Подождите...");
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... voids) {
			// All the heavy tasks need to be run in background.
			// Network tasks should be performed here

			Calendar c = Calendar.getInstance();

			// The order time is one hour from now, and the date comes from the same calendar. For
			// example, 23:30 sends 00:30 with the next day's date.
			c.add(Calendar.HOUR_OF_DAY, 1);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);

			SharedPreferences p = getApplicationContext()
					.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			// The phone number comes from shared preferences and is null if it was never stored.
			String phonePref = p.getString("user_phone", null);

			// the list of data we want to send to server
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("phone", phonePref));
			nameValuePairs.add(new BasicNameValuePair("coords", coords));
			nameValuePairs.add(new BasicNameValuePair("command", "create_order"));
			nameValuePairs.add(new BasicNameValuePair("type", "food"));
			nameValuePairs.add(new BasicNameValuePair("c_time", String.format(
					"%02d:%02d", hour, min)));
			nameValuePairs.add(new BasicNameValuePair("c_date",
					(String) DateFormat.format("dd-MM-yyyy", c.getTime()))); // date

			nameValuePairs.add(new BasicNameValuePair("company", companyId));
			nameValuePairs.add(new BasicNameValuePair("adr", addressText));
			nameValuePairs.add(new BasicNameValuePair("porch", porch));
			nameValuePairs.add(new BasicNameValuePair("comment", comment));

			nameValuePairs.add(new BasicNameValuePair("zakaz", allzakaz));
			nameValuePairs.add(new BasicNameValuePair("zakazPrice", zakazPrice
					+ ""));

			// Making a request to url and getting response
			String url = "http://delivery.example/t/api/createorder.php";
			ServiceHandler sh = new ServiceHandler();
			String jsonStr = sh.makeServiceCall(url, 2,
					nameValuePairs);

			// A null reply is only logged, leaving TAG_STATUS_ERR unchanged.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// A missing or non-integer "status" throws, which also leaves the previous
					// value.
					TAG_STATUS_ERR = jsonObj.getInt(TAG_STATUS);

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
			hidePDialog();

			// Only status 0 confirms and closes the screen. Otherwise the dialog hides and the
			// cart stays as it was.
			if (TAG_STATUS_ERR == 0) {
				Toast.makeText(getApplicationContext(),
						"ВАШ ЗАКАЗ ПРИНЯТ !!!", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
