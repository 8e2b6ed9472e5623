/*
 * Shows a swipeable image guide, then either opens a main screen chosen by service type or just
 * finishes. create reads the intent flags and, from preferences, whether the guide was seen
 * before. updateUi picks the image set and wires the buttons, the pager and its dot indicator. If
 * the guide was seen before, closing is allowed at once; otherwise the close button and back stay
 * locked until the last page is reached, which canClose tracks. destroy records that the guide has
 * been seen.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StyleIds;
import app.config.ViewIds;
import app.util.ConversionUtils;
import app.util.PrefUtils;
import app.widget.GuidePagerAdapter;

import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;

public class IntroGuideActivity extends BaseActivity implements View.OnClickListener {

	private Button nextButton, prevButton, closeButton;
	private ViewPager pager;
	/**
	 * The adapter also drives the dot row, so page changes must be passed to it through
	 * updatePageItem.
	 */
	private GuidePagerAdapter indicator;

	private int serviceType;			// 서비스 타입
	private boolean redirectLogin;		// 로그인 리다이렉트 여부
	private boolean watchGuide;			// 워치 가이드
	private boolean safeAreaConnectGuide = false;	// 워치 안심구역 연결

	/**
	 * True only while the "showIntroGuide" preference is missing or still true, meaning the guide
	 * is being seen for the first time.
	 */
	private boolean showGuide;			// 가이드를 보여줘야 하는지 여부
	/**
	 * Back is ignored while this is false; set either for a repeat viewing or once the last page
	 * is shown.
	 */
	private boolean canClose;			// 가이드를 닫을 수 있는지 여부

	@Override
	protected void activityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	@Override
	protected void begin() {
	}

	@Override
	protected void create() {
		// A non-null target switches both the theme and, in updateUi, the intro image set (six
		// images instead of seven).
		if (app.getConfig().getTarget() != null) {
			setTheme(StyleIds.AppTheme_NoActionBar_Old);
		}

		setContentView(LayoutRes.activity_intro_guide);

		final Intent intent = getIntent();
		this.serviceType = intent.getIntExtra("serviceType", 0);
		this.redirectLogin = intent.getBooleanExtra("redirectLogin", false);
		this.watchGuide = intent.getBooleanExtra("watchGuide", false);
		this.safeAreaConnectGuide = intent.getBooleanExtra("safeAreaConnectGuide", false);

		final SharedPreferences prefs = PrefUtils.get(context);

		// 인트로 가이드를 처음 보는지 여부
		showGuide = prefs.getBoolean("showIntroGuide", true);
	}

	@Override
	public void destroy() {
		// Writes the seen flag once, on the first showing, whether or not the user reached the
		// last page.
		if (showGuide) {
			PrefUtils.put(context, "showIntroGuide", Boolean.FALSE);
		}
	}

	@Override
	protected void handleBroadcastMessage(final Context context, final Intent intent) {
	}

	@Override
	protected void handleMessage(final Message msg) {
	}

	@Override
	public void onBackPressed() {
		if (canClose) {
			proceedAfterGuide();
		}
	}

	@Override
	public void onClick(final View v) {
		// Only prev and next are registered with this listener; the default 0 would send any other
		// view back to the first page.
		int index = 0;
		if (v.getId() == ViewIds.nextBtn) {
			index = pager.getCurrentItem() + 1;
		} else if (v.getId() == ViewIds.prevBtn) {
			index = pager.getCurrentItem() - 1;
		}

		pager.setCurrentItem(index);
		// Refreshes the nav buttons for the new index.
		updateNavButtons(index);
	}

	@Override
	protected void pause() {
	}

	@Override
	protected void register() {
	}

	@Override
	protected void resume() {
	}

	@Override
	protected void updateUi() {
		prevButton = (Button) findViewById(ViewIds.prevBtn);
		nextButton = (Button) findViewById(ViewIds.nextBtn);

		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		closeButton = (Button) findViewById(ViewIds.closeBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				proceedAfterGuide();
			}
		});

		// 가이드를 이미 본 경우 바로 닫을 수 있도록 한다.
		if (!showGuide) {
			// Repeat viewing: closing is allowed without paging to the end.
			canClose = true;
			closeButton.setEnabled(true);
		}

		pager = (ViewPager) findViewById(ViewIds.pager);

		final int[] imageResIds;
		// redirectLogin takes priority over both guide flags and always shows the intro images;
		// watchGuide takes priority over safeAreaConnectGuide.
		if (redirectLogin) {
			if (app.getConfig().getTarget() != null) {
				imageResIds = new int[] {
						DrawableRes.img_introguide_01, DrawableRes.img_introguide_02,
						DrawableRes.img_introguide_03, DrawableRes.img_introguide_04,
						DrawableRes.img_introguide_05, DrawableRes.img_introguide_06
				};
			} else {
				imageResIds = new int[] {
						DrawableRes.img_introguide_01, DrawableRes.img_introguide_02,
						DrawableRes.img_introguide_03, DrawableRes.img_introguide_04,
						DrawableRes.img_introguide_05, DrawableRes.img_introguide_06, DrawableRes.img_introguide_07
				};
			}
		} else {
			if (watchGuide) {
				imageResIds = new int[] { DrawableRes.img_watch_guide_01, DrawableRes.img_watch_guide_02,
						DrawableRes.img_watch_guide_03, DrawableRes.img_watch_guide_04,
						DrawableRes.img_watch_guide_05};
			} else if (safeAreaConnectGuide) {
				imageResIds = new int[] {
						DrawableRes.img_safe_area_conect_guide_01, DrawableRes.img_safe_area_conect_guide_02,
						DrawableRes.img_safe_area_conect_guide_03
				};
			} else {
				if (app.getConfig().getTarget() != null) {
					imageResIds = new int[] {
							DrawableRes.img_introguide_01, DrawableRes.img_introguide_02,
							DrawableRes.img_introguide_03, DrawableRes.img_introguide_04,
							DrawableRes.img_introguide_05, DrawableRes.img_introguide_06
					};
				} else {
					imageResIds = new int[] {
							DrawableRes.img_introguide_01, DrawableRes.img_introguide_02,
							DrawableRes.img_introguide_03, DrawableRes.img_introguide_04,
							DrawableRes.img_introguide_05, DrawableRes.img_introguide_06, DrawableRes.img_introguide_07
					};
				}
			}
		}
		final LinearLayout pagerDots = (LinearLayout) findViewById(ViewIds.pagerDots);

		// The pager's page count comes from imageResIds, and updateNavButtons uses that count to
		// find the last page.
		indicator = GuidePagerAdapter.builder(this, imageResIds)
				.pagerDots(pagerDots)
				.dotActiveResId(DrawableRes.intro_guide_pager_dot_selected)
				.dotNoneResId(DrawableRes.intro_guide_pager_dot_none)
				.build();

		pager.setAdapter(indicator);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(final int state) {
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
				// Keeps the dots and the buttons in step when the user swipes instead of tapping.
				indicator.updatePageItem(position);
				updateNavButtons(position);
			}

		});

		// Tapping a dot jumps straight to that page; the two dp sizes are converted to pixels for
		// the current screen density.
		indicator.showPagerDotsIndicator(
				index -> goToPage(index),
				ConversionUtils.dpToPx(context, 10f),
				ConversionUtils.dpToPx(context, 4f)
		);
	}

	private void goToPage(int index) {
		pager.setCurrentItem(index);
		updateNavButtons(index);
	}

	private void proceedAfterGuide() {
		final Class<?> clz;
		// Service type 1 opens the user main screen and 2 the receiver main screen, but only when
		// not redirecting to login; any other case just closes the guide.
		if (serviceType == 1 && !redirectLogin) {
			clz = UserMainActivity.class;
		} else if (serviceType == 2 && !redirectLogin) {
			clz = ReceiverMainActivity.class;
		} else {
			finish();
			return;
		}

		final Intent intent = new Intent(this, clz);
		startActivity(intent);

		finish();
	}

	/**
	 * Trace with 7 pages: at position 6, 6 + 1 >= 7, so next is disabled and close is unlocked. At
	 * position 0, only prev is disabled and next is left as it was. A single-page guide hits the
	 * last-page branch first.
	 */
	private void updateNavButtons(final int position) {
		// 마지막 페이지
		if (position + 1 >= indicator.getCount()) {
			prevButton.setEnabled(true);
			nextButton.setEnabled(false);

			// 마지막 페이지까지 본 경우 닫기 허용
			if (!closeButton.isEnabled()) {
				canClose = true;
				closeButton.setEnabled(true);
			}
		} else if (position == 0) {
			prevButton.setEnabled(false);
		} else {
			prevButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
	}
}
