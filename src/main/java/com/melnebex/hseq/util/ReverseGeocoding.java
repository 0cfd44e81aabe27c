package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;

/**
 * Looks up, off the main thread, the country name of a position (latitude, longitude) and
 * hands it to the listener, in the app's current language.
 */
public class ReverseGeocoding extends AsyncTask<Double, Void, String> {

	public interface ReverseGeocodingListener {
		void onResultsFound(String result);

		void onFailure();
	}

	private Context context;
	private ReverseGeocodingListener listener;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(ReverseGeocodingListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Double... position) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(position[0], position[1], 1);
			if (addresses != null && !addresses.isEmpty())
				return addresses.get(0).getCountryName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String country) {
		if (listener == null)
			return;
		if (country != null)
			listener.onResultsFound(country);
		else
			listener.onFailure();
	}
}
