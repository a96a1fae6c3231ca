package glnk.client;

import android.app.Application;

import glnk.rt.MyRuntime;

/**
 * Application base of an app that uses the SDK: hands the application context to the native
 * library once the CPU is supported.
 */
public class AppClient extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// On an unsupported CPU the native library never receives the context.
		if (MyRuntime.supported()) {
			MyRuntime.setAVContext(getApplicationContext());
		}
	}
}
