/*
 * Base for a full-screen view added straight to the WindowManager as a system-level overlay.
 * Subclasses supply the layout resource and the bindViews, onLayoutChanged and onUpdated hooks.
 * setUp inflates the layout into this view, lets the subclass bind it, and then adds the view to
 * the window only if the draw-overlay permission is granted; validAndAddView retries that add
 * later. update records the package name it is given and calls onUpdated. show and hide change
 * only visibility and leave the view attached to the window.
 */
package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.apache.log4j.Logger;

import app.util.ClickAnimUtils;
import app.util.DeviceUtils;
import app.util.PermissionUtils;

public abstract class BaseOverlayView extends BaseFrameLayout {
	protected final Logger log = Logger.getLogger(getClass());

	protected WindowManager windowManager;
	protected WindowManager.LayoutParams layoutParams;

	protected Context context;
	protected String runningPackageName;
	/**
	 * Set at the end of the first setUp. Only that first call applies the focus settings and
	 * starts the view hidden.
	 */
	protected boolean initialized;
	protected boolean hiding;
	/**
	 * True once windowManager.addView has run. validAndAddView checks it so the view is not added
	 * twice.
	 */
	protected boolean viewAdded;

	protected View contentView;
	protected int layoutResId;


	protected Animation fadeOutAnimation;
	protected Animation showAnimation;
	protected Animation hideAnimation;


	public BaseOverlayView(Context context, int layoutResId) {
		super(context);
		this.context = context;
		this.layoutResId = layoutResId;

		getSystemServices();
		initAnimations();
	}

	private void initAnimations() {
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setStartOffset(0);
		// Fades from fully opaque to fully transparent over 700 ms and speeds up toward the end.
		fadeOutAnimation.setDuration(700);

		showAnimation = ClickAnimUtils.createAlphaUpAnimation();
		hideAnimation = ClickAnimUtils.createAlphaDownAnimation();
	}

	private void getSystemServices() {
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	protected void addOverlayView() {
		// The params are rebuilt on every add, so the orientation is taken from the device state
		// at that moment.
		createLayoutParams();
		if (PermissionUtils.isDrawOverlay(this.context)) {
			// Without the overlay permission the view is not added and viewAdded stays false,
			// which leaves validAndAddView to add it later.
			windowManager.addView(this, layoutParams);
			viewAdded = true;
		}
	}

	protected abstract void onLayoutChanged();

	public void clearRunningPackageName() {
		this.runningPackageName = null;
	}

	protected void inflateLayout() {
		contentView = ((LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE))
				.inflate(layoutResId, this);
	}

	public void destroy() {
		log.info("destroy >> protect view");
		this.removeAllViews();
		// removeView needs the view to be attached to this window manager, so call this only after
		// a successful add.
		this.windowManager.removeView(this);
	}

	protected abstract void bindViews();

	protected void setUp() {
		if (!this.initialized) {
			this.requestFocus();
			this.setFocusableInTouchMode(true);
			this.setFocusable(true);
			// The view is hidden before any content is inflated, so it enters the window as GONE
			// and stays invisible until show is called.
			hide();
		}
		// The order matters: inflate first so bindViews can find the child views, then add, so the
		// window receives a fully bound view.
		inflateLayout();
		bindViews();
		addOverlayView();

		this.initialized = true;
	}

	protected void createLayoutParams() {
		// The window type comes from DeviceUtils, based on TYPE_SYSTEM_ALERT. The flags let the
		// overlay cover the whole screen, dim what is behind it, appear over the lock screen and
		// dismiss the keyguard.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DIM_BEHIND
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSLUCENT);

		// The orientation is fixed to the device's own orientation as reported by DeviceUtils, so
		// rotation does not rearrange the overlay.
		if(DeviceUtils.isPortraitDevice(context)){
			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else{
			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		// Hides the navigation bar in sticky immersive mode, so a swipe shows it only for a
		// moment.
		int uiOptions = SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		setSystemUiVisibility(getSystemUiVisibility() | uiOptions);
	}

	public String getRunningPackageName() {
		return runningPackageName;
	}

	protected abstract void onUpdated();

	public void hide() {
		if (getVisibility() != View.GONE) {
			this.setVisibility(View.GONE);
		}
		// Reset to false on every hide. Nothing in this class sets it to true, so isHiding reports
		// only what subclasses set.
		this.hiding = false;
	}

	public boolean isHiding() {
		return hiding;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Old children are discarded and the layout is inflated again for the new configuration,
		// so bindViews must rebind every view reference before onLayoutChanged runs.
		this.removeAllViews();
		inflateLayout();
		bindViews();

		onLayoutChanged();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void show() {
		if (getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}
	}

	public void update(String packageName) {
		this.runningPackageName = packageName;
		onUpdated();
	}

	public void validAndAddView() {
		if (PermissionUtils.isDrawOverlay(this.context) && !viewAdded) {
			addOverlayView();
		}
	}
}
