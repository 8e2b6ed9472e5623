/*
 * Displays one terms document fetched over HTTP as text. initialize packs the id, title, URL and
 * agreed flag into extras and starts the activity. onCreate reads them back, seeds the checkbox
 * and starts the load, then hides the checkbox and builds a custom action bar whose title comes
 * from those extras. loadTerms hides the content and shows the progress bar while requestTerms
 * runs a GET. Its listener turns the returned text into HTML and swaps the progress bar back for
 * the content, or shows a failure message instead.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.ViewIds;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import org.apache.log4j.Logger;

public class TermsViewActivity extends AppCompatActivity {

    private static final Logger logger = Logger.getLogger(TermsDialogFragment.class);

    /**
     * Holds this activity itself; the response listener checks it for finishing before touching
     * any view.
     */
    private FragmentActivity activity;
    private EmergencyApplication app;
    /**
     * Keeps the last request built by requestTerms.
     */
    private HttpRequest request;

    private CheckBox agreeCheckbox;
    private TextView termsText;
    private ScrollView contentLayout;
    private ProgressBar progressBar;

    /**
     * These extra keys are shared by initialize and onCreate; if the keys on the two sides differ,
     * the value is not found and falls back to null or false.
     */
    public static final String EXTRA_TERMS_ID = "extra_terms_id";
    public static final String EXTRA_TERMS_TITLE = "extra_terms_title";
    public static final String EXTRA_TERMS_LOAD_URL = "extra_terms_load_url";
    public static final String EXTRA_TERMS_AGREED = "extra_terms_agreed";


    private String termsId;
    private String termsTitle;
    private String termsLoadUrl;
    /**
     * Starts from the extra and then follows the checkbox through onAgreeChanged.
     */
    private boolean termsAgreed;

    /**
     * The agreed flag only seeds the checkbox; nothing comes back to the caller, since
     * startActivity is used rather than a start-for-result.
     */
    public static void initialize(String id, String title, String url, boolean agreed, Context context) {

        Intent intent = new Intent(context, TermsViewActivity.class);
        intent.putExtra(EXTRA_TERMS_ID, id);
        intent.putExtra(EXTRA_TERMS_TITLE, title);
        intent.putExtra(EXTRA_TERMS_LOAD_URL, url);
        intent.putExtra(EXTRA_TERMS_AGREED, agreed);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must provide termsText, agreeCheckbox, contentLayout and progressBar, which
        // are looked up next.
        setContentView(LayoutRes.fragment_register_terms);

        app = (EmergencyApplication)getApplication();
        activity = this;

        // Initialize views
        termsText = findViewById(ViewIds.termsText);
        agreeCheckbox = findViewById(ViewIds.agreeCheckbox);
        contentLayout = findViewById(ViewIds.contentLayout);
        progressBar = findViewById(ViewIds.progressBar);


        // Get arguments from Intent extras
        if (getIntent() != null && getIntent().getExtras() != null) {
            termsId = getIntent().getStringExtra(EXTRA_TERMS_ID);
            termsTitle = getIntent().getStringExtra(EXTRA_TERMS_TITLE);
            termsLoadUrl = getIntent().getStringExtra(EXTRA_TERMS_LOAD_URL);
            termsAgreed = getIntent().getBooleanExtra(EXTRA_TERMS_AGREED, false);

            // setChecked runs before the listener is attached below, so seeding the box does not
            // fire onAgreeChanged.
            agreeCheckbox.setChecked(termsAgreed);
            loadTerms();
        }


        // 동의버튼은 안보이게..
        agreeCheckbox.setVisibility(View.GONE);
        agreeCheckbox.setOnCheckedChangeListener(this::onAgreeChanged);

        // Set up and configure the action bar
        setupActionBar();
    }

    /**
     * Sets up the action bar with a back button and title.
     */
    private void setupActionBar() {

        // Runs after the extras are read, so termsTitle is already set when the custom title is
        // filled; without extras the title is null and the text shows empty.
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            // The built-in up arrow is turned off because the custom view supplies its own back
            // button.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            // Create custom title layout
            View customView = getLayoutInflater().inflate(LayoutRes.custom_action_bar, null);

            // Set up back button
            ImageButton backBtn = customView.findViewById(ViewIds.back_button);
            backBtn.setOnClickListener(this::onBackClicked);

            // Set up title text
            TextView titleText = customView.findViewById(ViewIds.title_text);
            titleText.setText(termsTitle);

            // MATCH_PARENT in both directions lets the custom view fill the bar, and the default
            // title is hidden so only the custom title shows.
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Handles back button click event.
     */
    private void onBackClicked(View v) {

        finish();
    }

    /**
     * Handles "Agree to Terms" checkbox state change.
     */
    private void onAgreeChanged(CompoundButton buttonView, boolean isChecked) {

        this.termsAgreed = isChecked;
    }

    /**
     * Loads terms content from the provided URL
     */
    private void loadTerms() {

        // Request terms if a valid URL is provided, hiding content and showing progress until loaded
        if (termsLoadUrl != null && !termsLoadUrl.isEmpty()) {
            contentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            requestTerms();
        }
    }

    /**
     * Makes an HTTP request to load terms content.
     */
    private void requestTerms() {

        // The app config turns the relative path into a full URL, and the response is read as
        // text. The listener touches views, which is why it is asked to run on the UI thread.
        request = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(activity, termsLoadUrl))
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.TEXT)
                .setUseUiThread(true)
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest httpRequest) {
                        // Skips view updates if the activity is already finishing, for example
                        // when the user left before the response arrived.
                        if (activity != null && !activity.isFinishing()) {
                            contentLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            termsText.setText("Failed to load terms");
                        }
                    }

                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object res) {
                        try {
                            if (activity != null && !activity.isFinishing()) {
                                String htmlString = (String) res;
                                // Newlines are turned into <br> before HTML parsing, because HTML
                                // collapses them; for example "A\nB" becomes "A<br>B" and shows on
                                // two lines.
                                termsText.setText(Html.fromHtml(htmlString.replaceAll("\n", "<br>")));
                                contentLayout.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // Any exception here, such as a ClassCastException when res is not a
                            // String or a NullPointerException on a null body, is logged and
                            // routed to onFailure, so the same failure text appears.
                            logger.error("", e);
                            onFailure(httpRequest);
                        }
                    }
                });
        request.execute(activity);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // 뒤로가기 버튼 클릭 시
        if (item.getItemId() == android.R.id.home) {
            // Returns true so the home item is handled here; all other items go to the superclass.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
