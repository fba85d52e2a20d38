/*
 * Sends one usage record: it builds a form body from a fixed service id, the app id and the
 * device's OS release and model, posts it over HTTPS and logs each line of the reply. The call
 * blocks on the network, so callers run it off the main thread. Any failure is only logged and
 * never reaches the caller.
 */
package com.dorlavel.discovery.HamiPass;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Records a HamiPass user's use with the HamiPass service, posting as AuthCS.call does.
 */
public class HamiPassRecord {

    static private String appId = "YOUR_APP_ID";

    static private String serviceId = "Z014";
    /**
     * The OS release and model are read from Build once, when the class loads.
     */
    static private String os = android.os.Build.VERSION.RELEASE;
    static private String device = android.os.Build.MODEL;

    public static void send() {
        try {
            String param = "serviceId=" + serviceId +
                    "&appId=" + appId +
                    "&os=" + os +
                    "&device=" + device;

            URL url = new URL("https://hamifans.emome.net/HamiPass/Record");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // Output enabled turns the request into a POST carrying the body written below.
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(param);
            wr.flush();

            // Opening the input stream completes the request and waits for the reply.
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null) {
                Log.d("HamiPassRecord", "responds = " + line);
            }

            wr.close();
            rd.close();
        } catch (Exception e) {
            Log.d("HamiPassRecord", "error");
            Log.d("Record error", "" + e);
        }
    }
}
