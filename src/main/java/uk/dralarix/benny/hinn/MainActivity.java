/*
 * Inflates activity_main and gives each of its two buttons a click listener that creates a new
 * Googleplay_ object and calls its runIntent with this activity.
 */
package uk.dralarix.benny.hinn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen: one button for this app's store page, one for the developer's apps.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.app_store_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new instance is made on every click, and nothing is kept between clicks.
				new Googleplay_1595159304_1edc714e50().runIntent(MainActivity.this);
			}
		});
		findViewById(R.id.developer_apps_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Googleplay_1595159304_349a8d7509().runIntent(MainActivity.this);
			}
		});
	}
}
