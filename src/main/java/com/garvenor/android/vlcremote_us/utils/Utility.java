/*
 * Static helpers: they convert key=value string lists and maps, read raw resources as text, read
 * the app version, find the Wi-Fi MAC address and parse length-prefixed byte records.
 * recupAdresseMAC is the entry point for the MAC address. It uses the address that WifiInfo
 * reports, and when that equals the placeholder it tries the wlan0 network interface and then the
 * sysfs file. textBytesToMap builds on textBytesToStrings, and openHTMLString builds on
 * convertStreamToString.
 */
package com.garvenor.android.vlcremote_us.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class Utility {

    /**
     * Read by getAddressMacByFile; the path assumes the Wi-Fi interface is named wlan0.
     */
    private static final String fileAddressMac = "/sys/class/net/wlan0/address";
    /**
     * When getConnectionInfo reports this value, recupAdresseMAC looks for the real address
     * elsewhere and returns this value if every lookup fails.
     */
    private static final String marshmallowMacAddress = "02:00:00:00:00:00";

    public static String GetFieldFromTXT(HashMap<String,String> map, String name){
        // A null or empty map gives an empty string, but a key missing from a non-empty map gives
        // null.
        if (map == null || map.size() == 0)
            return "";

        String returnString;
        try{
            returnString = map.get(name);
        }catch(Exception ex){
            returnString = "";
            ex.printStackTrace();
        }
        return returnString;
    }

    private static String convertStreamToString(InputStream is) {
        // A null stream gives an empty string. A read error keeps whatever was read so far, and
        // the stream is closed in every case.
        if ( is!= null ) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n = 0;
                // Reads in chunks of 1024 characters and writes only the n characters each read
                // actually filled.
                while( (n = reader.read(buffer))!=-1 ) {
                    writer.write(buffer,0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    // Reads the MAC address from sysfs, enabling Wi-Fi while reading and restoring its state afterwards
    private static String getAddressMacByFile(WifiManager wifiManager) throws Exception {
        String ret;
        int wifiState = wifiManager.getWifiState();

        wifiManager.setWifiEnabled(true);
        try {
            File fl = new File(fileAddressMac);
            FileInputStream fin = new FileInputStream(fl);
            StringBuilder builder = new StringBuilder();
            int ch;

            // Each byte is cast to a char on its own, so the file's ASCII text is kept as it is,
            // including any line break it contains.
            while((ch = fin.read()) != -1){
                builder.append((char)ch);
            }

            ret = builder.toString();
            fin.close();
        } finally {
            // Wi-Fi ends up on only if it was ENABLED before, also when reading fails. Any other
            // earlier state leaves it switched off.
            boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifiState;
            wifiManager.setWifiEnabled(enabled);
        }
        return ret;
    }
    /**
     * Récupération de l'adresse MAC à partir de l'interface connecté
     * @return adresse MAC de l'interface WiFi
     */
    public static String getAdressMacByInterface(){

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {


                // Only the interface named wlan0, compared ignoring case, is used. A null hardware
                // address returns an empty string, while a missing interface or an exception
                // returns null.
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon; the final colon
                        // is removed below, so six bytes give six colon-separated groups.
                        res1.append(String.format("%02X:",b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }

        } catch (Exception ex) {
            Log.e("MobileAcces","Erreur lecture propriete Adresse MAC ");
        }
        return null;
    }

    public static String getAppVersion(Context c){
        String version="";
        PackageManager manager = c.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(
                    c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty version string.
            return "";
        }
        version = info.versionName;
        return version;
    }



    public static HashMap<String,String> infoToDictionary(List<String>info){
        if (info == null || info.size() == 0)
            return new HashMap<>();
        HashMap<String,String> keyValues = new HashMap<>();
        for(int j=0;j<info.size();j++){
            try{
                // Only entries that split into exactly two parts are kept, so a=b=c and key= are
                // both dropped.
                String[] keyValue = info.get(j).split("=");
                if(keyValue.length == 2){
                    try{
                        // If a key repeats, its last value wins.
                        keyValues.put(keyValue[0],keyValue[1]);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return keyValues;
    }

    public static String infoToString(HashMap<String,String> info){
        String returnString="";
        if (info == null || info.size() == 0)
            return returnString;

        // The line order follows HashMap iteration and is not fixed.
        for(String key : info.keySet()){
            if(returnString.length() > 0){
                returnString +="\n";
            }
            // Lines are joined with a newline. stringToInfo reads this format back, provided no
            // key or value contains = or a newline.
            returnString += key + "=" + info.get(key);
        }
        return returnString;
    }

    public static String openHTMLString(Context context, int ressource){
        String html;
        InputStream in = context.getResources().openRawResource(ressource);
        html = convertStreamToString(in);
        return html;
    }

    public static String recupAdresseMAC(WifiManager wifiMan) {
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        // Only the placeholder triggers the lookups below; any other reported address is returned
        // unchanged.
        if( wifiInf.getMacAddress().equals(marshmallowMacAddress)) {

            try {
                String realAdress = getAdressMacByInterface();
                // The interface result is used whenever it is non-null, even if empty. A null
                // result falls through to the file read, which switches Wi-Fi on for a moment.
                if (realAdress != null)
                    return realAdress;

                return getAddressMacByFile(wifiMan);

            } catch (IOException ex) {
                Log.e("MobileAccess", "Erreur lecture propriete Adresse MAC");
            } catch (Exception e) {
                Log.e("MobileAcces","Erreur lecture propriete Adresse MAC ");
            }
            // Reached only when the file read throws.
            return marshmallowMacAddress;
        }
        return wifiInf.getMacAddress();
    }

    public static HashMap<String,String> stringToInfo(String infoString){
        HashMap<String,String> info = new HashMap<>();
        // The inverse of infoToString: each line that splits into exactly one key and one value is
        // kept, and the rest are skipped.
        String[] split = infoString.split("\n");
        for(int j=0;j< split.length;j++){
            String[] keyValue = split[j].split("=");
            if(keyValue.length == 2){
                info.put(keyValue[0], keyValue[1]);
            }
        }
        return info;
    }


    /**
     * Used to decode every length-prefixed string, so any byte above 127 makes that string fail to
     * decode.
     */
    private static final Charset charset = Charset.forName("US-ASCII");

    /**
     * Parse a byte array of length-prefixed strings into a map of key/value pairs
     * @param bytes     A byte array containing a series of strings, each preceded by a one-byte length
     * @param strict    true == all strings must be key/value pairs, otherwise throws exception
     */
    public static SortedMap<String, String> textBytesToMap(byte[] bytes, boolean strict) throws Exception {
        List<String> strings = textBytesToStrings(bytes);

        // TreeMap keeps the keys sorted, and a repeated key keeps its last value.
        SortedMap<String, String> map = new TreeMap<>();
        for( String input : strings ) {
            // Splits at the first =, so the value may itself contain =. Example: a=b=c gives key a
            // and value b=c, and key= gives an empty value.
            int p = input.indexOf("=");
            if( p >= 0 ) {
                String key = input.substring(0,p);
                String value = p+1 < input.length() ? input.substring(p+1,input.length()) : "";
                map.put(key, value);
            } else if( strict ) {
                // Reached only in strict mode; otherwise a string without = is skipped.
                throw new Exception("String is not a key/value pair '" + input + "'");
            }
        }
        return map;
    }

    /**
     * Parse a byte array of length-prefixed strings into a series of strings
     * @param bytes     A byte array containing a series of strings, each preceded by a one-byte length
     */
    public static List<String> textBytesToStrings(byte[] bytes) throws Exception {
        CharsetDecoder decoder = charset.newDecoder();
        ByteBuffer in = ByteBuffer.wrap(bytes);

        List<String> strings = new ArrayList<>();

        while (in.hasRemaining()) {
            // Masking with 0xFF reads the length byte as 0 to 255 rather than as a negative
            // number.
            int length = in.get() & 0xFF;
            // Throws when the declared length runs past the end of the array; a zero length yields
            // an empty string.
            if (in.remaining() < length) {
                throw new Exception("String length is " + length + " but only " + in.remaining() + " bytes left.");
            }
            int end = in.position() + length;
            // Limiting the buffer to this string's end makes decode consume exactly length bytes
            // and leave position at end.
            in.limit(end);
            // Strings that fail to decode as US-ASCII are dropped silently, and reading goes on
            // after them.
            try {
                CharBuffer out = decoder.decode(in);
                // Restores the full limit so that the next length byte can be read.
                in.limit(in.capacity());
                strings.add(out.toString());
            } catch (CharacterCodingException ignored) {
                in.limit(in.capacity());
                // The position is set explicitly because a failed decode may stop partway through
                // the string.
                in.position(end);
            }
        }
        return strings;
    }


}
