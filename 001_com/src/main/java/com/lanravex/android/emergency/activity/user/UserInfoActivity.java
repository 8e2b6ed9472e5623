/*
 * Shows the current user's registration, device, subscription, storage and receiver details,
 * fetched from the server for the device id stored in DeviceSession. updateUi binds the views and
 * hides the usage block or the storage row depending on feature flags. It then calls
 * requestUserInfo, which sends a GET with the user token parameters and passes a "success" body to
 * fillUserInfo. Tapping the name opens UserInfoEditActivity for a result, and a RESULT_OK return
 * reloads the data by calling requestUserInfo again.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.google.gson.JsonObject;

import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;
import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.DistanceFormatter;
import app.util.StringMasker;

import java.util.Date;

public class UserInfoActivity extends BaseActivity
{
	// 사용자 정보
	private TextView nameText, dateOfBirthText, sexText;
	private TextView lineNumberText, osText, modelText, registerDateText;
	private TextView subsInfoText;
	private TextView spaceInfoText, receiverInfoText;
	private TableRow planInfoRow, receiverInfoRow, spaceInfoRow;
	private LinearLayout usageInfoLayout;

	private ProgressDialog progressDialog;

	private String deviceId;

	@Override
	protected void activityResult( int requestCode, int resultCode, Intent data )
	{
		// Any request code counts here; only the result code is checked.
		if ( resultCode == RESULT_OK ) {
			requestUserInfo();
		}
	}

	@Override
	protected void begin()
	{

	}

	@Override
	protected void create()
	{
		setContentView( LayoutRes.activity_user_info );
	}

	@Override
	public void destroy()
	{

	}

	@Override
	protected void handleBroadcastMessage( Context context, Intent intent )
	{

	}

	@Override
	protected void handleMessage( Message msg )
	{

	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == android.R.id.home ) {
			finish();
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void pause()
	{

	}

	@Override
	protected void register()
	{

	}

	@Override
	protected void resume()
	{

	}

	@Override
	protected void updateUi()
	{
		setTitle( StringRes.src_a_ui_regist_info );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		progressDialog = new ProgressDialog( this );
		// Not cancelable, so the user cannot dismiss it while the request runs; the listener
		// callbacks are what dismiss it.
		progressDialog.setCancelable( false );

		deviceId = DeviceSession.getDeviceId( this );

		if ( deviceId == null ) {
			finish();
		}

		usageInfoLayout = (LinearLayout) findViewById( ViewIds.usageInfoLayout );

		// The OrgMode flag hides the whole usage section, while AppFreeMode below hides only the
		// storage row.
		if ( BitUtils.bitwise( app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.OrgMode ) ) {
			usageInfoLayout.setVisibility( View.GONE );
		}

		nameText = (TextView) findViewById( ViewIds.nameText );
		nameText.setOnClickListener( v -> startActivityForResult( new Intent( this, UserInfoEditActivity.class ), 1 ) );
		dateOfBirthText = (TextView) findViewById( ViewIds.dateOfBirthText );
		sexText = (TextView) findViewById( ViewIds.sexText );

		lineNumberText = (TextView) findViewById( ViewIds.lineNumberText );
		osText = (TextView) findViewById( ViewIds.osText );
		modelText = (TextView) findViewById( ViewIds.modelText );
		registerDateText = (TextView) findViewById( ViewIds.registerDateText );

		subsInfoText = (TextView) findViewById( ViewIds.subsInfoText );
		spaceInfoText = (TextView) findViewById( ViewIds.spaceInfoText );
		receiverInfoText = (TextView) findViewById( ViewIds.receiverInfoText );

		planInfoRow = (TableRow) findViewById( ViewIds.planInfoRow );
		receiverInfoRow = (TableRow) findViewById( ViewIds.receiverInfoRow );
		spaceInfoRow = (TableRow) findViewById( ViewIds.spaceInfoRow );

		if ( BitUtils.bitwise( app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.AppFreeMode ) ) {
			spaceInfoRow.setVisibility( View.GONE );
		}

		requestUserInfo();
	}

	private void requestUserInfo()
	{
		DialogUtils.show( this, progressDialog, getString( StringRes.src_a_ui_get_device_info_wait ) );

		new HttpRequest().setUrl( app.getConfig().getHttpUrl( this, "/device/user/getRegisterInfo.do" ) )
			.setMethod( HttpMethod.GET )
			.setResponseBody( ResponseType.GSON )
			.setUseUiThread( true )
			.addParameterMap( DeviceSession.getUserTokenParameterMap( this ) )
			.setListener( new HttpResponseListener() {
				@Override
				public void onFailure( HttpRequest request )
				{
					progressDialog.dismiss();

					DialogUtils.showDialog( context, getString( StringRes.src_a_ui_failed_get_device_info ) );
				}

				@Override
				public void onSuccess( HttpRequest request, Object response )
				{
					progressDialog.dismiss();

					try {
						JsonObject resBody = (JsonObject) response;
						// The call to fillUserInfo is inside this try, so a missing field there
						// also ends in the catch and the failure dialog.
						String result = resBody.get( "result" ).getAsString();

						// A result other than "success" or "failure" leaves the screen unchanged.
						if ( result.equals( "success" ) ) {
							fillUserInfo( resBody );
						}
						else if ( result.equals( "failure" ) ) {
							progressDialog.dismiss();

							DialogUtils.showDialog( context, getString( StringRes.src_a_ui_failed_get_device_info ) );
						}
					}
					catch ( Exception e ) {
						log.error( "", e );

						onFailure( request );
					}
				}
			} )
			.execute( this );
	}

	private void fillUserInfo( JsonObject resBody )
	{
		// Expects extras.vo for the user and device fields and extras.license for the quota
		// limits; a missing field throws, and the caller reports that as a failure.
		JsonObject extras = resBody.getAsJsonObject( "extras" );
		JsonObject vo = extras.getAsJsonObject( "vo" );

		// Shows the name followed by the user id, passed through StringMasker.left with 2, in
		// parentheses.
		nameText.setText( vo.get( "name" ).getAsString() + " (" + StringMasker.left( vo.get( "userId" ).getAsString(), 2 ) + ")" );
		dateOfBirthText.setText( DateUtils.getDateTime( 2, DateUtils.getCalendar( vo.get( "dateOfBirth" ).getAsString() ).getTime() ) );
		// Any sex value other than "M" is shown as female.
		sexText.setText( getString( ( vo.get( "sex" ).getAsString().equals( "M" ) ) ? StringRes.male : StringRes.female ) );

		osText.setText( vo.get( "os" ).getAsString() );
		modelText.setText( vo.get( "model" ).getAsString() );
		// lineNumber may be JSON null, which leaves the text empty; the other vo fields are read
		// without that check.
		lineNumberText.setText( ( vo.get( "lineNumber" ).isJsonNull() ) ? null : vo.get( "lineNumber" ).getAsString() );

		registerDateText.setText( DateUtils.getDateTime( 2, new Date( vo.get( "regDate" ).getAsLong() ) ) );

		JsonObject license = extras.getAsJsonObject( "license" );

		// The subscription text stays empty when the field is absent or null; otherwise a suffix
		// is added that depends on the product.
		if ( ( ! extras.has( "subProductInfo" ) ) || extras.get( "subProductInfo" ).isJsonNull() ) {
			subsInfoText.setText( null );
		}
		else {
			subsInfoText.setText( extras.get( "subProductInfo" ).getAsString() );

			String subProductId = extras.get( "subProductId" ).getAsString();
			String subProductLicenseType = extras.get( "subProductLicenseType" ).getAsString();

			if ( subProductId != null ) {
				// A free subscription or license type "J" gets a remaining-days or expired suffix;
				// any other product gets the regular-payment suffix.
				if ( subProductId.equals( "free_subscribe" ) || subProductLicenseType.equals( "J" ) ) {
					long remainDays = extras.get( "remainDays" ).getAsLong();
					// A remainDays of 0 or less counts as expired; 12, for example, fills the
					// remaining-days text with 12.
					String expireText = ( remainDays <= 0 ) ? getString( StringRes.src_a_u_register_info_expired_date ) : getString( StringRes.src_a_u_register_info_expire_date_remain_day, remainDays );

					long licenseExpireDate = license.get( "licenseExpireDate" ).getAsLong();

					// 99991231 stands for a license without an expiry date
					if ( ! DateUtils.getDateTime( "yyyyMMdd", new Date( licenseExpireDate ) ).equals( "99991231" ) ) {
						subsInfoText.append( " (" + expireText + ")" );
					}
				}
				else {
					subsInfoText.append( " (" + getString( StringRes.src_a_u_register_info_regular_payment ) + ")" );
				}
			}
		}

		String spaceInfo;

		{
			long licenseMaxSpace = license.get( "licenseMaxSpace" ).getAsLong();
			long lastSpaceSize = extras.get( "lastUsedSpaceSize" ).getAsLong();

			// Free space is limit minus used: a limit of 1000 with 400 used gives 600. All three
			// values are formatted by DistanceFormatter.formatFileSize.
			spaceInfo = String.format( getString( StringRes.src_a_ui_space_info ), DistanceFormatter.formatFileSize( this, licenseMaxSpace ), DistanceFormatter.formatFileSize( this, lastSpaceSize ), DistanceFormatter.formatFileSize( this, licenseMaxSpace - lastSpaceSize ) );

			spaceInfoText.setText( spaceInfo );
		}

		String receiverInfo;

		{
			int lastReceiverCount = extras.get( "lastReceiverCount" ).getAsInt();
			int licenseMaxReceiverCount = license.get( "licenseMaxReceiverCount" ).getAsInt();

			// The format arguments are limit, used and remaining, in that order: a limit of 5 with
			// 3 used gives 5, 3 and 2.
			receiverInfo = String.format( getString( StringRes.src_a_ui_receiver_info ), licenseMaxReceiverCount, lastReceiverCount, licenseMaxReceiverCount - lastReceiverCount );

			receiverInfoText.setText( receiverInfo );
		}
	}
}
