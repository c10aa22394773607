package com.daldalor.activities.intro;

import android.os.Bundle;
import android.view.View;

import com.daldalor.R;
import com.daldalor.activities.BaseActivity;

/**
 * The first screen of the first run, started on top of the tutorial. It shows the app's logo and
 * name; a tap closes it and reveals the tutorial.
 */
public class IntroActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		findViewById(R.id.introLayout).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
	}
}
