/*
 * Downloads the provider JSON off the main thread and extracts a provider description from it.
 * Then, on the main thread, it saves the description to FB_PROV_IP.txt and has the provider reload
 * it and reconnect. Any download or parse failure yields an empty string, which is still written
 * and followed by the same reload.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("DefaultFileTemplate")
final class FetchProviderIpTask extends AsyncTask<Void, Void, String> {
    final SIPProvider provider;

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    FetchProviderIpTask(SIPProvider provider, final byte unused) {
        this(provider);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchProviderIp();
    }

    private FetchProviderIpTask(SIPProvider p) {
        this.provider = p;
    }

    @Override
    protected void onPostExecute(String desc) {
        ByteArray temp = new ByteArray(desc);
        RandomUtil.writeFile(this.provider.context, "FB_PROV_IP.txt", temp.arr, 0, temp.length);

        // The file is written before these three calls, which then run in this order: reload,
        // refresh, and reconnect(2).
        this.provider.reloadProviderIp();
        this.provider.refreshConnection();
        this.provider.reconnect(2);
    }

    private String fetchProviderIp() {
        String desc = "";

        String jsonStr = "";
        try {
            jsonStr = provider.downloadProviderJson();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray data = jsonObj.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.getJSONObject(i);
                        if (!c.isNull("message")) {
                            // The prefix is ANDROID Lite followed by a newline, 13 characters, so
                            // substring(13) keeps the text after it. When several entries match,
                            // the last one wins.
                            if (c.getString("message").startsWith("ANDROID Lite\n")) {
                                desc = c.getString("message").substring(13);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return desc;
    }
}
