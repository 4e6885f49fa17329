// Stand-in for the uni-app host's UniModule (io.dcloud.feature.uniapp), which no registry serves:
// the base of a native module. The host sets mUniSDKInstance and forwards its Activity's hooks.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public class UniModule {
	/** The host's instance; its context is the host's Activity. */
	public Instance mUniSDKInstance;

	public static class Instance {
		private final Context context;
		public Instance(Context context) { this.context = context; }
		public Context getContext() { return context; }
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
	public void onActivityResume() {}
	public void onActivityStop() {}
	public void onActivityDestroy() {}
}
