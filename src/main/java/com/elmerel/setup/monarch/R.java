package com.elmerel.setup.monarch;

/**
 *  Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
		public static final int setup_icon = 2130837504;
    }
    public static final class string {
		public static final int agent = 2130903055;
		public static final int cancel = 2130903043;
		public static final int cancelled = 2130903062;
		public static final int confirm = 2130903048;
		public static final int done = 2130903050;
		public static final int download = 2130903046;
		public static final int download_error = 2130903065;
		public static final int failed = 2130903051;
		public static final int finish = 2130903058;
		public static final int install_error = 2130903064;
		public static final int installed = 2130903049;
		public static final int intro = 2130903040;
		public static final int invalid = 2130903063;
		public static final int network = 2130903054;
		public static final int open_agent = 2130903057;
		public static final int open_game = 2130903056;
		public static final int permission = 2130903061;
		public static final int prepare = 2130903047;
		public static final int progress = 2130903070;
		public static final int ready = 2130903045;
		public static final int reset = 2130903071;
		public static final int resume = 2130903042;
		public static final int retry = 2130903044;
		public static final int root = 2130903059;
		public static final int root_found = 2130903068;
		public static final int root_missing = 2130903069;
		public static final int space = 2130903052;
		public static final int start = 2130903041;
		public static final int storage = 2130903060;
		public static final int unknown = 2130903053;
		public static final int unsupported = 2130903066;
		public static final int waiting = 2130903067;
    }
    public static final class style {
		public static final int SetupTheme = 2130968576;
    }
}
