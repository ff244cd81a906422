/*
 * Callback the host app registers through AdService.setOnInstallReceive, receiving a context and
 * an intent.
 */
package cn.belvovan.callbacks;

import android.content.Context;
import android.content.Intent;

/**
 * Told by the SDK when an app that one of its ads downloaded has been installed.
 */
public interface OnInstallReceive {

	void onReceive(Context context, Intent intent);
}
