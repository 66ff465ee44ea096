/*
 * Tracks one taxi order on screen. onCreate reads the order id and the user's coordinates from the
 * launching intent, sends one state request at once and starts a timer that repeats it. Each
 * SendRequestToServer posts the phone stored in the "userinfo" preferences, the command and the
 * order to the client API. It stores the parsed fields in activity fields on a worker thread, then
 * redraws the status text, driver panel and map from them on the UI thread. Confirming a cancel in
 * the dialog stops polling and runs DeleteOrderToServer, which closes the screen on success or
 * restarts polling otherwise.
 */
package ru.rentavan.appforclienttab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportOrder extends FragmentActivity implements View.OnClickListener {
	/**
	 * Recreated by every callServer call; it is cancelled on back, on destroy, before an abort and
	 * when the order is finished, so no poll outlives the screen.
	 */
	Timer timer;
	Handler h;
	/**
	 * Written by SendRequestToServer.doInBackground on a worker thread and read in its
	 * onPostExecute on the UI thread. Coordinates are "lat,lng" strings. coordsUser starts as the
	 * intent extra and is replaced by the server's value once the order leaves new_order.
	 */
	String order,status, status_del, driver_name, car_number, car_brand,
			driver_phone, photo_url, coords_driver,coordsUser;
	double lat,lng,lat_dr,lng_dr;
	private ProgressDialog pDialog;
	Bitmap bitmap;
	TextView tvLocation, tvDriver_name;
	LinearLayout l1;
	private ImageView imgView;
	String command = "get_order_state";
	private static final String TAG_STATUS = "status";
	private static final String TAG_DRIVER_NAME = "driver_name";
	private static final String TAG_CAR_NUMBER = "car_number";
	private static final String TAG_DRIVER_PHONE = "driver_phone";
	private static final String TAG_CAR_BRAND = "car_brand";
	private static final String TAG_PHOTO_URL = "photo_url";
	private static final String TAG_COORDS_DRIVER = "coords_driver";
	private static final String TAG_STATUS_DELETE = "del";
	private static final String TAG_COORDS_USER = "coords_user";
	GoogleMap googleMap;
	/**
	 * ptl turns 1 once the driver photo download has started, so the photo is fetched only once
	 * although taken_by_driver repeats on every poll.
	 */
	int pg = 0, ptl = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_order);
		pDialog = new ProgressDialog(this);		
		// Assumes the caller put both "order" and "coords" extras into the intent; every request
		// and the first map position depend on them.
		order = getIntent().getExtras().getString("order");
		coordsUser = getIntent().getExtras().getString("coords");
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvDriver_name = (TextView) findViewById(R.id.tv_driver_name);
		l1 = (LinearLayout) findViewById(R.id.l_1);
		imgView = (ImageView) findViewById(R.id.imageFoto);

		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		googleMap = supportMapFragment.getMap();
		// Immediate request so the screen fills before the first timer tick, which comes only
		// after 15 s.
		new SendRequestToServer().execute();
		callServer();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The int passed to submitMessage is 1 on both call sites.
		case R.id.delBut:
			submitMessage(
					"Частые отказы могут привести к блокировке в системе АвтоЗаказ",
					1);
			break;
		default:
			break;
		}
	}

	public void callServer() {
		final Handler hand = new Handler();
		timer = new Timer();
		// Poll the order state on the UI thread: first after 15 s, then every 5 s
		TimerTask doAsynchronous = new TimerTask() {
			@Override
			public void run() {

				// The TimerTask runs on the Timer's own thread. Posting to a Handler made on the
				// UI thread makes execute() and onPostExecute run where views and the map may be
				// touched. callServer is only called from onCreate and onPostExecute, so that
				// Handler is always bound to the main looper.
				hand.post(new Runnable() {

					public void run() {
						try {
							new SendRequestToServer().execute();
							Log.d("Таксометр: ", "Координаты переданы");
						} catch (Exception e) {

						}
					}
				});
			}
		};
		timer.schedule(doAsynchronous, 15000, 5000);
	}
	
	@Override
	public void onBackPressed() {
		// Stops polling before the activity closes, so no request starts after the user leaves.
		timer.cancel();
		finish();
		Toast.makeText(getBaseContext(),
				"Состояние заказа можете отслеживать во вкладке ТЕКУЩИЕ",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * The negative button only closes the dialog and polling goes on. The positive button cancels
	 * the timer first, so no state poll runs while the abort request is in flight.
	 */
	public void submitMessage(String mes, int t) {
		// Setting Dialog Message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Отказ от заказа").setMessage(mes)
				.setIcon(R.drawable.del_ic_small)
				.setNegativeButton("ОЖИДАНИЕ МАШИНЫ",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setPositiveButton("ОТКАЗ ОТ ЗАКАЗА",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								timer.cancel();
								new DeleteOrderToServer().execute();
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.support, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
	    switch (item.getItemId())
	    {
	    case R.id.menu_call:
	    	// Dials the driver_phone from the latest state response; that field is filled only
	    	// once the order has left new_order.
	    	Intent dialIntent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + driver_phone)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(dialIntent);
	    break;
	    case R.id.menu_exit:
	    	submitMessage("Частые отказы могут привести к блокировке в системе АUTOLITE",1);
	    break;
	    default:
	        result=false;
	    }
	    return result;
	}
	/**
	 * Sends abort_order with trade_id set to the order id and leaves the server's "del" value in
	 * status_del for onPostExecute.
	 */
	private class DeleteOrderToServer extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SharedPreferences p = getApplicationContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			ServiceHandler sh = new ServiceHandler();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", p.getString(
					"user_phone", null)));
			params.add(new BasicNameValuePair("command", "abort_order"));
			params.add(new BasicNameValuePair("trade_id", order));
			String jsonStr = sh.makeServiceCall(
					"http://dispatch.example/t/api/client.php",
					2, params);

			Log.e("Хрень от сервера", " -- ---" + jsonStr);
			// A null response leaves status_del unchanged, and onPostExecute then treats the abort
			// as failed.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					status_del = jsonObj.getString(TAG_STATUS_DELETE);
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
			// Only "done" counts as success. Any other value, including null from a failed or
			// unparsable reply, restarts polling. callServer builds a new Timer, because the one
			// cancelled by the dialog cannot be scheduled again.
			if ("done".equals(status_del)) {
				timer.cancel();
				finish();
			} else {
				callServer();
				Toast.makeText(getApplicationContext(), "Ошибка связи с сервером",
						Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Downloads the driver photo from the URL given as the first argument. On any exception the
	 * bitmap field keeps its previous value, which is null on the first download, so onPostExecute
	 * shows the error toast.
	 */
	private class LoadImage extends AsyncTask<String, String, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Bitmap doInBackground(String... args) {
			try {
				InputStream in = (InputStream) new URL(args[0]).getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap image) {

			if (image != null) {
				imgView.setImageBitmap(image);
				pDialog.dismiss();
			} else {
				pDialog.dismiss();
				Toast.makeText(SupportOrder.this, "Image Does Not exist or Network Error",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches the current order state with the command field. It runs once from onCreate and then
	 * on every timer tick.
	 */
	private class SendRequestToServer extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SharedPreferences p = getApplicationContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			ServiceHandler sh = new ServiceHandler();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", p.getString(
					"user_phone", null)));
			params.add(new BasicNameValuePair("command", command));
			params.add(new BasicNameValuePair("order", order));
			Log.e("Хрень от Pfghjc", order + command);
			String jsonStr = sh.makeServiceCall(
					"http://dispatch.example/t/api/client.php",
					2, params);

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					status = jsonObj.getString(TAG_STATUS);
					// For new_order only the status is read. In every other state all driver
					// fields are read in order; a missing key throws JSONException, so fields
					// after it keep their values from the previous poll.
					if (!status.equals("new_order")) {
						
					driver_name = jsonObj.getString(TAG_DRIVER_NAME);
					car_number = jsonObj.getString(TAG_CAR_NUMBER);
					driver_phone = jsonObj.getString(TAG_DRIVER_PHONE);
					car_brand = jsonObj.getString(TAG_CAR_BRAND);
					photo_url = jsonObj.getString(TAG_PHOTO_URL);
					coords_driver = jsonObj.getString(TAG_COORDS_DRIVER);
					coordsUser = jsonObj.getString(TAG_COORDS_USER);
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
			// No state received from the server yet
			if (status == null) {
				return;
			}
			// The status checks are separate ifs, each comparing against a different string, so at
			// most one branch runs per response. An unknown status changes nothing on screen.
			if (status.equals("new_order")) {
				tvLocation.setText("ИДЕТ ПОДБОР МАШИНЫ.....");
				googleMap.clear();
				// Example: coordsUser "55.75,37.61" splits into lat 55.75 and lng 37.61, and the
				// camera centres there at zoom 11 with no marker while a car is being chosen.
				String[] arrStr = coordsUser.split(",");
				lat = new Double(arrStr[0]);
				lng = new Double(arrStr[1]);		
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(lat, lng)).zoom(11) // Sets the zoom
						.build(); // Creates a CameraPosition from the builder
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newCameraPosition(cameraPosition);
				googleMap.animateCamera(cameraUpdate);
			}
			if (status.equals("taken_by_driver")) {
				// Starts the photo download only on the first taken_by_driver response, then sets
				// ptl to 1.
				if (ptl == 0) {
					new LoadImage().execute(photo_url);
					ptl = 1;
				}
				tvLocation.setText("ВОДИТЕЛЬ ЕДЕТ К ВАМ");
				l1.setVisibility(View.VISIBLE);
				tvDriver_name.setText(driver_name + "\n" + car_brand + " "
						+ car_number);
				// "noGPS" means the server has no driver position; the map is then left as it was
				// last drawn.
				if (!coords_driver.equals("noGPS")) {
					googleMap.clear();
					// Both the user point and the car point go into the bounds, so the camera fits
					// the two markers with 30 px padding.
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					String[] arrStr = coordsUser.split(",");
					lat = new Double(arrStr[0]);
					lng = new Double(arrStr[1]);		
					LatLng userLatLng = new LatLng(lat, lng);
					builder.include(userLatLng);
					
					String[] arrStr_dr = coords_driver.split(",");
					lat_dr = new Double(arrStr_dr[0]);
					lng_dr = new Double(arrStr_dr[1]);	
					
					googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(lat, lng))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_0001)));
							googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(lat_dr, lng_dr))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.car_taxi)));
					
					LatLng driverLatLng = new LatLng(lat_dr, lng_dr);
					builder.include(driverLatLng);
					LatLngBounds bounds = builder.build();
				    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
				}

			}
			// On arrival the map shows only the car, zoomed close at 17. The client_inside branch
			// below follows the car the same way at zoom 15.
			if (status.equals("car_at_place")) {
				tvLocation.setText("ВОДИТЕЛЬ ПРИБЫЛ");
				l1.setVisibility(View.VISIBLE);
				tvDriver_name.setText(driver_name + "\n" + car_brand + " "
						+ car_number);
				if (!coords_driver.equals("noGPS")) {
					googleMap.clear();
					String[] arrStr = coords_driver.split(",");
					lat_dr = new Double(arrStr[0]);
					lng_dr = new Double(arrStr[1]);		
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(lat_dr, lng_dr)).zoom(17) // Sets the
																		// zoom
							.build(); // Creates a CameraPosition from the builder
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newCameraPosition(cameraPosition);
					googleMap.animateCamera(cameraUpdate);

					googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(lat_dr, lng_dr))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.car_taxi)));
				}
			}
			if (status.equals("client_inside")) {

				tvLocation.setText("Клиент в пути");
				l1.setVisibility(View.VISIBLE);
				tvDriver_name.setText(driver_name + "\n" + car_brand + " "
						+ car_number);
				if (!coords_driver.equals("noGPS")) {
					googleMap.clear();	
					String[] arrStr = coords_driver.split(",");
					lat_dr = new Double(arrStr[0]);
					lng_dr = new Double(arrStr[1]);		
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(lat_dr, lng_dr)).zoom(15) // Sets the
							// zoom
							.build(); // Creates a CameraPosition from the builder
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newCameraPosition(cameraPosition);
					googleMap.animateCamera(cameraUpdate);

					googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(lat_dr, lng_dr))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.car_taxi)));
				}
			}
			// Final state: stops polling, closes the screen and shows a completion toast.
			if (status.equals("finished")) {
				timer.cancel();
				finish();
				Toast.makeText(getBaseContext(), "Заказ завершен !!!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
