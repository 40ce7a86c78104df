package com.example.adhost;

import android.app.Activity;
import android.os.Bundle;

/** The example host app: one screen holding the SDK's banner from its layout. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout holds the SDK banner under the id banner, which callers look up.
		setContentView(R.layout.main);
	}
}
