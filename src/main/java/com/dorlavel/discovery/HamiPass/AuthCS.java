/*
 * Posts a form-encoded request carrying a service id, app id, OS release and device model to a
 * remote HTTPS endpoint, and sorts an XML reply into one of three status strings. call() sends the
 * request and stores the last reply line in the static response field. resolveResponse parses
 * whatever string it is given and never reads that field. The AsyncTask overrides only return null
 * or defer to the superclass.
 */
package com.dorlavel.discovery.HamiPass;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuthCS extends AsyncTask<String, Void, String> {

    static private String appId = "YOUR_APP_ID";

    static private String serviceId = "Z014";
    /**
     * Read once when the class initialises, so these describe the device the app runs on.
     */
    static private String os = android.os.Build.VERSION.RELEASE;
    static private String device = android.os.Build.MODEL;

    private static String response;

    public static void call() {
        try {
            String param = "serviceId=" + serviceId +
                    "&appId=" + appId +
                    "&os=" + os +
                    "&device=" + device;

            URL url = new URL("https://hamifans.emome.net/HamiPass/AuthCS");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // Enabling output makes getOutputStream switch the request method from the default GET
            // to POST.
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(param);
            wr.flush();

            // Opening the input stream completes the request, and an error status code throws
            // IOException here, which the catch below handles.
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            String line;
            // Each line overwrites response, so only the last line survives the loop, and an empty
            // reply leaves the earlier value in place.
            while ((line = rd.readLine()) != null) {
                Log.d("AuthCS", "responds = " + line);
                response = line;
            }

            wr.close();
            rd.close();
        } catch (Exception e) {
            Log.d("AuthCS", "error");
            Log.d("Auth error", "" + e);
        }
    }

    /*
* 解析 Responds
* */
    public static String resolveResponse(String input){
        // Stays empty when parsing fails or no result element exists, so an empty return means the
        // reply was not classified.
        String Result = "";
        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep entity references unexpanded so the server response cannot pull in external content
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(input)));

            if(doc.getElementsByTagName("result") != null){
                int count = doc.getElementsByTagName("result").getLength();

                if(count > 0){
                    // Only the first result element counts, for example
                    // <result>success</result><subNo>abc*</subNo> gives notHamiPass.
                    String result = doc.getElementsByTagName("result").item(0).getTextContent();
                    // The comparison is case-sensitive, so "Success" falls to the notCHT branch.
                    if(result.equals("success")){
                        // 中華電信用戶
                        Log.d("分析完畢", "中華電信用戶");

                        // A success reply needs a subNo element, because item(0) is null without
                        // one and the resulting NullPointerException is not among the caught
                        // types.
                        String subNo = doc.getElementsByTagName("subNo").item(0).getTextContent();
                        // A trailing asterisk is the only test, so "abc*" gives notHamiPass and
                        // "abc" gives hamipass.
                        if(subNo.endsWith("*")){
                            // 非HamiPass用戶
                            Log.d("檢查資料", "並無申裝HamiPass");
                            Result = "notHamiPass";
                        }else {
                            // HamiPass用戶
                            Log.d("檢查資料", "HamiPass用戶, 免費觀看前六期");
                            Result = "hamipass";
                        }

                    }else{
                        // 非中華電信用戶
                        Log.d("分析完畢", "非中華電信用戶");
                        Result = "notCHT";
                    }
                }
            }
        }  catch (ParserConfigurationException e) {
            // Parser errors are printed and swallowed, so the method returns the empty Result.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Result;
    }

    @Override
    protected String doInBackground(final String... params) {

        // Ignores params, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
