package com.belretia.app;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int hokm_native_icon_background = 2131099764;
		public static int hokm_native_navy = 2131099765;
	}

	public static final class drawable {
		private drawable() {}

		public static int hokm_native_icon = 2131230967;
		public static int hokm_native_icon_foreground = 2131230968;
		public static int hokm_native_icon_round = 2131230969;
		public static int hokm_native_launch = 2131230970;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int app_icon = 2131689472;
		public static int app_icon_round = 2131689473;
		public static int ic_launcher_background = 2131689474;
		public static int ic_launcher_foreground = 2131689475;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131820577;
	}

	public static final class style {
		private style() {}

		public static int BelreTiaLaunchTheme = 2131886404;
	}
}
