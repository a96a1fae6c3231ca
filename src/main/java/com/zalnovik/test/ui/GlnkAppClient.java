/*
 * Subclass of AppClient whose onCreate only calls the superclass.
 */
package com.zalnovik.test.ui;

import glnk.client.AppClient;

public class GlnkAppClient extends AppClient {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
