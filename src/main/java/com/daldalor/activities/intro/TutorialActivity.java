package com.daldalor.activities.intro;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.fragments.SlideshowFragment;
import com.daldalor.models.intro.SlideshowData;

import java.util.ArrayList;

/**
 * Tutorial screen shown to the user. Only shown if it is the first time they
 * have ever launched the app.
 */
public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * setMargins takes pixels, so this is 16 px on each side, not 16 dp.
	 */
	private static final int				PAGER_DOT_MARGIN	= 16;

	private ViewPager						viewPager;
	private SlideshowPagerAdapter			slideshowPagerAdapter;
	private ArrayList<SlideshowData>		slideshowList;
	private LinearLayout					pagerDotsLayout;
	private LinearLayout					getStartedLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		pagerDotsLayout = (LinearLayout) findViewById(R.id.pagerDotsLayout);
		getStartedLayout = (LinearLayout) findViewById(R.id.getStartedLayout);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));

			actionBar.setCustomView(v);
		}

		// Set up the list of slideshow data, and add it to the pager adapter
		slideshowList = new ArrayList<SlideshowData>();
		// Page order follows list order, and the list size sets both the page count and the number
		// of dots.
		slideshowList.add(new SlideshowData(R.drawable.slide01, R.drawable.icn_step1, getString(R.string.slide_1_message)));
		slideshowList.add(new SlideshowData(R.drawable.slide03, R.drawable.icn_step2, getString(R.string.slide_2_message)));
		slideshowList.add(new SlideshowData(R.drawable.slide02, R.drawable.icn_step3, getString(R.string.slide_3_message)));
		slideshowList.add(new SlideshowData(R.drawable.slide04, R.drawable.icn_step4, getString(R.string.slide_4_message)));
		slideshowList.add(new SlideshowData(R.drawable.slide05, R.drawable.icn_step5, getString(R.string.slide_5_message)));

		// Set up the pager adapter, and set up the view pager
		slideshowPagerAdapter = new SlideshowPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(slideshowPagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Set up the pager dots
		setupPagerDots();

		// IntroActivity is started on top of the tutorial as soon as the tutorial is built. The
		// tutorial becomes visible when the user returns from it.
		Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
		startActivity(intent);
	}

	/**
	 * Use the slideshow list to add ImageViews to the horizontal pager dots
	 * layout.
	 */
	private void setupPagerDots()
	{
		// One LayoutParams instance is shared by every dot.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(PAGER_DOT_MARGIN, PAGER_DOT_MARGIN, PAGER_DOT_MARGIN, PAGER_DOT_MARGIN);

		for (int i = 0; i < slideshowList.size(); i++)
		{
			ImageView dotView = new ImageView(this);
			// The first dot starts lit because the pager opens on page 0, and onPageSelected is
			// not called for that initial page.
			dotView.setImageResource(i == 0 ? (R.drawable.tutorial_dot_on) : R.drawable.tutorial_dot_off);
			dotView.setLayoutParams(layoutParams);

			pagerDotsLayout.addView(dotView);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// No implementation needed
	}

	/**
	 * When a page is selected, mark it using the pager dot, or the getStarted
	 * button.
	 */
	@Override
	public void onPageSelected(int position)
	{
		// On the last page the dots are hidden, so they keep the highlight from the page before
		// until the user swipes back.
		if (position == slideshowList.size() - 1)
		{
			// Show the "Get Started" button instead of page dots on last slide
			getStartedLayout.setVisibility(View.VISIBLE);
			pagerDotsLayout.setVisibility(View.GONE);
		}
		else
		{
			// On all other slides, show the page dots
			getStartedLayout.setVisibility(View.GONE);
			pagerDotsLayout.setVisibility(View.VISIBLE);

			for (int i = 0; i < slideshowList.size(); i++)
			{
				// Assumes child i of the dots layout is the dot for page i, which is how
				// setupPagerDots adds them.
				ImageView dotView = (ImageView) pagerDotsLayout.getChildAt(i);

				if (i == position)
				{
					dotView.setImageResource(R.drawable.tutorial_dot_on);
				}
				else
				{
					dotView.setImageResource(R.drawable.tutorial_dot_off);
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// No implementation needed
	}

	/**
	 * When "Get Started" button is pressed, launch the map activity
	 */
	public void getStartedClicked(View view)
	{
		Intent intent = new Intent(getApplicationContext(), MapActivity.class);
		startActivity(intent);

		// Start next activity, but then finish this one
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Class used to hold slideshow items for the tutorial user
	 */
	private class SlideshowPagerAdapter extends FragmentStatePagerAdapter
	{
		public SlideshowPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// FragmentStatePagerAdapter may destroy pages and ask for them again, so a new
			// fragment is built on every call.
			SlideshowFragment fragment = new SlideshowFragment();
			fragment.setSlideshowData(slideshowList.get(position));
			return fragment;
		}

		@Override
		public int getCount()
		{
			return slideshowList.size();
		}
	}
}
