/*
 * A bottom sheet that lists every friend from EmergencyDatabaseDao in a FriendShareListAdapter and
 * opens fully expanded. When it is dismissed, it hands the adapter's list to a
 * ShareDismissListener: either the one given to the constructor or, failing that, the activity if
 * it implements the interface.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.config.LayoutRes;
import app.model.FriendInfo;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import databinding.ViewFriendShareBinding;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FriendShareBottomSheet extends BottomSheetDialogFragment
{
	/**
	 * Always false; passed as the adapter's last constructor argument.
	 */
	private final boolean enabled = false;

	protected final Logger log = Logger.getLogger( FriendShareBottomSheet.class );

	private ShareDismissListener listener;

	private FriendShareListAdapter adapter;

	private BottomSheetDialog dialog;

	private ViewFriendShareBinding binding;

	public FriendShareBottomSheet()
	{
		// empty constructor
	}

	public FriendShareBottomSheet(ShareDismissListener listener)
	{
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle saveState)
	{
		Dialog dialog = super.onCreateDialog( saveState );

		// Once shown, the sheet is set to the expanded state so it opens at full height instead of
		// at peek height.
		dialog.setOnShowListener( new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				FriendShareBottomSheet.this.dialog = ( ( BottomSheetDialog ) dialogInterface );

				FrameLayout bottomSheet = FriendShareBottomSheet.this.dialog.findViewById( R.id.design_bottom_sheet );
				bottomSheet.setForegroundGravity( Gravity.CENTER);
				BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from( bottomSheet );
				bottomSheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
			}
		} );

		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		binding = ViewFriendShareBinding.inflate( getLayoutInflater() );

		return binding.getRoot();

	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		super.onDismiss( dialog );

		// A sheet built with the no-argument constructor has no listener, so the activity is used
		// when it implements the interface.
		if ( listener == null && getActivity() instanceof ShareDismissListener )
		{
			listener = ( ShareDismissListener ) getActivity();
		}

		if ( listener != null )
		{
			// Reports the adapter's list; the adapter is created in onViewCreated.
			listener.onLocationShareDismiss( adapter.getList() );
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		// The friend list is reloaded from the database each time the view is created.
		ArrayList<FriendInfo> list = EmergencyDatabaseDao.getAllFriendList( requireContext() );

		adapter =
				new FriendShareListAdapter( requireContext(), LayoutRes.dialog_friend_list_item, list, true, enabled);

		binding.dialogFriendListView.setAdapter( adapter );
	}

	public interface ShareDismissListener
	{
		void onLocationShareDismiss(ArrayList<FriendInfo> list);
	}
}
