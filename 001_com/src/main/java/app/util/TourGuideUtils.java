/*
 * Shows tour-guide highlights on an Activity through the tourguide library. It records in a
 * preference bitmask, "tourGuideDontShowFlag", which guides should stay hidden. The first flag
 * group are bits in that stored mask; the second group are options that turn off parts of one
 * guide built by Builder. Builder collects the anchor view, texts, gravity and options. show()
 * then checks the stored mask, may store this guide's bit with unviewable, and adds the click
 * technique, pointer, tooltip and overlay. initialize clears bits again so those guides can
 * reappear.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class TourGuideUtils {

	/** 수신인증번호 관리 */
	public static int FLAG_DONT_SHOW_USER_RECEIVER_MANAGE_CERT_NUMBER= 0x1;

	/** 사용자 메인 조회 */
	public static int FLAG_DONT_SHOW_USER_MAIN= 0x2;

	/** 사용자 수신인 등록 */
	public static int FLAG_DONT_SHOW_USER_REGISTER_RECEIVER= 0x4;

	/** 사용자 연결 floatingactionbutton */
	public static int FLAG_DONT_SHOW_USER_CONNECT_FAB= 0x8;

	/** 수신자 소환모드 */
	public static int FLAG_DONT_SHOW_RECEIVER_CONTROL_MODE= 0x10;

	/** 수신자 메인 */
	public static int FLAG_DONT_SHOW_RECEIVER_MAIN= 0x20;

	/** 사용자 화면 관리 */
	public static int FLAG_DONT_SHOW_USER_LOCK_SCREEN= 0x40;

	/**
	 * Options for Builder.flag; they reuse the bit values of the screen flags above but form a
	 * separate mask.
	 */
	public static int FLAG_NO_POINTER= 0x1;
	public static int FLAG_NO_TOOLTIP= 0x2;
	public static int FLAG_NO_OVERLAY= 0x4;
	public static int FLAG_NO_OVERLAY_OUTSIDE_CLOSE= 0x8;
	public static int FLAG_NO_WITH= 0x10;
	public static int FLAG_NO_PLAYON= 0x20;

	/**
	 * Background colour of every tooltip built by show().
	 */
	private static final int highlightColor= Color.parseColor("#e54d26");

	public static class Builder {

		private Activity activity;

		private String title;

		private String description;

		private int gravity;

		private View anchor;

		private int flag;

		/** Viewable 에 의하여 비노출일 경우 pointer, tooltip 및 overlay 가 구성되더라도 노출하지 않음 */
		private Viewable viewable;

		/**
		 * Instances come only from create, which sets the activity that show() uses.
		 */
		private Builder() {
		}

		/** 오버레이 클릭 시 가이드를 닫음 */
		private static void dismiss(tourguide.tourguide.TourGuide tourGuide, View v) {
			// The clicked view is ignored; any overlay click tears the whole guide down.
			tourGuide.cleanUp();
		}

		public static Builder create(Activity activity) {
			Builder builder= new Builder();
			builder.activity= activity;
			return builder;
		}

		public Builder component(View anchor) {
			this.anchor= anchor;
			return this;
		}

		public Builder description(String description) {
			this.description= description;
			return this;
		}

		public Builder flag(int flag) {
			this.flag= flag;
			return this;
		}

		public View getComponent() {
			return anchor;
		}

		public String getDescription() {
			return description;
		}

		public int getFlag() {
			return flag;
		}

		public int getGravity() {
			return gravity;
		}

		public String getTitle() {
			return title;
		}

		public Viewable getViewable() {
			return viewable;
		}

		public Builder gravity(int gravity) {
			this.gravity= gravity;
			return this;
		}

		public void setViewable(Viewable viewable) {
			this.viewable= viewable;
		}

		public tourguide.tourguide.TourGuide show() {

			// When the stored mask hides this guide, null is returned and nothing is built. With
			// flip set, the bit is stored before anything is displayed, so this guide appears only
			// once.
			if(this.viewable != null) {
				if(!TourGuideUtils.viewable(activity, viewable.flag)) {
					return null;
				}
				if(viewable.flip) {
					unviewable(activity, viewable.flag);
				}
			}

			tourguide.tourguide.TourGuide tourGuide= tourguide.tourguide.TourGuide.init(activity);

			// Each option bit that is set skips one part: here the CLICK technique, then pointer,
			// tooltip and overlay in turn.
			if(!BitUtils.bitwise(flag, FLAG_NO_WITH)) {
				tourGuide.with(tourguide.tourguide.TourGuide.Technique.CLICK);
			}

			if(!BitUtils.bitwise(flag, FLAG_NO_POINTER)) {
				tourGuide.setPointer(new tourguide.tourguide.Pointer());
			}

			if(!BitUtils.bitwise(flag, FLAG_NO_TOOLTIP)) {
				tourGuide.setToolTip(
						new tourguide.tourguide.ToolTip()
								.setTitle(title)
								.setDescription(description)
								.setBackgroundColor(highlightColor)
								.setShadow(true)
								.setGravity(gravity)
				);
			}

			if(!BitUtils.bitwise(flag, FLAG_NO_OVERLAY)) {
				tourguide.tourguide.Overlay overlay= new tourguide.tourguide.Overlay();
				// Unless FLAG_NO_OVERLAY_OUTSIDE_CLOSE is set, clicking the overlay cleans up the
				// guide.
				if(!BitUtils.bitwise(flag, FLAG_NO_OVERLAY_OUTSIDE_CLOSE)) {
					overlay.setOnClickListener(v -> dismiss(tourGuide, v));
				}
				tourGuide.setOverlay(overlay);
			}

			// playOn runs only with an overlay and a non-null anchor; otherwise the configured
			// guide is returned without being played.
			if(!BitUtils.bitwise(flag, FLAG_NO_PLAYON) && !BitUtils.bitwise(flag, FLAG_NO_OVERLAY) && anchor != null) {
				tourGuide.playOn(anchor);
			}

			return tourGuide;

		}

		public Builder title(String title) {
			this.title= title;
			return this;
		}

		/**
		 * Viewable 에 의하여 비노출일 경우 pointer, tooltip 및 overlay 가 구성되더라도 노출하지 않음
		 *
		 * @param viewable
		 */
		public Builder viewable(Viewable viewable) {
			this.viewable= viewable;
			return this;
		}

		/**
		 * Built through Viewable.builder(); its fields are private, but the enclosing Builder
		 * reads them directly, as nested classes may.
		 */
		@lombok.Builder(builderClassName= "ViewableBuilder", builderMethodName= "builder")
		public static class Viewable {

			/**
			 * Bit of the stored mask that decides whether this guide is shown.
			 */
			private int flag;

			/**
			 * When true, showing the guide sets its bit so it stays hidden afterwards.
			 */
			private boolean flip;

		}

	}

	public static void cleanUp(tourguide.tourguide.TourGuide... tourGuides) {

		// Null arrays and null entries are skipped, and each failure is printed so the remaining
		// guides are still cleaned up.
		if(tourGuides != null) {
			for(tourguide.tourguide.TourGuide tourGuide : tourGuides) {
				if(tourGuide != null) {
					try {
						tourGuide.cleanUp();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	public static void initialize(Context context, int flag) {
		// Clears the given bits so those guides can show again: a stored 0x6 with flag 0x2 becomes
		// 0x4; a missing value counts as 0.
		PreferenceUtils.put(context, "tourGuideDontShowFlag", PreferenceUtils.get(context).getInt("tourGuideDontShowFlag", 0) & ~flag);
	}

	public static void unviewable(Context context, int flag) {
		// Sets the given bits: a stored 0x4 with flag 0x40 becomes 0x44.
		PreferenceUtils.put(context, "tourGuideDontShowFlag", PreferenceUtils.get(context).getInt("tourGuideDontShowFlag", 0) | flag);
	}

	public static boolean viewable(Context context, int flag) {
		return !BitUtils.bitwise(PreferenceUtils.get(context).getInt("tourGuideDontShowFlag", 0), flag);
	}

}
