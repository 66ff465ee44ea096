/*
 * Binds Movie rows into list_row views for a ListView, reusing recycled row views and loading each
 * thumbnail through the app-wide Volley image loader.
 */
package ru.rentavan.appforclienttab.adater;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import ru.rentavan.appforclienttab.R;
import ru.rentavan.appforclienttab.app.AppController;
import ru.rentavan.appforclienttab.model.Movie;

public class CustomListAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Kept by reference and not copied, so the adapter always reads the caller's current list.
	 */
	private List<Movie> movieItems;

	public CustomListAdapter(Activity activity, List<Movie> movieItems) {
		this.activity = activity;
		this.movieItems = movieItems;
	}

	@Override
	public int getCount() {
		return movieItems.size();
	}

	@Override
	public Object getItem(int location) {
		return movieItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed. Every field below is set on each
		// call, so a reused row never keeps the previous item's data.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		}
		// Each call looks up the same Movie that getItem returns for this position.
		Movie m = movieItems.get(position);

		((NetworkImageView) convertView.findViewById(R.id.thumbnail)).setImageUrl(
				m.getThumbnailUrl(), AppController.getInstance().getImageLoader());
		((TextView) convertView.findViewById(R.id.title)).setText(m.getTitle());
		((TextView) convertView.findViewById(R.id.rating)).setText(m.getRating());
		((TextView) convertView.findViewById(R.id.genre)).setText(TextUtils.join(", ", m.getGenre()));
		((TextView) convertView.findViewById(R.id.releaseYear)).setText(m.getYear());

		// Returns the same view that was passed in, whenever one was passed.
		return convertView;
	}
}
