package com.welronix.dragracingcar;

public final class R {
	private R() {}
	public static final class drawable {
        public static int unity_static_splash     = 0x7f070188;
        public static int ic_nhra_monochromatic   = 0x7f0700cc;
		private drawable(){}
	}
	public static final class mipmap {
        public static int app_icon = 0x7f0d0000;
        public static int app_icon_round = 0x7f0d0001;
        public static int ic_launcher_background = 0x7f0d0003;
        public static int ic_launcher_foreground = 0x7f0d0004;
		private mipmap(){}
	}
	public static final class string {	
        public static int app_name = 0x7f0f0024;
		private string(){}
	}	
}
