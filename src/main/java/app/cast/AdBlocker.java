package app.cast;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A simple ad blocker implementation. The only accepted forms of items in
 * the ad block list file are: subdomain.website.com and website.com.
 */
public class AdBlocker {

    /**
     * Shared by every AdBlocker. A loader fills its own list from the asset file and sorts it,
     * because isBlocked relies on binary search, and only then puts it here.
     */
    public static volatile List<String> blockedHosts = new ArrayList<>();

    public AdBlocker(Context context) {
        // Loading runs on a background thread and only while the list is empty.
        if (blockedHosts.isEmpty()) {
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("adBlockList.txt")))) {
                    List<String> hosts = new ArrayList<>();
                    int count = 0;
                    String host;
                    while ((host = reader.readLine()) != null) {
                        if (count == 0) {
                            count++;
                        }
                        hosts.add(host.toLowerCase(Locale.getDefault()));
                    }
                    Collections.sort(hosts);
                    blockedHosts = hosts;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    public boolean isBlocked(String url) {
        try {
            String host = new URL(url).getHost();
            if(host.startsWith("www.")){
                host=host.substring(4);
            }
            int index = Collections.binarySearch(blockedHosts, host.toLowerCase(Locale.getDefault()));
            if (index < 0) {
                return false;
            } else {
                return true;
            }
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
