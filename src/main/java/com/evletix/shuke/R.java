package com.evletix.shuke;

public final class R {
	public static final class drawable {
		public static final int umeng_push_notification_default_large_icon = 0x7f020013;
		public static final int umeng_push_notification_default_small_icon = 0x7f020014;
	}

	public static final class id {
		public static final int notification_large_icon1 = 0x7f080010;
		public static final int notification_large_icon2 = 0x7f080014;
		public static final int notification_text = 0x7f080012;
		public static final int notification_title = 0x7f080011;
		public static final int upush_notification1 = 0x7f08000f;
		public static final int upush_notification2 = 0x7f080013;
	}

	public static final class layout {
		public static final int upush_notification = 0x7f040003;
	}
}
