/*
 * Unrelated static helpers with no shared state: logging under a fixed tag, a signature hash,
 * WIDTHxHEIGHT parsing, file names from Uris, a credits string and an absolute difference.
 */
package com.telsavia.droidcam;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils
{
public static void logError(String msg) {
    Log.e("47", msg);
}

public static void logInfo(String msg) {
    Log.i("47", msg);
}

public static int getSignatureHash(Context ctx)
{
    // If the app is marked debuggable, the process is killed before any signature is read.
    if((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        android.os.Process.killProcess(android.os.Process.myPid());
        return 0;
    }
    int sig = 0;
    try {
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
        // Uses the hash of the first signature. Any exception, including an empty signature array,
        // leaves the result at 0.
        sig = pi.signatures[0].hashCode();
    } catch(Exception e) {}
    return sig;
}


public static int[] parseSize(String text, int fdw, int fdh)
{
    int w,h;

    Pattern p;
    Matcher m;
    // Takes the first digitsXdigits pair, with the x in either case. For example, "Size 1280X720p"
    // gives {1280, 720}. If no pair is found, the result is {fdw, fdh}.
    p = Pattern.compile("[^\\d]*(\\d+)x(\\d+).*", Pattern.CASE_INSENSITIVE);
    m = p.matcher(text);
    if(m.find()) {
        w = Integer.parseInt(m.group(1));
        h = Integer.parseInt(m.group(2));
    }
    else {
        w = fdw;
        h = fdh;
    }

    return new int[] { w, h };
}

public static String getFileNameFromUri(Uri u)
{
    String path;
    // Upper-cases content Uris before restoring encoded colons and slashes. For example,
    // ".../primary%3APictures%2Fa.jpg" yields "A.JPG".
    if("content".equalsIgnoreCase(u.getScheme())) {
        path = u.toString().toUpperCase()
                .replace("%3A", ":")
                .replace("%2F", "/");
    } else if("file".equalsIgnoreCase(u.getScheme())) {
        path = u.getPath();
    } else
        return u.toString();

    // Keeps the text after the last slash, then the text after the last colon.
    String p[] = path.split("/");
    String fn = p[p.length-1];
    p = fn.split(":");
    return p[p.length-1];
}

public static String getCredits()
{
    return
    	"\n AR - Omar F." +
        "\n BR - @lucas_tr" +
        "\n DE - @TeamExample" +
        "\n ES - Carlos M." +
        "\n FR - TRAD3R" +
        "\n HU - gabor21" +
        "\n ID - Budi S." +
        "\n IT - Marco R., Giulia T." +
        "\n JP - @hikari_tr" +
        "\n KO - minsu0101" +
        "\n NL - Jan V." +
        "\n RO - Mihai D." +
        "\n SL - Luka N." +
        "\n TR - @emre_tr";
}

public static int absDiff(int a, int b) {
    return (a > b)? (a - b): (b - a);
}
}
