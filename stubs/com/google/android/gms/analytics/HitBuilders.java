/*
 * Stand-in for Google Analytics' hit builders (an outside service): builds the fields of a
 * screen view hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("hitType", "screenview");
			return params;
		}
	}
}
