/*
 * Rewrites VLC browse URIs held as strings: it turns file URIs into readable paths, takes the last
 * segment as a name, collapses ".." segments and builds parent URIs. displayPath feeds name, and
 * name feeds isUpItem. normalizedUri feeds upItem, and both chains start by unescaping slashes
 * through cleanUri.
 */
package com.garvenor.android.vlcremote_us.utils;

import android.text.TextUtils;

import com.garvenor.android.vlcremote_us.Models.Player;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

public class BrowseUtils {

    public static String cleanUri(String uri) {
        // Only the encoded slash is replaced here; other escapes are decoded later in displayPath.
        return uri.replace("%2F","/");
    }

    public static String displayPath(String uriString) {
        String p = cleanUri(uriString);
        p = p.replaceFirst("^file://","");
        try {
            p = URLDecoder.decode(p, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        ArrayList<String> parts = new ArrayList<String>(Arrays.asList(p.split(":")));
        if ((parts.size() > 1) && (parts.get(0).replaceFirst("^/", "").length() == 1)) {
            p = p.replaceFirst("^/", ""); // got a drive letter;
        }

        // A drive letter followed only by /.. means a step above the drive root, which is shown as
        // /.
        if (p.matches("^[A-z]:/[.][.]")) {
            p = "/";
        }
        p = p.replace("//","/");
        return p;
    }

    public static boolean isUpItem(Player.Directory d) {
        // True when the last display segment of the URI is "..", or when the entry is named ".."
        // and its path ends in ".."; the null checks come first.
        return name(d.getUri()).equals("..") || (d.name != null && d.getPath() != null && d.name.equals("..") && d.getPath().endsWith(".."));
    }

    public static String name(String uriString) {
        String displayPath = displayPath(uriString);
        String[] parts = displayPath.split("/");
        if (parts.length == 0) return uriString;
        return parts[parts.length-1];
    }

    public static String normalizedUri(String untrustedUri) {
        String uri = cleanUri(untrustedUri);
        // URIs ending in ~ come back with only the slash unescaping applied.
        if (uri.endsWith("~"))
            return uri;
        uri = uri.replaceFirst("^file:///","");
        String[] parts = uri.split(":");
        if (parts.length > 2) // can't handle multiple colons right now
            return uri;

        // Only the text after the last colon is treated as the path. For example, C:/a/../b has
        // the drive part C and the path /a/../b.
        String path = parts[parts.length-1];
        ArrayList<String> pathSegments = new ArrayList<String>(Arrays.asList(path.split("/")));

        if (pathSegments.size() >= 1) {
            for (int i = pathSegments.size()-1; i>=0; i--) {
                if (pathSegments.get(i).length()==0)
                    pathSegments.remove(i);
            }

            if (!(pathSegments.size() == 1 && pathSegments.get(0).equals(".."))) { // leave a lone .. (at the top level)
                boolean foundDoubleDots = true;
                while (foundDoubleDots) {
                    foundDoubleDots = false;
                    for (int i = 0; i < pathSegments.size(); i++) {
                        if (pathSegments.get(i).equals("..")) { // collapse out the ..
                            foundDoubleDots = true;
                            pathSegments.remove(i);
                            i--;
                            // Each ".." removes itself and the segment before it, while a ".." at
                            // index 0 removes only itself. Example: a, b, .., c becomes a, c.
                            if (i >= 0) pathSegments.remove(i);
                            break; // exit for loop, stay in foundDoubleDots while
                        }
                    }
                }
            }
        }
        String newPath = TextUtils.join("/", pathSegments);
        int index = parts.length-1;
        parts[index] = newPath;
        return "file:///" + TextUtils.join(":/", parts);
    }

    public static String upItem(String uri) {
        // Appends /.. to the normalized URI; a later normalizedUri call collapses it into the
        // parent directory.
        return normalizedUri(uri) + "/..";
    }
}
