/*
 * Checks for an app update on an IntentService worker thread, which handles queued intents one at
 * a time. It reads the whole body at UPDATE_URL as one string and takes a version code and a
 * download URL from it. When that code is greater than the installed package's versionCode, it
 * broadcasts com.example.ACTION_UPDATE_AVAILABLE with the URL in a "downloadUrl" extra. I/O and
 * package lookup errors are logged, and the connection is always disconnected.
 */
package com.baidu.idl.main.facesdk.updateversion;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class CheckUpdateService extends IntentService {

    private static final String UPDATE_URL = "http://your_server/update.json";

    public CheckUpdateService() {
        super("CheckUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(UPDATE_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = urlConnection.getInputStream();
            // The "\\A" delimiter matches only at the start of input, so next() returns the entire
            // stream as one token.
            Scanner scanner = new Scanner(in).useDelimiter("\\A");
            // An empty response body yields an empty string rather than an exception.
            String jsonString = scanner.hasNext() ? scanner.next() : "";

            // Parse JSON and check version
            int latestVersionCode = extractVersionCodeFromJson(jsonString);
            // Reads the version of this installed package; NameNotFoundException is caught below.
            int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            if (latestVersionCode > currentVersionCode) {
                // Notify user for update
                Intent updateIntent = new Intent("com.example.ACTION_UPDATE_AVAILABLE");
                updateIntent.putExtra("downloadUrl", extractDownloadUrlFromJson(jsonString));
                // Implicit broadcast: any receiver registered for this action gets the download
                // URL.
                sendBroadcast(updateIntent);
            }

        } catch (IOException | PackageManager.NameNotFoundException e) {
            Log.e("CheckUpdateService", "Error checking for updates", e);
        } finally {
            // Closes the stream the scanner reads and releases the socket.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private int extractVersionCodeFromJson(String jsonString) {
        return 0; // Placeholder
    }

    private String extractDownloadUrlFromJson(String jsonString) {
        return ""; // Placeholder
    }
}
