/*
 * Shows a terms dialog whose text is fetched over HTTP, with a checkbox for agreeing. The caller
 * passes in the title, path, starting checkbox state and listener through initialize before the
 * dialog is created. When the dialog appears, OK is disabled and loadTerms sends a GET. On success
 * the text is filled in, the spinner is hidden and OK is enabled. On failure an error alert closes
 * this dialog. Every dismissal reports the checkbox state to the listener and cancels any request
 * still held.
 */
package com.lanravex.android.emergency.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.DialogUtils;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import org.apache.log4j.Logger;

public class TermsDialogFragment extends DialogFragment {

    /**
     * Called from onDismiss with the key given to initialize and whether the agree box is checked
     * at that moment.
     */
    public interface ResultListener {
        void onResult(String key, boolean agreed);
    }

    private static final Logger log = Logger.getLogger(TermsDialogFragment.class);

    private EmergencyApplication app;
    private FragmentActivity activity;
    private CheckBox agreeCheckbox;
    private TextView termsText;
    private ScrollView contentLayout;
    private ProgressBar progressBar;

    private String resultKey;
    private String title;
    private String termsPath;
    private boolean agreed;
    private ResultListener resultListener;

    /**
     * Holds the terms request so onDismiss can cancel it; onSuccess clears it.
     */
    private HttpRequest request;

    public TermsDialogFragment() {
        super();
    }

    /**
     * Only shown while the activity is alive; it cannot be cancelled, and its OK dismisses this
     * fragment, so the listener still receives the current checkbox state.
     */
    private void showLoadError() {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog errDialog = new AlertDialog.Builder(activity).setCancelable(false).setMessage(StringRes.src_f_td_failed_get_terms).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            }).create();
            DialogUtils.show(activity, errDialog);
        }
    }

    private void loadTerms(final DialogInterface dialog) {
        request = new HttpRequest().setUrl(app.getConfig().getHttpUrl(activity, termsPath)).setMethod(HttpRequestOptions.HttpMethod.GET).setResponseBody(HttpRequestOptions.ResponseType.TEXT).setUseUiThread(true).setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                showLoadError();
            }

            @Override
            public void onSuccess(HttpRequest request, Object response) {
                // Cleared first so that onDismiss does not try to cancel a request that has
                // already finished.
                TermsDialogFragment.this.request = null;
                try {
                    if (activity != null && !activity.isFinishing()) {
                        String contents = (String) response;
                        // Html.fromHtml treats plain newlines as spaces, so each one becomes a
                        // break tag; for example "a\nb" becomes "a<br>b" and renders on two lines.
                        termsText.setText(Html.fromHtml(contents.replaceAll("\n", "<br>")));
                        contentLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // The terms are shown, so the user may now confirm
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                } catch (Exception e) {
                    // Any exception while filling the views, such as a response that is not a
                    // String, is logged and then sent to the same error alert as a network
                    // failure.
                    log.error("", e);
                    onFailure(request);
                }
            }
        });
        request.execute(activity);
    }

    /**
     * The values are kept only in fields; onCreateDialog reads title, path and agreed, and
     * onDismiss reads the key and listener.
     */
    public void initialize(String resultKey, String title, String termsPath, boolean agreed, ResultListener resultListener) {
        this.resultKey = resultKey;
        this.title = title;
        this.termsPath = termsPath;
        this.agreed = agreed;
        this.resultListener = resultListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = getActivity();
        this.app = (EmergencyApplication) activity.getApplicationContext();

        // The positive button has no listener, so pressing it only dismisses the dialog, and
        // onDismiss then reports the checkbox state.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setPositiveButton(android.R.string.ok, null);
        View layout = activity.getLayoutInflater().inflate(LayoutRes.fragment_register_terms, null);

        this.agreeCheckbox = layout.findViewById(ViewIds.agreeCheckbox);
        this.agreeCheckbox.setChecked(agreed);
        this.termsText = layout.findViewById(ViewIds.termsText);
        this.contentLayout = layout.findViewById(ViewIds.contentLayout);
        this.progressBar = layout.findViewById(ViewIds.progressBar);

        builder.setView(layout);

        AlertDialog dialog = builder.create();
        // Loading starts on show rather than at creation, because AlertDialog.getButton returns
        // null until the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // OK stays disabled until the terms text has been loaded
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                loadTerms(dialog);
            }
        });
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (resultListener != null) {
            // Runs on every dismissal, including OK, back, and the load-error path, so the
            // listener always receives a final agreed value.
            resultListener.onResult(resultKey, agreeCheckbox.isChecked());
        }

        // Stops a request that is still pending so its callbacks do not update a dialog that is
        // already gone.
        if (request != null && !request.isCancelled()) {
            log.debug("req cancel.");
            request.cancel();
            request = null;
        }
    }

}
