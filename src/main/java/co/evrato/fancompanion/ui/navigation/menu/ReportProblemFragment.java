/*
 * Collects a name, email, phone and question, validates them on the UI thread, then on a worker
 * thread uploads the collected logs to S3 as a private JSON object and submits the question with
 * that object's URL through TectonicSDKBridge. All visible labels and most error texts come from
 * AppSettings keys. A missing network, a failed upload, a failed submission and invalid input each
 * end in showErrorDialog on the UI thread; success clears the fields and shows a toast. The back
 * key, caught on the root view and on every field, asks a parent VotingHistoryFragment to close
 * this screen.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.ThreadTools;
import co.evrato.mercury.tools.ValidationTools;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.tectonicinteractive.android.sdk.TectonicException;
import com.tectonicinteractive.android.sdk.TectonicLogManager;
import com.tectonicinteractive.android.sdk.TectonicSDK;
import com.tectonicinteractive.android.sdk.TectonicSDKBridge;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;

public class ReportProblemFragment extends Fragment {
    private static final String TAG = "ReportProblemFragment";

    private EditText nameText;
    private EditText emailText;
    private EditText phoneText;
    private EditText questionText;

    /**
     * Kept in a field so the dialog's dismiss button can reach it; each showErrorDialog call
     * replaces it.
     */
    private AlertDialog errorDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_problem, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        TextView nameLabel = view.findViewById(R.id.name_label);
        nameText = view.findViewById(R.id.name_text);
        TextView emailLabel = view.findViewById(R.id.email_label);
        emailText = view.findViewById(R.id.email_text);
        TextView phoneLabel = view.findViewById(R.id.phone_label);
        phoneText = view.findViewById(R.id.phone_text);
        TextView questionLabel = view.findViewById(R.id.question_label);
        questionText = view.findViewById(R.id.question_text);
        Button submitButton = view.findViewById(R.id.button_submit);

        if (RMApplication.isTablet) {
            // Tablet only: the submit button gets a fixed width from a dimension resource and is
            // centred; the cast requires its parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)submitButton.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.tablet_medium_ad_width);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            submitButton.setLayoutParams(params);
        }

        // set up views
        title.setText(AppSettings.getString("report_a_problem_title"));
        subtitle.setText(AppSettings.getString("report_a_problem_subtitle"));
        nameLabel.setText(AppSettings.getString("report_a_problem_name"));
        emailLabel.setText(AppSettings.getString("report_a_problem_email"));
        phoneLabel.setText(AppSettings.getString("report_a_problem_phone"));
        questionLabel.setText(AppSettings.getString("report_a_problem_question"));
        submitButton.setText(AppSettings.getString("report_a_problem_submit"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input shows an error dialog and sends nothing.
                if (validateInput()) {
                    // Taken on the UI thread, so the report goes out whole even if the user leaves
                    // the screen or edits the fields while it is sent.
                    final Activity activity = getActivity();
                    final String name = nameText.getText().toString();
                    final String email = emailText.getText().toString();
                    final String phone = phoneText.getText().toString();
                    final String question = questionText.getText().toString();
                    // Network and upload work runs off the UI thread. The event is tracked after
                    // submitReport returns on every path, including its early returns for no
                    // network or a failed upload.
                    ThreadTools.getWorker().execute(new Runnable() {
                        @Override
                        public void run() {
                            submitReport(activity, name, email, phone, question);
                            RMApplication.globalTracker.trackEvent(GATracker.Category.REPORT_PROBLEM, GATracker.Action.SUBMIT);
                        }
                    });
                }
            }
        });

        // make back key closing the dialog
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(keyListener);
        nameText.setOnKeyListener(keyListener);
        emailText.setOnKeyListener(keyListener);
        phoneText.setOnKeyListener(keyListener);
        questionText.setOnKeyListener(keyListener);
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the back key's ACTION_DOWN is consumed, even when no VotingHistoryFragment
            // parent exists; the matching ACTION_UP and all other keys pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                closeParentFragment();
                return true;
            }
            return false;
        }
    };

    private boolean validateInput() {

        String name = nameText.getText().toString();
        String email = emailText.getText().toString();
        String phone = phoneText.getText().toString();
        String question = questionText.getText().toString();

        // All four fields are checked for emptiness before the email format, so an empty form
        // reports the generic error rather than the email one. Phone is only required to be
        // non-empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(question)) {
            showErrorDialog(AppSettings.getString("report_a_problem_error_title"), AppSettings.getString("report_a_problem_error_body"), AppSettings.getString("report_a_problem_error_button"));
            return false;
        }

        if (!ValidationTools.isValidEmail(email)) {
            showErrorDialog(AppSettings.getString("report_a_problem_error_title"), getString(R.string.incorrect_email), AppSettings.getString("report_a_problem_error_button"));
            return false;
        }

        return true;
    }

    /**
     * Returns the S3 object key, or null after logging any exception, including a region name that
     * Regions.fromName rejects.
     */
    private String uploadLogsToS3() {
        try {
            String awsAccessKeyId = AppSettings.getString("aws_access_key_id");
            String awsSecretAccessKey = AppSettings.getString("aws_secret_access_key");
            String awsRegion = AppSettings.getString("aws_region");

            long timestamp = System.currentTimeMillis()/1000L; // seconds since Jan 1, 1970, midnight UTC
            // Key is the configured prefix plus session id, "-", epoch seconds and ".json", e.g.
            // session "abc" at 1700000000 seconds gives prefix + "abc-1700000000.json".
            String fileName = Enmasse.getInstance().getSessionId() + "-" + String.valueOf(timestamp) + ".json";
            String key = AppSettings.getString("s3_key_prefix") + fileName;

            BasicAWSCredentials credentials = new BasicAWSCredentials(awsAccessKeyId, awsSecretAccessKey);
            AmazonS3 s3 = new AmazonS3Client(credentials);
            Region region = Region.getRegion(Regions.fromName(awsRegion));
            s3.setRegion(region);

            // logs json as string
            String logString = TectonicLogManager.getInstance().getLogs().toString();
            // data stream from byte content of the resulting string
            byte[] bytes = logString.getBytes(Charset.forName("UTF-8"));
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

            // meta data for put request with log file
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(bytes.length);
            metadata.setContentType("application/json");
            PutObjectRequest request = new PutObjectRequest(AppSettings.getString("s3_bucket"),
                    key, stream, metadata);
            // The uploaded log is stored with a private canned ACL.
            request.setCannedAcl(CannedAccessControlList.Private);

            s3.putObject(request);

            // return name of the uploaded file
            return key;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the worker thread. It uses the activity captured on the UI thread because
     * getActivity may be null by now, and each UI update checks isAdded again.
     */
    private void submitReport(Activity activity, String name, String email, String phone, String question) {
        if (!NetworkTools.isConnected(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    String title = getString(R.string.network_error);
                    String body = getString(R.string.error_no_internet_connection);
                    String button = getString(R.string.ok);

                    showErrorDialog(title, body, button);
                }
            });
            return;
        }

        // The upload has to succeed first, because the submitted link is built from the returned
        // key.
        final String logFileKey = uploadLogsToS3();
        if (logFileKey == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    String title = AppSettings.getString("report_a_problem_error_title");
                    String body = getString(R.string.report_submit_error_message);
                    String button = AppSettings.getString("report_a_problem_error_button");

                    showErrorDialog(title, body, button);
                }
            });
            return;
        }

        // Link is the configured URL prefix followed by the object key.
        String logFileUrl = AppSettings.getString("s3_url_prefix") + logFileKey;

        TectonicSDKBridge.getInstance(activity).question(name, email, phone, question, logFileUrl, new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                // The result is cast to JSONObject; handleSuccess ignores its contents and only
                // updates the screen.
                handleSuccess((JSONObject)result);
            }

            public void handleSuccess(JSONObject response) {
                // If the fragment was detached during the request, no toast or field clearing
                // happens.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearInputs();
                            PopupTools.showToast(getActivity(), getString(R.string.report_sent_success));
                        }
                    });
                }
            }

            @Override
            public void onError(TectonicException e) {
                // Detached fragments show no error dialog.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = AppSettings.getString("report_a_problem_error_title");
                            String body = getString(R.string.report_sent_error);
                            String button = AppSettings.getString("report_a_problem_error_button");

                            showErrorDialog(title, body, button);
                        }
                    });
                }
            }
        });
    }

    private void clearInputs() {
        // Any exception while clearing is logged and swallowed, so a failure here never stops the
        // success toast that follows.
        try {
            nameText.setText("");
            emailText.setText("");
            phoneText.setText("");
            questionText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeParentFragment() {
        // Only a VotingHistoryFragment parent can close this screen; any other parent, or none,
        // makes back a no-op.
        if (getParentFragment() != null && getParentFragment() instanceof VotingHistoryFragment) {
            ((VotingHistoryFragment)getParentFragment()).closeReportProblemFragment();
        }
    }

    /**
     * Needs an attached fragment on the UI thread, since it uses getActivity and getResources.
     */
    private void showErrorDialog(String title, String text, String button) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogBuilder.setCancelable(false);
        View dialogView = inflater.inflate(R.layout.dialog_error, null);

        TextView titleText = dialogView.findViewById(R.id.title);
        TextView descriptionText = dialogView.findViewById(R.id.text);
        Button dismissButton = dialogView.findViewById(R.id.button);

        titleText.setText(title);
        descriptionText.setText(text);
        dismissButton.setText(button);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        errorDialog = dialogBuilder.create();

        // A transparent window background lets the dialog layout's own background and shape show.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The size is set after show(), once the dialog's window has been created.
        errorDialog.show();

        int width;

        if (RMApplication.isTablet) {
            width = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
        } else {
            int deviceWidth = DeviceTools.getDeviceMetrics(getActivity().getApplicationContext()).widthPixels;
            // On phones the width is 92% of the device width, truncated, e.g. 1080 px gives 993
            // px.
            width = (int)(deviceWidth * 0.92);
        }

        // The current window height is reused, so only the width changes.
        int height = errorDialog.getWindow().getAttributes().height;
        errorDialog.getWindow().setLayout(width, height);
        if (RMApplication.isTablet) {
            WindowManager.LayoutParams params = errorDialog.getWindow().getAttributes();
            // On tablets the dialog is shifted right by half the tab text image width, e.g. 200 px
            // moves it 100 px.
            params.x += getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width)/2;
            errorDialog.getWindow().setAttributes(params);
        }
    }
}
