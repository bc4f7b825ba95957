/*
 * Posts URL-encoded form fields to a URL off the main thread and hands the trimmed response body
 * to a StatusCallback. The listener also hosts the progress dialog that onPreExecute shows. The
 * background step runs sendRequests, which posts through postForm with a body built by buildQuery.
 * onPostExecute then passes the string to handleResult, which dismisses the dialog and notifies
 * the listener. A failure or a non-200 status yields a string rather than an exception.
 */
package co.mirivik.app.talkey.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * AsyncTask to send the POST request.
 */
public class PostRequestTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        // The execute arguments must arrive as a String[], and only its first element is used as
        // the URL.
        return sendRequests((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

    private HashMap<String, String> params = new HashMap<>();
    private ProgressDialog progressDialog;
    private Context context;
    private String loadingMessage = "Loading...";
    private StatusCallback listener;

    public PostRequestTask(StatusCallback listener, HashMap<String, String> params) {
        this.listener = listener;
        // The cast throws ClassCastException unless the listener is also a Context, such as an
        // Activity.
        this.context = (Context) listener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work, and the dialog is dismissed later in
        // handleResult.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(loadingMessage);
        progressDialog.show();
        super.onPreExecute();
    }

    protected String sendRequests(String... urls) {

        String jsonResponse = "";

        // The loop runs once, for i = 0, so only urls[0] is posted; an empty array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i <= 0; i++) {

            String url = urls[i];
            jsonResponse = postForm(url, params);

        }

        return jsonResponse;
    }

    private String postForm(String address, HashMap<String, String> params){

        URL url;
        HttpURLConnection urlConnection = null;
        String response = "";
        try {

            url = new URL(address);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);


            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();
            int responseCode=urlConnection.getResponseCode();


            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                response = "";
                String line;
                // Lines are joined without separators, so a body of "{" and "}" on two lines
                // becomes "{}".
                while ((line=br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }
            else {
                response = "";
                Log.i("PostResponseAsyncTask", "" + responseCode);
            }


        } catch (Exception e) {
            // Any I/O or encoding error is printed, and whatever response holds is returned: an
            // empty string, or the lines read before a failure in the middle of the read.
            e.printStackTrace();

        } finally {
            // Releases the connection, with the streams an error left open.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return response;



    }

    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // HashMap iteration order decides the pair order; for {name: "a b"} the body is name=a+b,
        // because URLEncoder encodes a space as a plus sign.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }


    protected void handleResult(String jsonResponse) {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // postForm never returns null, so trim here always has a string to work on.
        String code = jsonResponse.trim();
        listener.onStatus(code);

    }


}
