/*
 * Collects a registration code and sends it in the background through ApiRequestTask to the
 * backend chosen by BondsManager.isOsaMode. On success it hides the keyboard, schedules the
 * heartbeat alarm and notifies the RegistrationListener. Two known error reasons from the OSA
 * backend become localized messages, and other failures are rethrown to ApiRequestTask's own
 * handling.
 */
package com.branelor.modules.bonds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branelor.AppFragment;
import com.branelor.AppResources;
import com.branelor.api.HttpResponseException;
import com.branelor.modules.bonds.background.BBAlarmReceiver;
import com.branelor.util.KeyboardUtils;
import com.branelor.util.StringUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterDeviceFragment extends AppFragment {
    private View progressView;
    private View contentView;
    private EditText codeInput;
    private Button registerButton;
    private RegistrationListener listener;

    /**
     * Surrounding whitespace is trimmed, and an empty code shows a toast without sending any
     * request.
     */
    private void submitCode() {
        String code = codeInput.getText().toString().trim();
        if (StringUtils.isEmpty(code)) {
            showToast(getString(AppResources.StringRes.bonds_error_registration_code));
            return;
        }
        new RegisterTask(this).execute(code);
    }

    /**
     * Disables the register button while a request is running.
     */
    private void showProgress(boolean show) {
        registerButton.setEnabled(!show);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showToast(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_bonds_register_device, container, false);
        contentView = view.findViewById(AppResources.IdRes.content);
        progressView = view.findViewById(AppResources.IdRes.progress);
        codeInput = view.findViewById(AppResources.IdRes.registration_code);
        registerButton = view.findViewById(AppResources.IdRes.register);
        // Any editor action, whatever its actionId, submits the code.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitCode();
                return true;
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
        return view;
    }

    /**
     * Must be set before a registration can succeed, because onRegisterResult calls it without a
     * null check.
     */
    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    interface RegistrationListener {
        void onRegistered();
    }

    private class RegisterTask extends ApiRequestTask {
        public RegisterTask(Fragment fragment) {
            super(fragment);
        }

        /**
         * Returns "ok", a localized error message for a recognized OSA rejection, or null when the
         * activity is gone.
         */
        protected String registerDevice(String... params) throws HttpResponseException, CaptiraApiException, OsaApiException, IOException, XPathExpressionException, JSONException {
            FragmentActivity parentActivity = RegisterDeviceFragment.this.getActivity();
            if (parentActivity == null) {
                return null;
            }
            if (BondsManager.isOsaMode(parentActivity)) {
                try {
                    BondsApi.getInstance(parentActivity).loginWithCode(params[0]);
                } catch (OsaApiException e) {
                    // Only the first entry of the "errors" array is examined. An empty array or an
                    // unrecognized reason rethrows the original exception.
                    JSONArray errors = e.getDetails().getJSONArray("errors");
                    if (errors.length() > 0) {
                        String reason = errors.getJSONObject(0).getString("reason");
                        if (reason.equals("invalidRegistrationCode")) {
                            return RegisterDeviceFragment.this.getString(AppResources.StringRes.bonds_osa_api_invalid_registration_code);
                        } else if (reason.equals("invalidExternalDeviceId")) {
                            return RegisterDeviceFragment.this.getString(AppResources.StringRes.bonds_osa_api_invalid_external_device_id);
                        }
                    }
                    throw e;
                }
            } else {
                CaptiraApiClient.getInstance(parentActivity).registerDevice(params[0]);
            }
            return "ok";
        }

        @Override
        protected Object runRequest(Object[] params) throws HttpResponseException, CaptiraApiException, OsaApiException, IOException, XPathExpressionException, JSONException {
            return registerDevice((String[]) params);
        }

        /**
         * Any result other than "ok", including null, restores the form. On "ok" the progress view
         * stays visible while the heartbeat is scheduled and the listener is called. Message
         * results go to postErrorMessage.
         */
        protected void onRegisterResult(String result) {
            super.onPostExecute(result);
            if (RegisterDeviceFragment.this.getActivity() == null) {
                return;
            }
            if (!"ok".equals(result)) {
                showProgress(false);
            }

            if (result != null) {
                if (result.equals("ok")) {
                    KeyboardUtils.hideKeyboard(RegisterDeviceFragment.this.getActivity(), codeInput);
                    BBAlarmReceiver.scheduleHeartbeat(RegisterDeviceFragment.this.getActivity());
                    listener.onRegistered();
                } else {
                    postErrorMessage(result);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onRegisterResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
            super.onPreExecute();
        }
    }
}
