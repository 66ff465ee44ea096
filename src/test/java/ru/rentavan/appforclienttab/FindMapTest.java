/*
 * Tests the map picker screen in both of its modes, using the device location and geocoder answer
 * set up by AppTestBase. Code "2" starts at the device's fix and, after two submits, returns the
 * place, porch and comment. Code "3" starts at a fixed view and returns the tapped place after a
 * single submit. The last test checks that the screen works without a last known fix and removes
 * its location listener when destroyed.
 */
package ru.rentavan.appforclienttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FindMapTest extends AppTestBase {

    /**
     * setup drives the activity through create, start and resume, so the map and its listeners
     * exist when the test reads them.
     */
    static ActivityController<FindMap> open(String code) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FindMap.class).putExtra("code", code);
        return Robolectric.buildActivity(FindMap.class, start).setup();
    }

    @Test
    public void picksTheDevicePlaceWithPorchAndComment() throws Exception {
        FindMap map = open("2").get();
        // The address label fills only after the geocoder answers; waitFor keeps the looper
        // running until it does.
        waitFor(() -> map.tvLocation.getText().length() > 0);
        assertEquals(" Казань, ул. Баумана, 1", text(map, R.id.tv_location));
        // In code "2" the camera centers at zoom 16 on the fix from setUpDevice.
        assertEquals(55.79, map.googleMap.camera.target.latitude, 1e-9);
        assertEquals(16f, map.googleMap.camera.zoom, 0f);
        MarkerOptions marker = map.googleMap.markers.get(0);
        assertEquals(49.12, marker.position.longitude, 1e-9);
        assertEquals("отсюда", marker.title);

        // The first submit is expected to hide the map and header and show the chosen address
        // above the porch and comment fields.
        map.submitMessage(null);
        assertEquals(View.GONE, map.supportMapFragment.getView().getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.l_head).getVisibility());
        assertEquals(" Казань, ул. Баумана, 1", text(map, R.id.tvadr));

        ((EditText) map.findViewById(R.id.editPorch)).setText("3");
        ((EditText) map.findViewById(R.id.editComment)).setText("код 45");
        map.submitMessage2(null);
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(" Казань, ул. Баумана, 1", result.getStringExtra("NAME_PLACE"));
        // The coordinates come from the device fix, not from a tap.
        assertEquals("55.79,49.12", result.getStringExtra("coords"));
        assertEquals("3", result.getStringExtra("porch"));
        assertEquals("код 45", result.getStringExtra("comment"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void picksAPlaceByNameWhereTheMapIsTapped() throws Exception {
        // Code "3" does not use the device fix: the camera opens at 55.798533 with zoom 11.
        FindMap map = open("3").get();
        assertEquals(55.798533, map.googleMap.camera.target.latitude, 1e-9);
        assertEquals(11f, map.googleMap.camera.zoom, 0f);

        // With an empty geocoder answer, a tap is expected to show the not-found text.
        DeviceGeocoder.answer.clear();
        map.googleMap.clickListener.onMapClick(new LatLng(55.7, 49.1));
        waitFor(() -> map.tvLocation.getText().length() > 0);
        assertEquals("не найдено", text(map, R.id.tv_location));

        // setUpDevice refills the geocoder answer. The wait then looks for text other than the
        // not-found message, because the label is already non-empty.
        setUpDevice();
        map.googleMap.clickListener.onMapClick(new LatLng(55.8, 49.2));
        waitFor(() -> !text(map, R.id.tv_location).equals("не найдено"));
        assertEquals(" Казань, ул. Баумана, 1", text(map, R.id.tv_location));
        // Both the camera and the single marker move to the tapped point, 55.8 here.
        assertEquals(55.8, map.googleMap.camera.target.latitude, 1e-9);
        assertEquals(55.8, map.googleMap.markers.get(0).position.latitude, 1e-9);

        // In code "3" one submit returns the place and closes the screen, with no porch form.
        map.submitMessage(null);
        assertEquals(" Казань, ул. Баумана, 1", shadowOf(map).getResultIntent().getStringExtra("NAME_PLACE"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void opensWithNoDeviceFixAndStopsListeningWhenClosed() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With no last known fix, the screen has no starting place and is expected to register one
        // listener for location updates.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        ActivityController<FindMap> screen = open("2");
        FindMap map = screen.get();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        // The tap supplies the place, so "55.8,49.2" is returned instead of a device fix.
        map.googleMap.clickListener.onMapClick(new LatLng(55.8, 49.2));
        waitFor(() -> map.tvLocation.getText().length() > 0);
        map.submitMessage(null);
        map.submitMessage2(null);
        assertEquals("55.8,49.2", shadowOf(map).getResultIntent().getStringExtra("coords"));
        // After destroy, no location listener may remain registered.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
