package com.branelor.modules.bonds;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.branelor.api.HttpResponseException;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

/**
 * Runs an API request off the UI thread. An exception that the request throws is kept and its
 * message shown when the task is done.
 */
public abstract class ApiRequestTask extends AsyncTask<String, Void, Object> {
    private final Fragment fragment;
    private Exception exception;

    public ApiRequestTask(Fragment fragment) {
        this.fragment = fragment;
    }

    protected abstract Object runRequest(Object[] params) throws HttpResponseException, CaptiraApiException, OsaApiException, IOException, XPathExpressionException, JSONException;

    @Override
    protected Object doInBackground(String... params) {
        try {
            return runRequest(params);
        } catch (Exception e) {
            Log.e("ApiRequestTask", "Request failed", e);
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (exception != null) {
            postErrorMessage(exception.getMessage());
        }
    }

    protected void postErrorMessage(String message) {
        showToast(message);
    }

    protected void showToast(String message) {
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
