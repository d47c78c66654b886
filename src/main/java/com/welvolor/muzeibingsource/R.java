package com.welvolor.muzeibingsource;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f020000;
		public static final int ic_source=0x7f020001;
	}
	public static final class string {
		public static final int app_name=0x7f040000;
		public static final int source_description=0x7f040001;
		public static final int source_name=0x7f040002;
	}

    public static final class bool {
        public static final int isTablet =0x7f030000;
    }
}
