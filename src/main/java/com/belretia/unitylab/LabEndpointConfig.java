package com.belretia.unitylab;

/**
 * Maps a notice's url to the in-app target it names.
 */
final class LabEndpointConfig {
	private LabEndpointConfig() {}

	/**
	 * Only ORIGIN + "/" + a listed target passes: "https://cardgame.example/shop" gives "shop". Any
	 * other scheme, host, path, query or trailing slash gives null.
	 */
	static String target(String url) {
		String prefix = LabAndroidControl.ORIGIN + "/";
		if (url == null || !url.startsWith(prefix)) {
			return null;
		}
		String name = url.substring(prefix.length());
		return name.matches("home|shop|rewards|support") ? name : null;
	}
}
