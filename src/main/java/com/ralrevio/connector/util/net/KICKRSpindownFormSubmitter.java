/*
 * Sends one spindown-test result as a URL-encoded form POST to a fixed form-response URL, off the
 * caller's thread. submitSpindownForm packs its arguments into an immutable SpindownRecord, logs
 * it and hands it to a new SubmitSpindownTask. The task's background step turns the record into
 * form fields, posts them with the Apache HTTP client, and logs the status and the response body,
 * which readStream collects into one string. Nothing is returned to the caller, and the task's
 * completion step does nothing with the result.
 */
package com.ralrevio.connector.util.net;

import android.os.AsyncTask;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/*
 * A utility to submit KICKR spindown-test results through an
 * asynchronous task to a Google Forms summary link.
 */
public class KICKRSpindownFormSubmitter {
    private static final Logger L = new Logger(KICKRSpindownFormSubmitter.class);

    private static final String PLATFORM_STRING = "android";

    /**
     * Joins the lines with no separator, so line breaks are lost. If reading fails, the error is
     * logged and whatever was read before the failure is returned.
     */
    private static String readStream(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            L.e("getStringFromInputStream", e.getMessage());
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * The fields built by asFormContent are posted here as the request body.
     */
    private static final String KICKR_SPINDOWN_SUBMIT_URL =
            "https://docs.google.com/forms/d/YOUR_FORM_ID/formResponse";

    /**
     * Immutable snapshot of one result, built on the caller's thread and read on the background
     * thread.
     */
    private static class SpindownRecord {
        final String mDeviceName;
        final String mSerialNumber;
        final float mSpindownTimeSec;
        final float mSpindownTempDeg;
        final int mSpindownOffsetTicks;
        final String mFirmwareVersion;

        SpindownRecord(String deviceName, String serialNumber, float spindownTimeSec,
                       float spindownTempDeg, int spindownOffsetTicks, String firmwareVersion) {
            super();
            mDeviceName = deviceName;
            mSerialNumber = serialNumber;
            mSpindownTimeSec = spindownTimeSec;
            mSpindownTempDeg = spindownTempDeg;
            mSpindownOffsetTicks = spindownOffsetTicks;
            mFirmwareVersion = firmwareVersion;
        }

        /**
         * Maps each value to its form field id in a fixed order, with numbers formatted by
         * String.format. For example, a time of 12.3456 becomes "12.346", a temperature of 21.5
         * becomes "21.50", and the offset is written as a plain integer.
         */
        ArrayList<NameValuePair> asFormContent() {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("entry.1884593475", mDeviceName));
            nameValuePairs.add(new BasicNameValuePair("entry.2022381667", mSerialNumber));
            nameValuePairs.add(new BasicNameValuePair("entry.211727028", String.format("%.3f", mSpindownTimeSec)));
            nameValuePairs
                    .add(new BasicNameValuePair("entry.737705569", String.format("%.2f", mSpindownTempDeg)));
            nameValuePairs
                    .add(new BasicNameValuePair("entry.1274977570", String.format("%d", mSpindownOffsetTicks)));
            nameValuePairs.add(new BasicNameValuePair("entry.2049522", mFirmwareVersion));
            nameValuePairs.add(new BasicNameValuePair("entry.348739877", PLATFORM_STRING));
            return nameValuePairs;
        }

        /**
         * Used by the log calls in submitSpindownForm and doInBackground to print the record.
         */
        @Override
        public String toString() {
            return "SpindownRecord [mDeviceName=" + mDeviceName + ", mSerialNumber=" + mSerialNumber
                    + ", mSpindownTimeSec=" + mSpindownTimeSec + ", mSpindownTempDeg="
                    + mSpindownTempDeg + ", mSpindownOffsetTicks=" + mSpindownOffsetTicks
                    + ", mFirmwareVersion=" + mFirmwareVersion + "]";
        }
    }

    private static class SubmitSpindownTask extends AsyncTask<SpindownRecord, Void, Boolean> {
        @Override
        protected Boolean doInBackground(SpindownRecord... params) {
            // Only the first record is sent; submitSpindownForm always passes exactly one.
            SpindownRecord spindownResults = params[0];
            L.i("doInBackground", spindownResults);
            // Create HTTP Client
            boolean successResponse = false;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(KICKR_SPINDOWN_SUBMIT_URL);
            httppost.addHeader("content-type", "application/x-www-form-urlencoded");
            try {
                // Building the encoded entity can throw, and the catch below handles that the same
                // way as a network failure.
                httppost.setEntity(new UrlEncodedFormEntity(spindownResults.asFormContent()));
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                int responseCode = response.getStatusLine().getStatusCode();
                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                // The status code and reason are logged whether or not the status is 200, and
                // processing continues either way.
                L.ie(responseCode == HttpURLConnection.HTTP_OK, "doInBackground repsonse received",
                        responseCode, reasonPhrase);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                String responseAsString = readStream(is);
                L.i("doInBackground", responseAsString);
                // Success means a response arrived and its body was read, whatever the status
                // code. Any exception leaves this false.
                successResponse=true;
            } catch (Exception e) {
                L.e("doInBackground", e.getMessage());
                e.printStackTrace();
            }
            return successResponse;
        }

        @Override
        protected void onPostExecute(Boolean wasSubmissionSuccessful) {
        }
    }
    
    /**
     * Call from the main thread, as AsyncTask requires for execute. The method returns at once and
     * gives no signal of whether the submission worked.
     */
    public static void submitSpindownForm(
            final String deviceName, 
            final String serialNumber, 
            final float spindownTimeSec,
            final float spindownTempDeg, 
            final int spindownOffsetTicks, 
            final String firmareVersion) {
        SpindownRecord spindownResult = new SpindownRecord(
                deviceName, 
                serialNumber, 
                spindownTimeSec, 
                spindownTempDeg, 
                spindownOffsetTicks, 
                firmareVersion);
        L.i("submitSpindownForm", spindownResult);
        SubmitSpindownTask asyncTas=new SubmitSpindownTask();
        asyncTas.execute(spindownResult);
    }
}
