/*
 * Shows a bottom-sheet menu for one friend. putInData stores the friend and its list position
 * before the sheet is shown, and onViewCreated then fills in the name, address and profile image
 * and wires up each menu item and the two toggles. Every menu tap is forwarded to the host through
 * FriendMenuListener, which onAttach takes from the attaching context when that context implements
 * it. The toggles first write the new flag through EmergencyDatabaseDao and then report through
 * OnMenuCheckClick. onStart makes the sheet wrap its content and, after layout, sets the peek
 * height to the content's measured height.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StyleIds;
import app.config.ViewIds;
import app.model.FriendInfo;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.log4j.Logger;

public class FriendItemBottomSheet extends BottomSheetDialogFragment
{
    protected final Logger log = Logger.getLogger( FriendItemBottomSheet.class );

    /**
     * Friend shown by the sheet, set by putInData; onViewCreated leaves the view unpopulated while
     * this is still null, so putInData must run before the view is created.
     */
    private FriendInfo data;
    /**
     * List position supplied with the data; it is only stored and handed back through
     * getItemPosition.
     */
    private int itemPosition;

    /**
     * Assigned in onAttach only when the attaching context implements FriendMenuListener; menu
     * clicks, toggle changes and onDetach all report through it.
     */
    private FriendMenuListener listener;

    /**
     * When true, menu item 7 stays hidden whatever the country code is.
     */
    private boolean hideCountryMenu = false;

    public FriendItemBottomSheet()
    {
        // empty constructor
    }

    /**
     * Returns a fresh sheet; the friend itself reaches the sheet through putInData.
     */
    public static FriendItemBottomSheet newInstance(FriendInfo info)
    {
        FriendItemBottomSheet bottomSheet = new FriendItemBottomSheet();

        return bottomSheet;
    }

    /**
     * Keeps the country menu eligible by passing hideCountryMenu as false.
     */
    public void putInData(FriendInfo data, int position)
    {
        putInData( data, position, false );
    }

    /**
     * A null friend is replaced by an empty FriendInfo, so onViewCreated still builds the menu and
     * the getters run on a blank object.
     */
    public void putInData(FriendInfo data, int position, boolean hideCountryMenu)
    {
        log.debug( ">>>>>>>>>>>>> putInData " + "pos: " + position + " " + "data: " + data );

        if( data == null )
            this.data = new FriendInfo();

        else
            this.data = data;

        itemPosition = position;
        this.hideCountryMenu = hideCountryMenu;
    }

    /**
     * Host contract; OnMenuItemClick receives the tapped view, which is the only way the host can
     * tell the seven items apart.
     */
    interface FriendMenuListener
    {
        void OnMenuItemClick(View item, FriendInfo friendInfo);

        void OnMenuCheckClick(View item, FriendInfo friendInfo, boolean checked);

        void OnMenuDismiss(FriendInfo friendInfo, boolean checked);
    }

    /**
     * Posted from onStart because the measured height is still zero before layout. The casts need
     * the content's parent to be the sheet container laid out in a CoordinatorLayout with a
     * BottomSheetBehavior. Clearing the container background leaves only the inflated layout's own
     * background visible.
     */
    private static void adjustPeekHeight(View view)
    {
        // the sheet container holding the content view
        View parent = (View) view.getParent();

        // reference the parent CoordinatorLayout.LayoutParams
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();

        // and its associated BottomSheetBehavior
        BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) layoutParams.getBehavior();

        // set the peek height to the height of the content view
        behavior.setPeekHeight( view.getMeasuredHeight() );

        // make the container background transparent
        parent.setBackgroundColor( Color.TRANSPARENT );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // setup the view parameters
        return inflater.inflate( LayoutRes.fragment_bottom_friend_item, container, false );
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof FriendMenuListener){
            listener = (FriendMenuListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // The style has to be set here, before the dialog is built, or it does not apply to the
        // dialog.
        setStyle( BottomSheetDialogFragment.STYLE_NORMAL, StyleIds.CustomBottomSheetDialogTheme );
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Reports the dismissal with checked always false, whether or not a toggle was changed.
        listener.OnMenuDismiss( data, false );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog; in that case the sheet
        // container is left alone.
        Dialog dialog = getDialog();

        if( dialog != null )
        {
            // let the bottom sheet wrap its content
            dialog.findViewById( ViewIds.design_bottom_sheet ).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // post runs adjustPeekHeight after the next layout pass, when getMeasuredHeight holds the
        // real content height.
        View view = getView();
        // get the corresponding view
        view.post( () -> adjustPeekHeight( view ) );
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated( view, savedInstanceState );

        // Without data nothing is filled in and no listeners are attached.
        if( data == null )
            return;

        final FriendInfo info = data;

        ( ( LinearLayout ) view.findViewById( ViewIds.bootom_sheet_layout ) ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        } );

        final AppCompatTextView menuItem1 = view.findViewById( ViewIds.bottom_sheet_menu_item1 );
        final AppCompatTextView menuItem2 = view.findViewById( ViewIds.bottom_sheet_menu_item2 );
        final AppCompatTextView menuItem3 = view.findViewById( ViewIds.bottom_sheet_menu_item3 );
        final AppCompatTextView menuItem4 = view.findViewById( ViewIds.bottom_sheet_menu_item4 );
        final AppCompatTextView menuItem5 = view.findViewById( ViewIds.bottom_sheet_menu_item5 );
        final AppCompatTextView menuItem7 = view.findViewById( ViewIds.bottom_sheet_menu_item7 );
        final AppCompatTextView menuItem8 = view.findViewById( ViewIds.bottom_sheet_menu_item8 );

        final SwitchCompat mapShow = view.findViewById( ViewIds.toggle_show_marker );
        final SwitchCompat pathShow = view.findViewById( ViewIds.toggle_show_path );

        // Each item passes itself and the friend to the listener; the handlers below differ only
        // in which view they pass.
        menuItem1.setOnClickListener( (v) -> {
            onMenuItem1Click(menuItem1, info, v);
        } );

        menuItem2.setOnClickListener( (v) -> {
        	onMenuItem2Click(menuItem2, info, v);
        } );
        // Item 2 gets a listener but is then hidden, so it cannot be tapped.
        menuItem2.setVisibility(View.GONE);

        menuItem3.setOnClickListener( (v) -> {
            onMenuItem3Click(menuItem3, info, v);
        } );

        menuItem4.setOnClickListener( (v) -> {
            onMenuItem4Click(menuItem4, info, v);
        } );

        menuItem5.setOnClickListener( (v) -> {
            onMenuItem5Click(menuItem5, info, v);
        } );

        menuItem7.setOnClickListener( (v) -> {
            onMenuItem7Click(menuItem7, info, v);
        } );

        menuItem8.setOnClickListener( (v) -> {
			onMenuItem8Click(menuItem8, info, v);
		} );

        // The initial states are set before the change listeners are attached, so filling in the
        // toggles triggers no database write or callback.
        mapShow.setChecked(info.isShowInMap());
        pathShow.setChecked(info.isPathShare());

        mapShow.setOnCheckedChangeListener( (v, isChecked) -> {
            onShowInMapChanged( info, v, isChecked );
        } );

        pathShow.setOnCheckedChangeListener( (v, isChecked) -> {
            onPathShareChanged( info, v, isChecked );
        } );

        // Examples: country code "" or "KR" with hideCountryMenu false shows item 7, "US" hides
        // it, and any code hides it when hideCountryMenu is true.
        if( ( TextUtils.isEmpty( data.getCountryCode() ) || data.getCountryCode().equals( "KR" ) ) && !hideCountryMenu)
            menuItem7.setVisibility( View.VISIBLE );
        else
            menuItem7.setVisibility( View.GONE );

        EmergencyApplication apl = ( EmergencyApplication ) getActivity().getApplicationContext();
        // The visibilities are exclusive: config target "gimcheon" shows item 8 and hides
        // hide_layout, and any other or empty target does the reverse.
        if(!TextUtils.isEmpty( apl.getConfig().getTarget() ) && apl.getConfig().getTarget().equals( "gimcheon" ))
        {
            menuItem8.setVisibility( View.VISIBLE );
			view.findViewById( ViewIds.hide_layout ).setVisibility( View.GONE );;
        }
        else
        {
            menuItem8.setVisibility( View.GONE );
            view.findViewById( ViewIds.hide_layout ).setVisibility( View.VISIBLE );;
        }

        // init live address
        TextView txtAddress = ( TextView ) view.findViewById( ViewIds.bottom_sheet_addr_tx );
        txtAddress.setText( data.getAddr() );

        // marker image
        CircleImageView markerImage = ( CircleImageView ) view.findViewById( ViewIds.bottom_menu_img );
        final int color = info.getMarkerColor();
        markerImage.setBorderColor( color );
        markerImage.bringToFront();

        // set name for marker color
        TextView nameInImage = ( TextView ) view.findViewById( ViewIds.bottom_friend_name );

        // A null name hides the label; otherwise the nickname is shown in place of the name when
        // it is non-null.
        if( info.getName() == null )
            nameInImage.setVisibility( View.INVISIBLE );
        else
            nameInImage.setText( info.getNickname() == null ? info.getName() : info.getNickname() );

        if( info.getAddr() != null )
            txtAddress.setText( info.getAddr() );

        // get image path
        String imagePath = info.getProfileThumbnailImagePath() == null ?
                EmergencyDatabaseDao.getReceiverDeviceThumbNail( getContext(), info.getName(), info.getDeviceId() ) :
                info.getProfileThumbnailImagePath();

        // When the profile path is null, the image path comes from a database lookup by name and
        // device id. Glide shows the placeholder while loading and first loads a thumbnail at 10%
        // of full size.
        Glide.with( this ).load( imagePath ).thumbnail( 0.1f ).placeholder( DrawableRes.img_left_profile ).into( markerImage );
    }

    private void onMenuItem2Click(AppCompatTextView menuItem2View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem2View, itemData );
    }

    private void onMenuItem3Click(AppCompatTextView menuItem3View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem3View, itemData );
    }

    private void onMenuItem4Click(AppCompatTextView menuItem4View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem4View, itemData );
    }

    private void onMenuItem5Click(AppCompatTextView menuItem5View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem5View, itemData );
    }

    private void onMenuItem7Click(AppCompatTextView menuItem7View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem7View, itemData );
    }

    private void onMenuItem8Click(AppCompatTextView menuItem8View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem8View, itemData );
    }

    private void onMenuItem1Click(AppCompatTextView menuItem1View, FriendInfo itemData, View v)
    {
        listener.OnMenuItemClick( menuItem1View, itemData );
    }

    /**
     * The flag is saved for the friend's device id before the host is told, so the host reads the
     * stored value.
     */
    private void onShowInMapChanged(FriendInfo itemData, View v, boolean changed)
    {
        EmergencyDatabaseDao.updateShowInMap( requireContext(), itemData.getDeviceId(), changed );
        listener.OnMenuCheckClick(v, itemData, changed );
    }

    /**
     * The flag is stored under the device id of the sheet's own data, which is the same object
     * passed in as itemData.
     */
    private void onPathShareChanged(FriendInfo itemData, View v, boolean changed)
    {
        EmergencyDatabaseDao.updatePathShare( requireContext(), data.getDeviceId(), changed );
        listener.OnMenuCheckClick( v, itemData, changed );
    }

    public FriendInfo getData()
    {
        return data;
    }

    public int getItemPosition()
    {
        return itemPosition;
    }
}
