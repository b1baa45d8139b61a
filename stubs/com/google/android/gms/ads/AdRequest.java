// Stand-in for the ad service's request: it only keeps the test devices it is given.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	final List<String> mListTestDevices;

	AdRequest(List<String> listTestDevices) {
		mListTestDevices = listTestDevices;
	}

	public static final class Builder {
		final List<String> mListTestDevices = new ArrayList<String>();

		public Builder addTestDevice(String strDeviceId) {
			mListTestDevices.add(strDeviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(mListTestDevices);
		}
	}
}
