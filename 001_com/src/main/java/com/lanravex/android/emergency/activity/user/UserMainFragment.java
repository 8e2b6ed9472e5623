/*
 * Runs the user's main screen: a hold-to-trigger emergency button with a countdown, a cancel
 * button that asks the server to cancel an alarm, a play-signal toggle, and a grid of feature
 * shortcuts chosen from feature flags and the configured target. initView builds the full menu and
 * wires every widget; updateServiceUi later filters that menu by the current sub product and turns
 * the call button on or off from the stored receiver count. One CountdownHandler drives the
 * per-second countdown and also runs the delayed tour-guide setup, so clearing it cancels both.
 * The host must be a UserMainActivity that implements CompletionListener, and it is notified once
 * the view is built.
 */
package com.lanravex.android.emergency.activity.user;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.TourGuide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AnimIds;
import app.config.FeatureFlags;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.PublicBroadcastToaster;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.lanravex.android.emergency.ui.SelectorImageView;
import com.google.gson.JsonObject;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.ActivityUtils;
import app.util.AppHelper;
import app.util.BitUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.IntentLauncher;
import app.util.PrefUtils;
import app.util.TourGuideUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class UserMainFragment extends BaseUserFragment {
    
    /**
     * Implemented by the host activity: onAttach casts the activity to it, and onCreateView calls
     * it after initView has finished building the view.
     */
    public interface CompletionListener {
        void onCompleted(Fragment f);
    }

    /**
     * Kinds of grid entries. The grid click handler maps each kind to a navigation action, and
     * updateServiceUi filters entries by comparing their ordinals.
     */
    private enum MenuType {
        SafeReturn, ShareLocation, Destination, TextReport, Receiver, Settings, UserInfo, ControlLog, Security
    }

    private UserMainActivity mainActivity;
    private EmergencyApplication appContext;
    private ImageView emergencyCallButton;
    private ImageView drawerIcon;
    private LinearLayout menuIconLayout;
    private LinearLayout playSignalLayout;
    private ImageView playSignalStatusImage;
    private TextView sosDescText;
    private LinearLayout addReceiverLayout;
    private TextView playSignalStatusText;
    private GridView gridView;
    private LinearLayout settingsButtonLayout;
    private TextView countText;
    private SelectorImageView cancelButton;
    private ProgressDialog progressDialog;
    private Vibrator vibrator;
    private CompletionListener listener;
    private MenuAdapter menuAdapter;
    /**
     * The full menu built by initView. It is never filtered in place, so each updateServiceUi call
     * filters from the complete set again.
     */
    private final List menuItems = new ArrayList();
    /**
     * The grid adapter's backing list. ArrayAdapter keeps this same list object, so clearing or
     * refilling it and then calling notifyDataSetChanged redraws the grid.
     */
    private final ArrayList visibleMenuItems = new ArrayList();
    /**
     * Seconds left before the emergency call fires. beginEmergencyCountdown sets it and each
     * handler tick decrements it.
     */
    private final AtomicInteger countdown = new AtomicInteger(0);
    /**
     * Shared by the countdown ticks and the delayed tour-guide runnable, so
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new CountdownHandler(this);
    private TourGuide countTour, moreMenuTour, receiverTour;

    /**
     * Needs mainActivity and appContext to be set already; onCreateView assigns them before
     * calling this.
     */
    protected void initView(View view) {
        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setCancelable(false);

        vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Cleared first so that building the view again does not add the same entries twice.
        visibleMenuItems.clear();

        if (BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                FeatureFlags.FeatureFlag.SafeReturn)) {
            visibleMenuItems.add(new MenuItem(MenuType.SafeReturn,
                    getString(StringRes.src_f_um_safereturn),
                    DrawableRes.icon_main_1, "#09A9FF"));
        }
        if (BitUtils.bitwise(appContext.getConfig().getFeatureFlags(),
                FeatureFlags.FeatureFlag.SecurityEnabled)) {
            visibleMenuItems.add(new MenuItem(MenuType.Security,
                    getString(StringRes.src_f_um_security),
                    DrawableRes.icon_main_7, "#6A6A6A"));
        }
        // With no target configured, Text report comes before Destination and a Control log entry
        // is added at the end. Otherwise Destination comes first and there is no Control log.
        // Example: with both flags set and no target, the order is SafeReturn, Security,
        // TextReport, Destination, Receiver, ControlLog.
        if (appContext.getConfig().getTarget() == null && TextUtils.isEmpty(appContext.getConfig().getTarget())) {
            visibleMenuItems.add(new MenuItem(MenuType.TextReport,
                    getString(StringRes.src_f_um_text_report),
                    DrawableRes.icon_main_4, "#673BB7"));
            visibleMenuItems.add(new MenuItem(MenuType.Destination, getString(StringRes.src_f_um_manage_dest),
                    DrawableRes.icon_main_3, "#3E51B1"));
        } else {
            visibleMenuItems.add(new MenuItem(MenuType.Destination, getString(StringRes.src_f_um_manage_dest),
                    DrawableRes.icon_main_3, "#3E51B1"));
            visibleMenuItems.add(new MenuItem(MenuType.TextReport,
                    getString(StringRes.src_f_um_text_report),
                    DrawableRes.icon_main_4, "#673BB7"));
        }

        visibleMenuItems.add(new MenuItem(MenuType.Receiver,
                getString(StringRes.src_f_um_rmanage_receiver),
                DrawableRes.icon_main_5, "#4BAA50"));
        
        if (appContext.getConfig().getTarget() == null && TextUtils.isEmpty(appContext.getConfig().getTarget())) {
            visibleMenuItems.add(new MenuItem(MenuType.ControlLog, getString(StringRes.src_f_um_control_log),
                    DrawableRes.icon_main_6, "#6A6A6A"));
        }

        // Keeps a copy of the full list in menuItems before the grid is bound to visibleMenuItems.
        menuItems.clear();
        menuItems.addAll(visibleMenuItems);

        playSignalLayout = (LinearLayout) view.findViewById(ViewIds.playSignalLayout);
        playSignalLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isPlaySignalAndStop returns true, the status is shown as off here.
                // Otherwise a play-signal request is only broadcast, and this handler leaves the
                // status text unchanged.
                if (mainActivity.isPlaySignalAndStop()) {
                    updatePlaySignal(false);
                } else {
                    PublicBroadcastToaster.sendBroadcast(mainActivity,
                            new Intent("com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL"));
                }
            }
        });

        menuIconLayout = (LinearLayout) view.findViewById(ViewIds.menuIconLayout);
        menuIconLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TourGuideUtils.cleanUp(moreMenuTour);
                mainActivity.openNavigationView();
            }
        });

        drawerIcon = (ImageView) view.findViewById(ViewIds.menuIcon);
        countText = (TextView) view.findViewById(ViewIds.countText);
        sosDescText = (TextView) view.findViewById(ViewIds.sosDescText);

        // sosDescText must already be bound, because this call writes the countdown description
        // into it.
        updateEmergencyCallWidgetCount();

        final Animation shakeAnimation = AnimationUtils.loadAnimation(mainActivity, AnimIds.shake);
        // The shake repeats until resetEmergencyCallUi calls clearAnimation.
        shakeAnimation.setRepeatCount(Animation.INFINITE);

        emergencyCallButton = (ImageView) view.findViewById(ViewIds.emergencyCallBtn);
        // The button is forced visible here only while the emergency call status is new; otherwise
        // the layout's own visibility stays.
        if (UserMainService.isEmergencyCallNew(mainActivity)) {
            emergencyCallButton.setVisibility(View.VISIBLE);
        }

        // onDown starts both the shake and the countdown at the first touch. Returning true there
        // and in onScroll marks the down event and any drag as handled by the detector.
        final GestureDetector detector = new GestureDetector(mainActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                emergencyCallButton.startAnimation(shakeAnimation);
                beginEmergencyCountdown();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }
        });

        emergencyCallButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events the detector consumes return here. An up or cancel event that it does not
                // consume falls through to the reset, so lifting the finger before the countdown
                // ends stops the call.
                if (detector.onTouchEvent(event))
                    return true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        resetEmergencyCallUi();
                        return true;
                    default:
                        return false;
                }
            }
        });

        addReceiverLayout = (LinearLayout) view.findViewById(ViewIds.addInitReceiverLayout);

        cancelButton = (SelectorImageView) view.findViewById(ViewIds.cancelEmergencyCallBtn);
        // Shown only while an emergency call is in the new state; updateEmergencyCallStatus
        // toggles it afterwards.
        cancelButton.setVisibility(UserMainService.isEmergencyCallNew(mainActivity) ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                        .setMessage(StringRes.src_f_um_confirm_cancel_emergency_alarm)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cancel request is sent only after the user confirms the
                                // dialog.
                                requestEmergencyCancel();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).create();
                 
                DialogUtils.show(mainActivity, dialog);
            }
        });

        gridView = (GridView) view.findViewById(ViewIds.gridView);
        menuAdapter = new MenuAdapter(LayoutRes.fragment_user_main_grid_item, visibleMenuItems);
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {
                // Positions index the filtered visibleMenuItems, not the full menuItems list.
                MenuItem item = (MenuItem) menuAdapter.getItem(position);
                switch (item.getType()) {
                    case Destination:
                        mainActivity.onNavigationItemSelected(ViewIds.destinationSettingsAction);
                        break;
                    case Receiver:
                        // 모든 TourGuide Clean up
                        TourGuideUtils.cleanUp(receiverTour, moreMenuTour);
                        mainActivity.onNavigationItemSelected(ViewIds.receiverManageAction);
                        break;
                    case Settings:
                        mainActivity.onNavigationItemSelected(ViewIds.settingsAction);
                        break;
                    case UserInfo:
                        startActivity(new Intent(mainActivity, UserInfoActivity.class));
                        break;
                    case ControlLog:
                        mainActivity.onNavigationItemSelected(ViewIds.controlLogAction);
                        break;
                    case TextReport:
                        mainActivity.onNavigationItemSelected(ViewIds.textReportAction);
                        break;
                    case SafeReturn:
                        mainActivity.onNavigationItemSelected(ViewIds.safeReturnAction);
                        break;
                    case Security:
                        mainActivity.startSecurityCheck();
                        break;
                    case ShareLocation:
                        mainActivity.onNavigationItemSelected(ViewIds.shareLocationAction);
                        break;
                }
            }
        });

        playSignalStatusText = (TextView) view.findViewById(ViewIds.playSignalStatusText);
        playSignalStatusImage = (ImageView) view.findViewById(ViewIds.playSignalStatusImage);

        settingsButtonLayout = (LinearLayout) view.findViewById(ViewIds.settingsBtn);
        settingsButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mainActivity.switchReceiverMain();
            }
        });

        ImageView bottomLogo = (ImageView) view.findViewById(ViewIds.bottomLogoImage);
        // A resource id of zero means there is no bottom logo, so the image is neither shown nor
        // made clickable.
        if (appContext.getExternalResources().getUserMainBottomLogoResourceId() != 0) {
            bottomLogo.setBackgroundResource(appContext.getExternalResources().getUserMainBottomLogoResourceId());
            bottomLogo.setVisibility(View.VISIBLE);
            bottomLogo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no home URL configured, tapping the logo does nothing.
                    if (appContext.getExternalResources().getHomeWebSiteUrl() != null) {
                        IntentLauncher.goUrlExternalWebBrowser(mainActivity, appContext.getExternalResources().getHomeWebSiteUrl());
                    }
                }
            });
        }

        // The ad banner is wired up unless the target equals one specific value (compared
        // case-insensitively) or the OrgMode flag is set.
        if (!"gimcheon".equalsIgnoreCase(appContext.getConfig().getTarget()) &&
                !BitUtils.bitwise(appContext.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.OrgMode)) {
            ImageView adImageView = (ImageView) view.findViewById(ViewIds.adImageView);
            adImageView.setOnClickListener(view1 -> openAdPage(view1));

            AnimationDrawable animationDrawable = AppHelper.getAdDrawable(mainActivity, true, 5000);
            adImageView.setImageDrawable(animationDrawable);

            // An AnimationDrawable does not play until it is started explicitly.
            animationDrawable.start();
        }

        // Called last so that emergencyCallButton, menuIconLayout and gridView are already bound
        // when the tours anchor to them.
        showTourGuide();
    }

    /**
     * Shows the countdown tour on the call button. Only when that tour comes back non-null does it
     * schedule, 500 ms later, the more-menu tour and the receiver tour, both on the same handler.
     */
    private void showTourGuide() {

        countTour = TourGuideUtils.Builder.create(mainActivity)
                .description(getEmergencyCallWidgetCountString())
                .component(emergencyCallButton)
                .viewable(TourGuideUtils.Builder.Viewable.builder().flag(TourGuideUtils.FLAG_DONT_SHOW_USER_MAIN).flip(true).build())
                .show();

        if ( countTour != null ) {
            // Receiver 등록 TourGuide 와 같이
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs after a delay, by which time the fragment may no longer be
                    // usable, so this check comes before any view is touched.
                    if ( ActivityUtils.isSafe(UserMainFragment.this) ) {
                        moreMenuTour = TourGuideUtils.Builder.create(mainActivity)
                                .description(getString(StringRes.src_a_rm_tour_guide_left_menu_more_btn))
                                .component(menuIconLayout)
                                .flag(TourGuideUtils.FLAG_NO_WITH | TourGuideUtils.FLAG_NO_OVERLAY)
                                .show()
                                .playOn(menuIconLayout);

                        receiverTour = TourGuideUtils.Builder.create(mainActivity)
                                .description(
                                        getString(StringRes.src_f_um_tour_guide_main_receiver_manage))
                                .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                .component(menuIconLayout)
                                .flag(TourGuideUtils.FLAG_NO_WITH | TourGuideUtils.FLAG_NO_OVERLAY)
                                .show();

                        // Tapping the receiver tour's overlay dismisses both of the delayed tours
                        // together.
                        receiverTour.setOverlay(new Overlay().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TourGuideUtils.cleanUp(moreMenuTour, receiverTour);
                            }
                        }));

                        // 수신자 등록 툴팁을 그리드 뷰쪽에 위치 시키기
                        if ( gridView != null ) {
                            View view = null;
                            // Picks the cell that anchors the receiver tooltip. With more than 5
                            // items it uses child 4 (the fifth cell); with 1 to 5 items it uses
                            // child 1. With exactly one item, getChildAt(1) returns null and the
                            // tooltip stays on the menu icon.
                            if (gridView.getCount() > 5) {
                                view = gridView.getChildAt(4);
                            } else if ( gridView.getCount() > 0 ) {
                                view = gridView.getChildAt(1);
                            }
                            if (view != null) {
                                receiverTour.playOn(view);
                            }
                        }
                    }
                }
            }, 500);

        }

    }

    public void newSyncRequestChecker() {

        // Returns early when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }

        boolean isNew = PrefUtils.get(mainActivity).getBoolean("newNoticeSyncRequest", false);

        // A true preference flag is enough. The database sync count is checked only when the flag
        // is false and the device is a receiver-type service.
        if (isNew == false) {
            if (DeviceSession.isServiceTypeReceiver(mainActivity)) {
                int count = EmergencyDatabaseDao.getReceiverDeviceMessageSyncCount(mainActivity);
                isNew = count > 0 ? true : false;
            }
        }
        drawerIcon.setImageResource(isNew ? DrawableRes.ic_drawer_new2 : DrawableRes.ic_drawer);
    }

    public void updateServiceUi() {
        if ( getActivity() == null || getActivity().isFinishing() )
            return;

        // Defaults to -1 when the count was never stored. Only a stored 0 can disable the call
        // button.
        int currentReceiverCount = PrefUtils.get(mainActivity).getInt("currentReceiverCount", -1);
        logger.debug("current receiver count >> " + currentReceiverCount);

        // The call button is locked and the add-receiver prompt shown only when all three hold: no
        // default org, not the demo package, and zero receivers.
        if (appContext.getConfig().getDefaultOrgId() == null &&
                !mainActivity.getPackageName().equals("com.lanravex.android.emergency.demo.user") &&
                currentReceiverCount == 0) {
            emergencyCallButton.setEnabled(false);
            addReceiverLayout.setEnabled(true);
            addReceiverLayout.setVisibility(View.VISIBLE);
            addReceiverLayout.setOnClickListener(view -> openReceiverManage(view));


            if ( countTour == null ) { // 위에 emergency 카운팅을 보여주지 않는 경우도 있어서 체크
                TourGuideUtils.Builder.create(mainActivity)
                        .description(getString(StringRes.src_f_um_required_receiver_info))
                        .component(addReceiverLayout)
                        .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                        .viewable(TourGuideUtils.Builder.Viewable.builder().flag(TourGuideUtils.FLAG_DONT_SHOW_USER_REGISTER_RECEIVER).flip(true).build())
                        .show();
            }
        } else {
            emergencyCallButton.setEnabled(true);
            addReceiverLayout.setEnabled(false);
            addReceiverLayout.setVisibility(View.GONE);
        }

        String productId = DeviceSession.getCurrentSubProductId(mainActivity);
        logger.debug("current sub product id = >> " + productId);

        List subProductMenuItems = new ArrayList();
        // With a null product id nothing is copied, so the grid ends up empty.
        if (productId != null) {
            Iterator itr = menuItems.iterator();
            while (itr.hasNext()) {
                MenuItem item = (MenuItem) itr.next();
                // The lite subscription keeps only TextReport and Receiver; every other product
                // keeps all items. Example: from SafeReturn, Security, TextReport, Destination,
                // Receiver, ControlLog the lite product leaves TextReport, Receiver.
                if (productId.equals("mvno_ghs_lite_subscribe")) {
                    if (item.getType().ordinal() != MenuType.TextReport.ordinal() && item.getType().ordinal() != MenuType.Receiver.ordinal()) {
                        continue;
                    } else {
                        subProductMenuItems.add(item);
                        continue;
                    }
                }
                subProductMenuItems.add(item);
            }
        }

        // The contents are replaced in place rather than the field being reassigned, because the
        // adapter holds this exact list.
        visibleMenuItems.clear();
        visibleMenuItems.addAll(subProductMenuItems);

        menuAdapter.notifyDataSetChanged();

        gridView.setVisibility(View.VISIBLE);
    }

    public String getEmergencyCallWidgetCountString() {
        // Falls back to 3 seconds when no count is stored; beginEmergencyCountdown reads the same
        // key with the same default.
        int count = PrefUtils.get(PrefUtils.def(mainActivity)).getInt("beginEmergencyCallWidgetCount", 3);
        return getString(StringRes.layout_f_um_emergency_alarm_info, count);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement CompletionListener.
        listener = (CompletionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before initView, which depends on both mainActivity and appContext.
        mainActivity = (UserMainActivity) getActivity();
        appContext = (EmergencyApplication) mainActivity.getApplicationContext();

        View view = inflater.inflate(LayoutRes.fragment_user_main, container, false);
        initView(view);
        // Fires on every view creation, after all widgets are bound.
        listener.onCompleted(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending countdown ticks and the delayed tour runnable so that neither touches
        // views after they are destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus status) {
        // Only the new-call state shows the cancel button. The begin, end and normal states hide
        // it, and any other status leaves it as it is.
        if (status == UserNotificationCenter.NotificationStatus.EmergencyCallStatusNew) {
            cancelButton.setVisibility(View.VISIBLE);
        } else if ( status == UserNotificationCenter.NotificationStatus.BeginEmergencyCall ||
                status == UserNotificationCenter.NotificationStatus.EndEmergencyCall ||
                status == UserNotificationCenter.NotificationStatus.EmergencyCallStatusNormal ) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void updateEmergencyCallWidgetCount() {
        sosDescText.setText(getEmergencyCallWidgetCountString());
    }

    public void updatePlaySignal(boolean isPlayOn) {

        if (isPlayOn) {
            playSignalStatusText.setText(getString(StringRes.src_f_um_play_signal_on));
            playSignalStatusImage.setImageResource(DrawableRes.icon_btn_on);
        } else {
            playSignalStatusText.setText(getString(StringRes.src_f_um_play_signal_off));
            playSignalStatusImage.setImageResource(DrawableRes.icon_btn_off);
        }
    }

    /**
     * Example with the default 3: the text shows 3, ticks after 1 s and 2 s show 2 and 1, and the
     * tick after 3 s reaches 0 and sends the call. Releasing the button before then resets
     * everything.
     */
    private void beginEmergencyCountdown() {
        int count = PrefUtils.get(PrefUtils.def(mainActivity)).getInt("beginEmergencyCallWidgetCount", 3);
        countdown.set(count);
        countText.setText(String.valueOf(countdown.get()));
        countText.animate().translationX(emergencyCallButton.getWidth());
        countText.setVisibility(View.VISIBLE);

        vibrator.vibrate(500);
        // The first tick arrives one second after the press; each later tick schedules the next
        // one.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void sendEmergencyCall() {
        vibrator.vibrate(300);
        // LocalBroadcastManager delivers the intent only to receivers registered inside this app
        // process.
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(
                new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL"));
        // Stops the shake and hides the counter once the call has been sent.
        resetEmergencyCallUi();
    }
    private void openAdPage(View v) {
        AppHelper.startLanravexWeb(mainActivity);
    }

    private void openReceiverManage(View v) {
        mainActivity.onNavigationItemSelected(ViewIds.receiverManageAction);
    }

    private void requestEmergencyCancel() {
        // The progress dialog was made non-cancelable in initView, so it stays on screen until one
        // of the callbacks dismisses it.
        progressDialog.setMessage(getString(StringRes.src_f_um_waiting_cancel_emergency_alarm));
        DialogUtils.show(mainActivity, progressDialog);

        new HttpRequest()
            .setUrl(appContext.getConfig().getHttpUrl(mainActivity, "/device/emergency/call/cancel.do"))
            .setMethod(HttpRequestOptions.HttpMethod.POST)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(mainActivity))
            .setListener(new HttpRequestOptions.HttpResponseListener() {

            @Override
            public void onFailure(HttpRequest req) {
                progressDialog.dismiss();
                DialogUtils.showDialog(mainActivity, getString(StringRes.src_f_um_failed_cancel_emergency_alarm));
            }

            @Override
            public void onSuccess(HttpRequest req, Object object) {
                try {
                    JsonObject obj = (JsonObject)object;
                    // A missing "result" field or a non-JSON body throws here, and the catch sends
                    // it to onFailure. Any value other than "success" fails as well.
                    String result = obj.get("result").getAsString();
                    if (result.equals("success")) {
                        progressDialog.dismiss();
                        DialogUtils.showDialog(mainActivity, getString(StringRes.src_f_um_success_cancel_emergency_alarm));

                        // reset stored last emergency call time and cancel
                        PrefUtils.remove(mainActivity, "lastEmergencyCallTime");
                        // Tells local listeners the call was cancelled and that the status is now
                        // normal.
                        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS");
                        intent.putExtra("cancel", true);
                        intent.putExtra("status", UserNotificationCenter.NotificationStatus.EmergencyCallStatusNormal);
                        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
                    } else {
                        onFailure(req);
                    }
                } catch (Exception e) {
                	logger.error("", e);
                    onFailure(req);
                }
            }
        }).execute(mainActivity);
    }

    private void resetEmergencyCallUi() {
        // Also removes the tour-guide runnable if it is still pending, since it shares this
        // handler.
        handler.removeCallbacksAndMessages(null);
        countText.setVisibility(View.GONE);
        // Slides the counter back to where it started, undoing the shift made in
        // beginEmergencyCountdown.
        countText.animate().translationX(0);
        emergencyCallButton.clearAnimation();
    }

    private static class CountdownHandler extends Handler {

        /**
         * A weak reference lets delayed messages stay queued without keeping the fragment in
         * memory.
         */
        private final WeakReference activityRef;

        private CountdownHandler(UserMainFragment activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserMainFragment activity = (UserMainFragment) activityRef.get();
            if (activity == null || activity.mainActivity.isFinishing()) {
                return;
            }
            // Message 1 restarts the countdown from the stored count; message 2 is one tick of one
            // second.
            switch (msg.what) {
                case 1:
                    activity.beginEmergencyCountdown();
                    break;
                case 2:
                    int count = activity.countdown.decrementAndGet();
                    // Uses <= rather than == so that a stored count of 0 or less still sends the
                    // call on the first tick.
                    if (count <= 0) {
                        // send sos
                        activity.sendEmergencyCall();
                        break;
                    }
                    activity.countText.setText(String.valueOf(count));
                    activity.vibrator.vibrate(50);
                    // Schedules the next tick. A reset removes it, which ends the chain.
                    sendEmptyMessageDelayed(2, 1000);
                    break;
            }
        }
    }

    /**
     * Holds a grid entry's type, label, icon resource and color string.
     */
    private class MenuItem {
        private MenuType type;
        private String text;
        private int drawable;
        private String color;

        public MenuItem(MenuType type, String text, int res, String color) {
            this.type = type;
            this.text = text;
            this.drawable = res;
            this.color = color;
        }

        public String getColor() {
            return color;
        }

        public int getDrawable() {
            return drawable;
        }

        public String getText() {
            return text;
        }

        public MenuType getType() {
            return type;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setDrawable(int drawable) {
            this.drawable = drawable;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(MenuType type) {
            this.type = type;
        }
    }

    /**
     * Inflates the grid cell layout into itself (attachToRoot is true) and keeps the icon and
     * label views for reuse.
     */
    private class MenuItemView extends LinearLayout {
        private final ImageView icon;
        private final TextView label;

        public MenuItemView(int resId) {
            super(mainActivity);
            View view = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, this, true);
            icon = (ImageView) view.findViewById(ViewIds.icon);
            label = (TextView) view.findViewById(ViewIds.label);
        }
    }

    private class MenuAdapter extends ArrayAdapter {

        private final int layoutResId;

        public MenuAdapter(int layoutId, ArrayList items) {
            super(mainActivity, layoutId, items);
            this.layoutResId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because every cell view the grid recycles was created by this adapter
            // as a MenuItemView.
            MenuItemView itemView = (MenuItemView) convertView;

            if (itemView == null) {
                itemView = new MenuItemView(layoutResId);
            }

            MenuItem item = (MenuItem) getItem(position);
            itemView.icon.setImageResource(item.getDrawable());
            itemView.label.setText(item.getText());

            return itemView;
        }
    }
}
