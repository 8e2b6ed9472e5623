/*
 * Shows an emergency call video stream, live or recorded, for a receiver or a user and can record
 * it to a local file. updateUi reads the intent extras (type, deviceId, title, message) and
 * creates the loading dialog. begin then starts a chain of steps, and each step runs only after
 * the one before succeeds: verifyPlayback checks with the server that playback is allowed,
 * loadStreamInfo fetches the record URI and duration, and startPlayer builds a FramePlayer. For a
 * live stream a second player is added by startLiveStream. Every player goes into the shared
 * players list, and destroy stops them all.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.config.ColorRes;
import app.config.DefaultPaths;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;
import app.velveto.FramePlayer;
import velveto.MediaRecorderWrapper;
import app.model.ReceiverDevice;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.widget.LoadingDialog;

import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PrefUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReceiverEmergencyCallStreamingViewerActivity extends BaseActivity {
  /**
   * Values for the "type" intent extra. They decide which session identity and token are sent to
   * the server and the player.
   */
  public static final int TYPE_RECEIVER = 1;
  public static final int TYPE_USER = 2;

  private ReceiverDevice receiverDevice;

  /**
   * Holds every player started by this screen, so destroy can stop each one and then clear the
   * list.
   */
  private final List<FramePlayer> players = new ArrayList<>();

  private LoadingDialog loadingDialog;
  private FrameLayout playerLayout;

  /**
   * Comes from the "type" extra and is TYPE_RECEIVER when the extra is absent, so any value other
   * than TYPE_RECEIVER is treated as a user where the code checks for TYPE_RECEIVER.
   */
  private int viewerType;
  private String deviceId;
  /**
   * Set only when recording is enabled in startPlayer, otherwise it stays null.
   */
  private String recordFilePath;
  private final Gson gson = new Gson();
  /**
   * Comes from the serializable "message" extra in updateUi. It supplies the stream id, stream
   * URI, uid and video size used by every request and player.
   */
  private ReceiverMessage.EmergencyCallStreamingMessage streamMessage;

  @Override
  protected void activityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  protected void begin() {
    // verifyPlayback uses loadingDialog and streamMessage, so updateUi must already have set them
    // when this runs.
    verifyPlayback();
  }

  @Override
  protected void create() {
    // The custom theme and primary-dark action bar background are applied only when the config has
    // a target.
    if (app.getConfig().getTarget() != null) {
      setTheme(StyleIds.AppTheme);
      ColorDrawable backgroundDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
      getSupportActionBar().setBackgroundDrawable(backgroundDrawable);
    }
    setContentView(LayoutRes.activity_receiver_emergency_call_streaming_viewer);
    // These flags turn the screen on, keep it on and show this window over the keyguard, so an
    // incoming emergency stream is visible on a locked device.
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
  }

  @Override
  public void destroy() {
    // Stops each player before the list is cleared, so no player keeps streaming or recording
    // after this screen goes away.
    for (FramePlayer p : players) {
      p.playStop();
    }
    players.clear();
  }

  @Override
  protected void handleBroadcastMessage(Context context, Intent intent) {
  }

  @Override
  protected void handleMessage(Message msg) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The up arrow closes the screen, and the event is still passed to super.
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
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
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    loadingDialog = new LoadingDialog(this);
    playerLayout = (FrameLayout) findViewById(ViewIds.layout);

    viewerType = getIntent().getIntExtra("type", TYPE_RECEIVER);
    deviceId = getIntent().getStringExtra("deviceId");
    log.debug("ReceiverEmergencyCallStreamingViewerActivity deviceId = " + deviceId);
    // receiverDevice may be null if the database has no row for deviceId. startPlayer then falls
    // back to the raw deviceId for the recording's device id.
    receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this, deviceId);

    String title = getIntent().getStringExtra("title");
    if (title != null) {
      getSupportActionBar().setTitle(title);
    }

    streamMessage = (ReceiverMessage.EmergencyCallStreamingMessage) getIntent().getSerializableExtra("message");
  }

  /**
   * Maps the optional extras.reason of a deleted-media response to a message. "L" gives the
   * out-of-storage text and "F" gives the user-deleted text. A missing extras, a missing or
   * JSON-null reason, or any other code keeps the generic deleted message.
   */
  private int toDeletedReasonRes(JsonObject result) {
    int messageRes = StringRes.src_a_recsv_media_deleted;

    if (result.has("extras")) {
      JsonObject extras = result.getAsJsonObject("extras");

      if (extras.has("reason") && (!extras.get("reason").isJsonNull())) {
        String reason = extras.get("reason").getAsString();

        if (reason.equals("L")) {
          messageRes = StringRes.src_a_recsv_media_deleted_reason_out_of_storage;
        } else if (reason.equals("F")) {
          messageRes = StringRes.src_a_recsv_media_deleted_reason_user_deleted;
        }
      }
    }

    return messageRes;
  }

  /**
   * Asks the server about the stream. A JSON-null recordUri means the stream is live, and a
   * non-null one means a recording is played back.
   */
  private void loadStreamInfo() {
    loadingDialog.show();

    HttpRequest request = new HttpRequest()
        .setUrl(app.getConfig().getHttpUrl(this, "/device/live/getStreamInfo.do"))
        .setMethod(HttpRequestOptions.HttpMethod.GET)
        .setResponseBody(HttpRequestOptions.ResponseType.GSON)
        .setUseUiThread(true)
        .addParameter("streamId", streamMessage.getStreamId())
        .setListener(new HttpRequestOptions.HttpResponseListener() {

          @Override
          public void onFailure(HttpRequest request) {
            log.error(">>>>>>>>>>>>>>>> streaming error " + request);
            loadingDialog.hide();
            DialogUtils.showDialog(context, null, getString(StringRes.src_a_recsv_failed_get_streaming_info), 0, true);
          }

          @Override
          public void onSuccess(HttpRequest request, Object responseObject) {
            loadingDialog.hide();

            try {
              JsonObject result = (JsonObject) responseObject;
              // A missing "result" or a response that is not a JsonObject throws, and the outer
              // catch sends that to onFailure.
              String r = result.get("result").getAsString();

              if (r.equals("success")) {
                JsonObject extras = result.getAsJsonObject("extras");
                String recordUri = extras.get("recordUri").isJsonNull() ? null : extras.get("recordUri").getAsString();
                // The duration is in seconds, and a JSON-null value becomes 0.
                int duration = extras.get("duration").isJsonNull() ? 0 : extras.get("duration").getAsInt();

                log.debug(">>>>>> recordUri = " + recordUri);

                if (recordUri == null) {
                  getSupportActionBar().setSubtitle("LIVE");
                } else {
                  // The seconds are turned into milliseconds as a long, for example 90 becomes
                  // 90000L, before formatting.
                  getSupportActionBar().setSubtitle("(" + DateUtils.getDurationTimeFormat(duration * 1000L) + ")");
                }

                try {
                  // Skips starting a player if the screen is already closing by the time the
                  // response arrives.
                  if (!isFinishing()) {
                    startPlayer(recordUri, duration);
                  }
                } catch (Exception e) {
                  log.error(">>>>>>>>startPlay  " + e.getMessage());
                }
              } else {
                if (r.equals("deletedStream")) {
                  DialogUtils.showDialog(context, null, getString(toDeletedReasonRes(result)), 0, true);
                } else {
                  // Any other result reuses the failure handler, so the user sees the generic
                  // streaming-info error.
                  onFailure(request);
                }
              }
            } catch (Exception e) {
              log.error("", e);
              onFailure(request);
            }
          }
        });

    request.execute(context);
  }

  private void startPlayer(String recordUri, int duration) {
    // streamId 뒤에 매개변수 제거
    String streamUri = recordUri != null ? recordUri : streamMessage.getStreamUri();
    int pos = streamUri.lastIndexOf("/");

    if (pos == -1) {
      log.error("stream uri syntax error");
      finish();
      return;
    }

    String uri = streamUri.substring(0, pos);

    log.debug(">>>>> streamUri=" + streamUri);

    pos = uri.lastIndexOf("/");

    if (pos == -1) {
      log.error("stream uri syntax error");
      finish();
      return;
    }

    uri.substring(0, pos);

    // The connection parameters are serialized to JSON for the cps query value, so the server sees
    // the mode ("live" or "play"), the subscribe flag and the stream id.
    FramePlayer.StreamSource source = new FramePlayer.StreamSource()
        .putConnectionParameter("type", recordUri == null ? "live" : "play")
        .putConnectionParameter("flag", "subscribe")
        .putConnectionParameter("streamId", streamMessage.getStreamId());

    String token, params;

    // A receiver authenticates with its receiver id and receiver token. Any other viewer type uses
    // the device id and device token. Both are also put into the query string params.
    if (viewerType == TYPE_RECEIVER) {
      String receiverId = DeviceSession.getReceiverId(this);
      token = DeviceSession.getReceiverToken(app);
      params = "?receiverId=" + receiverId + "&token=" + token;
      source.putConnectionParameter("receiverId", receiverId);
    } else {
      String deviceId = DeviceSession.getDeviceId(this);
      token = DeviceSession.getDeviceToken(app);
      params = "?deviceId=" + deviceId + "&token=" + token;
      source.putConnectionParameter("deviceId", deviceId);
      source.putConnectionParameter("tokenId", token);
    }

    source.putConnectionParameter("tokenId", token);

    String cps = gson.toJson(source.getConnParams());
    String link;

    // Only playback of a recording appends the identity query params after the stream id. A live
    // link carries the identity only inside cps.
    if (recordUri == null) {
      link = uri + "?cps=" + cps + "/" + streamMessage.getStreamId();
    } else {
      link = uri + "?cps=" + cps + "/" + streamMessage.getStreamId() + params;
    }

    // the link carries the access token, so only the base uri is logged
    log.debug(">>>>> uri = " + uri);

    source.setLink(link);
    // The player gets the video size from the message and the duration in seconds from the server.
    source.setVideoWidth(streamMessage.getVideoWidth());
    source.setVideoHeight(streamMessage.getVideoHeight());
    source.setDuration(duration);

    FramePlayer player = new FramePlayer(context, source, playerLayout);

    // Recording happens only when the ReceiverRecordEnabled feature bit is set and the
    // "receiverRecordEnabled" preference is on. The preference is on by default.
    if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.ReceiverRecordEnabled)
        && PrefUtils.get(PrefUtils.def(this)).getBoolean("receiverRecordEnabled", true)) {
      String recordFilePathDirName = PrefUtils.get(context).getString("receiverRecordFilePath", DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath());
      String ouputFormat = MediaRecorderWrapper.getOuputFormat();
      String receiverDeviceId = receiverDevice != null ? receiverDevice.getDeviceId() : deviceId;

      Date now = new Date();
      String fmt = "%s_%s_%s_%s.%s";
      // Builds the file name as directory/timestamp_deviceId_streamId_nickname.format. The
      // timestamp uses yyyyMMddHHmmss, and special characters are removed from the nickname.
      recordFilePath = recordFilePathDirName + "/" + String.format(fmt, DateUtils.getDateTime("yyyyMMddHHmmss", now), receiverDeviceId, streamMessage.getStreamId(), FileUtils.specialCharsRemoved(receiverDevice.getDisplayNickname()), ouputFormat);

      log.debug("record file path = " + recordFilePath);

      // These arguments go to the player's media recorder with the file. regDate uses the same
      // instant as the timestamp in the file name.
      Bundle recordArgs = new Bundle();

      recordArgs.putString("uid", streamMessage.getUid());
      recordArgs.putString("deviceId", receiverDeviceId);
      recordArgs.putString("streamId", streamMessage.getStreamId());
      recordArgs.putLong("regDate", now.getTime());

      player.setRecordFilePath(recordFilePath);
      player.setFormat(ouputFormat);
      player.setMediaRecorderArgs(recordArgs);
    }

    player.setStatusListener(new FramePlayer.StatusListener() {

      @Override
      public void onChanged(FramePlayer.PlayState state) {
      }

      @Override
      public void onError() {
        DialogUtils.showDialog(context, null, getString(StringRes.src_a_recsv_failed_media_playback), 0, true);
      }

      @Override
      public void onFinish(boolean stopped) {
        // The ended message is shown only when the finish came from a stop. Other finishes end
        // quietly.
        if (stopped) {
          DialogUtils.showDialog(context, null, getString(StringRes.src_a_recsv_stream_transfer_ended), 0, true);
        }
      }

      @Override
      public void onStop() {
        DialogUtils.showDialog(context, null, getString(StringRes.src_a_recsv_stream_transfer_ended), 0, true);
      }
    });

    player.playStart();
    // The player is added to players after it starts, so destroy can stop it.
    players.add(player);

    // Only a live stream gets the companion player, built from the same base uri.
    if (recordUri == null) {
      String streamId = streamMessage.getStreamId();
      startLiveStream(uri, streamId);
    }
  }

  /**
   * Builds a second subscribe link in the same cps format, with the stream id suffixed "-2". This
   * player is created without a layout. The LinkedHashMap keeps the JSON keys in insertion order.
   */
  private void startLiveStream(String uri, String streamId) {
    FramePlayer.StreamSource source = new FramePlayer.StreamSource(uri);
    Map<String, Object> cp = new LinkedHashMap<>();

    cp.put("type", "live");
    cp.put("flag", "subscribe");
    cp.put("streamId", streamId);

    if (viewerType == TYPE_RECEIVER) {
      cp.put("receiverId", DeviceSession.getReceiverId(context));
      cp.put("tokenId", DeviceSession.getReceiverToken(app));
    } else {
      cp.put("deviceId", DeviceSession.getDeviceId(context));
      cp.put("tokenId", DeviceSession.getDeviceToken(app));
    }

    String cps = gson.toJson(cp);
    String link = source.getLink() + "?cps=" + cps + "/" + streamId + "-2";

    source.setLink(link);

    FramePlayer player = new FramePlayer(context, source);

    player.playStart();
    players.add(player);
  }

  /**
   * Asks the server whether this stream may be played. Only "success" moves on to loadStreamInfo.
   * The other known results each show a specific dialog, and anything else, including a parse
   * failure, shows the verification-failed dialog.
   */
  private void verifyPlayback() {
    loadingDialog.show();

    HttpRequest request = new HttpRequest()
        .setUrl(app.getConfig().getHttpUrl(this, "/device/media/play/valid.do"))
        .setMethod(HttpRequestOptions.HttpMethod.POST)
        .setResponseBody(HttpRequestOptions.ResponseType.GSON)
        .setUseUiThread(true)
        .addParameter("streamId", streamMessage.getStreamId())
        .setListener(new HttpRequestOptions.HttpResponseListener() {

          @Override
          public void onFailure(HttpRequest request) {
            loadingDialog.hide();
            DialogUtils.showDialog(context, null, getString(StringRes.src_a_recsv_media_play_verification_failed), 0, true);
          }

          @Override
          public void onSuccess(HttpRequest request, Object responseObject) {
            loadingDialog.hide();

            try {
              JsonObject result = (JsonObject) responseObject;
              String r = result.get("result").getAsString();

              if (r.equals("success")) {
                loadStreamInfo();
              } else {
                // "maxCountExceeded" means playback was refused for exceeding a count. The string
                // resource shown says it is for today.
                if (r.equals("maxCountExceeded")) {
                  DialogUtils.showDialog(context, null, getString(StringRes.src_a_recsv_media_play_exceeded_today), 0, true);
                } else if (r.equals("deleted")) {
                  // When recording is enabled in the app's feature flags, a "deleted" result shows
                  // the missing-record-file message instead of the server-supplied reason.
                  if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.ReceiverRecordEnabled)) {
                    DialogUtils.showDialog(context, null, getString(StringRes.src_f_rmec_not_exist_record_file_app_free), 0, true);
                  } else {
                    DialogUtils.showDialog(context, null, getString(toDeletedReasonRes(result)), 0, true);
                  }
                } else if (r.equals("empty")) {
                  DialogUtils.showDialog(context, null, getString(StringRes.src_a_rcec_no_dest), 0, true);
                } else {
                  onFailure(request);
                }
              }
            } catch (Exception e) {
              log.error("", e);
              onFailure(request);
            }
          }
        });

    // TYPE_USER sends the user token parameters. Every other viewer type sends the receiver token
    // parameters.
    if (viewerType == TYPE_USER) {
      request.addParameterMap(DeviceSession.getUserTokenParameterMap(this));
    } else {
      request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(this));
    }

    request.execute(context);
  }
}
