package com.appnexus.oas.mobilesdk.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the last network location into a country and postal code string.
 */
public class XLocationManager {

	private Context context;


	public XLocationManager(Context context) {

		this.context = context;
	}

	/**
	 * Returns "CC:postal", such as "US:10001", or "" on a geocoder IO failure. The last known
	 * location may be null, in which case "" is returned.
	 */
	public String getZipcode() {
		String countrycode = "";
		String postalcode = "";
		Geocoder coder;
		String zipcode = "";
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc == null) {
			return zipcode;
		}
		
		try {
			coder = new Geocoder(context, Locale.getDefault());
			// Asks for up to 20 address candidates.
			List<Address> addressList = coder.getFromLocation(loc.getLatitude(),
					loc.getLongitude(), 20);
			// take the first address that has a postal code
			for (int j = 0; j < 20 && j < addressList.size(); j++) {
				postalcode = addressList.get(j).getPostalCode();
				if (postalcode != null) {
					countrycode = addressList.get(j).getCountryCode();
					break;
				}

			}
			// If no candidate has a postal code, the result is "null:null" or ends in ":null".
			zipcode = countrycode + ":" + postalcode;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return zipcode;

	}

}
