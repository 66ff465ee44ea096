/*
 * Lets the user pick a point on a Google map and turns it into a readable address. Every pick
 * follows the same path: the map is cleared, the camera moves, a marker is dropped, and a
 * ReverseGeocodingTask starts. A pick comes either from a map tap or, at start-up, from the
 * device's last known network location. The task fills the shared fields coords and addressText in
 * the background, then titles the marker and shows the address. The "code" extra from the
 * launching intent selects the mode, and the submit handlers return the chosen values to the
 * caller as the activity result.
 */
package ru.rentavan.appforclienttab;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

public class FindMap extends FragmentActivity {
	LatLng latLng;
	/**
	 * Marker for the current pick. It is assigned on the UI thread right after the task starts, so
	 * it is already set when onPostExecute reads it.
	 */
	MarkerOptions markerOptions;
	SupportMapFragment supportMapFragment;
	GoogleMap googleMap;
	TextView tvLocation;
	TextView tvadr;
	LinearLayout l1;
	/**
	 * Written by the geocoding task on its background thread and read by both submit handlers. It
	 * is reset at the start of each lookup.
	 */
	String addressText;
	/**
	 * Mode from the launching intent. 2 starts at the current location and 3 returns only the
	 * address; any other value just starts at a fixed camera position.
	 */
	int code;
	/**
	 * Coordinates of the last geocoded point as "lat,lng", for example "10.5,20.25".
	 */
	String coords;
	EditText Porch;
	EditText comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_map);

		l1 = (LinearLayout) findViewById(R.id.l_head);
		Porch = (EditText)findViewById(R.id.editPorch);
		comment = (EditText)findViewById(R.id.editComment);
		
		supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		googleMap = supportMapFragment.getMap();
		googleMap.setMyLocationEnabled(true);

		Bundle extras = getIntent().getExtras();
		// The caller must pass "code" as a numeric string extra, or parsing fails here.
		code = Integer.valueOf(extras.getString("code"));

		if (code == 2) {
			// Updates are requested with zero interval and distance, but the listener ignores
			// them. They are removed in onDestroy.
			manager = (LocationManager) getSystemService(LOCATION_SERVICE);

			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0, 0, locListaner);
			Location loc = manager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no cached fix, the camera stays at its default and the user has to tap a point.
			if (loc != null) {
				LatLng coordinate = new LatLng(loc.getLatitude(), loc
						.getLongitude());

				onMapClick2(coordinate, loc.getLatitude(), loc.getLongitude());
			}

		} else {
			// Modes other than 2 open at a fixed point, zoom 11, with no marker and no lookup.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(55.798533, 49.122872)).zoom(11).build();
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newCameraPosition(cameraPosition);
			googleMap.animateCamera(cameraUpdate);
		}

		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvadr = (TextView) findViewById(R.id.tvadr);
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				latLng = point;
				// Clearing first keeps only the latest pick marked.
				googleMap.clear();
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				new ReverseGeocodingTask(getBaseContext())
						.execute(latLng);
				markerOptions = new MarkerOptions();
				markerOptions.position(latLng);
				googleMap.addMarker(markerOptions);
			}
		});
	}

	/**
	 * In mode 2 this hides the map and header and shows the found address, so porch and comment
	 * can be filled before submitMessage2. In mode 3 it returns the address immediately. Other
	 * codes do nothing.
	 */
	public void submitMessage(View V) {
		if (code == 2) {
			supportMapFragment.getView().setVisibility(View.GONE);
			l1.setVisibility(View.GONE);
			tvadr.setText(addressText);

		}
		if (code == 3) {

			Intent intentMessage = new Intent();
			intentMessage.putExtra("NAME_PLACE", addressText);
			setResult(RESULT_OK, intentMessage);
			finish();
		}
	}

	/**
	 * Returns all four values with RESULT_OK, whatever the last lookup left in addressText and
	 * coords.
	 */
	public void submitMessage2(View V) {
		Intent intentMessage = new Intent();
		intentMessage.putExtra("NAME_PLACE", addressText);
		intentMessage.putExtra("coords", coords);
		intentMessage.putExtra("porch", Porch.getText().toString());
		intentMessage.putExtra("comment", comment.getText().toString());
		setResult(RESULT_OK, intentMessage);
		finish();

	}

	private LocationManager manager;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// manager is only set in mode 2, hence the null check.
		if (manager != null) {
			manager.removeUpdates(locListaner);
		}
	}

	/**
	 * Same steps as the tap handler, but it zooms to 16 around lat and lng, which should match
	 * point.
	 */
	public void onMapClick2(LatLng point, double lat, double lng) {
		latLng = point;
		googleMap.clear();
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(lat, lng)).zoom(16).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cameraUpdate);
		new ReverseGeocodingTask(getBaseContext())
				.execute(latLng);
		markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		googleMap.addMarker(markerOptions);
	}

	private LocationListener locListaner = new LocationListener() {

		@Override
		public void onLocationChanged(Location argLocation) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * Runs the Geocoder lookup off the UI thread and posts the text back to tvLocation.
	 */
	private class ReverseGeocodingTask extends
			AsyncTask<LatLng, Void, String> {
		Context mContext;

		public ReverseGeocodingTask(Context context) {
			super();
			mContext = context;
		}

		// Finding address using reverse geocoding
		@Override
		protected String doInBackground(LatLng... params) {
			Geocoder geocoder = new Geocoder(mContext);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;
			// Set before the lookup, so coords matches the latest point even when no address is
			// found.
			coords = latitude + "," + longitude;

			List<Address> addresses = null;
			addressText = "";

			try {
				// Asks for at most one result. An IOException leaves addresses null, which falls
				// into the not-found branch.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				// Locality plus the first address line, with a leading space. For example,
				// locality "X" and line "Main 1" give " X, Main 1".
				addressText = String.format(" %s, %s",
						address.getLocality(),
						address.getMaxAddressLineIndex() >= 0 ? address
								.getAddressLine(0) : "");
			} else
				addressText = "не найдено";
			return addressText;
		}

		@Override
		protected void onPostExecute(String addressText) {

			// Adds a second, titled marker at the same position as the untitled one added after
			// the lookup started.
			markerOptions.title("отсюда");

			googleMap.addMarker(markerOptions);
			tvLocation.setText(addressText);
		}
	}
}
