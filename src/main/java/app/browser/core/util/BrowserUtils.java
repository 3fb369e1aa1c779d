package app.browser.core.util;

import app.cast.UrlUtils;

/**
 * Browser helpers under the names the bookmark screen uses.
 */
public class BrowserUtils {

    public static String currentDate() {
        return UrlUtils.getCurrentDate();
    }
}
