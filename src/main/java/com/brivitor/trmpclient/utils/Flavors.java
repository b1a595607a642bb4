/*
 * Holds build-variant hooks; here most are logging stubs or fixed answers. The real decisions are
 * whether this is the Amazon build, read from the install_source string resource, and whether
 * images may load; OtherApps loads only outside the Amazon build.
 */
package com.brivitor.trmpclient.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brivitor.trmpclient.App;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;

public class Flavors {

	/**
	 * -1 means not yet read, 1 Amazon, 0 not; only a stored 1 skips rereading the resource.
	 */
	private static int isAmazon = -1;

	public static void onMainActivityStarted(Activity activity){
		if (!isAmazonVersion(activity)) {
			new OtherApps(activity).load();
		}
	}

	public static void checkUpd(Activity activity) {// dummy
		Log.d("toramp","dummy flavor");
	}

	public static void hideDisabledItems(Object nothing) {
		Log.d("toramp","dummy flavor");
	}

	public static void supportProject(Object nothing) {
		Log.d("toramp","dummy flavor");
	}

	public static void supportProjectHide(Object nothing) {
		Log.d("toramp","dummy flavor");
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode,
												  String[] permissions, int[] grantResults) {
	}

	public static boolean isAdsEnabled() {
		return true;
	}

	public static boolean isImagesAllow(){
		if (isAmazonVersion(App.getContext())) return true;
		// Outside Amazon builds, images load when the user is authorized, it is not the first run,
		// the source is "nash" or "yandex", or over 300000 ms (five minutes) have passed since
		// install_time.
		return ((MainActivity.isAutorized()) || (!MainActivity.firstRun)
				|| App.getContext().getString(R.string.install_source).equals("nash")
				|| Sets.getInstance().mContext.getString(R.string.install_source).equals("yandex")
				|| (Sets.has("install_time") && (System.currentTimeMillis()
				- Sets.getLong("install_time", 0)) > 300000));
	}

	public static boolean isAmazonVersion(Context context) {
		if (isAmazon>0){
			return (isAmazon==1);
		}
		boolean amazon = context.getResources().getString(R.string.install_source).equals("amazon");
		isAmazon = amazon ? 1 :0 ;
		return amazon;
	}

	public static boolean isStoreVersion() {
		return true;
	}


}
