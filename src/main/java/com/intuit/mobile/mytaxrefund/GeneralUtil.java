package com.intuit.mobile.mytaxrefund;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.intuit.mobile.identity.DeviceIdentityClient;
import com.intuit.mobile.mytaxrefund.utils.MTRSharedPreferencesUtil;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralUtil {

    /**
     * Process-wide cache. Once it is non-empty, preferences and the service are not consulted
     * again.
     */
    public static String deviceUUID = null;



    //Get the UUID from MTRSharedPrefs, fetching it from the device identity service if not stored yet
    public static String getDeviceIdFromDIS(Context context){

        // Lookup order is memory, then shared preferences, then the identity service.
        if (TextUtils.isEmpty(deviceUUID)) {
            deviceUUID = MTRSharedPreferencesUtil.getDISDeviceUUID(context);
            if (TextUtils.isEmpty(deviceUUID)) {
                DeviceIdentityClient.setServiceAddress("https://dis.identity.example/deviceidentityservice/mobileidentity/");
                DeviceIdentityClient.setServiceClientTimeout(5);
                deviceUUID = DeviceIdentityClient.getDeviceTag(context);
                // Whatever the service returns is stored. An empty result leaves isEmpty true, so
                // the next call asks the service again.
                MTRSharedPreferencesUtil.setDISDeviceUUID(context, deviceUUID);
            }
        }
        return deviceUUID;
    }

    public static String getDeviceID(Context context){
        return getSecureDeviceID(context);
    }

    /**
     * If the secure lookup throws or yields null, the System setting is tried. The result is ""
     * only if that lookup throws, and null if it returns null.
     */
    private static String getSecureDeviceID(Context context) {
        String ANDROID_ID = null;
        try {
            ANDROID_ID =  android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

        } catch (Exception ex) {
        }
        if(ANDROID_ID==null){
            ANDROID_ID="";
            try{
                ANDROID_ID = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
            }catch (Exception ex) {}
        }

        return ANDROID_ID;
    }
    
    
    public static String getMACAddress(Context context){
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }


    /**
     * Minimum and maximum decimal places used by the two-decimal formatters.
     */
    private final static int fractionCount = 2;

    //Format the currency to 2 decimals without grouping separators
    public static String formatCurrency(String inputString){
        DecimalFormat decimalFormat = new DecimalFormat();

        try {
            decimalFormat.setMinimumFractionDigits(fractionCount);
            decimalFormat.setMaximumFractionDigits(fractionCount);
            decimalFormat.setGroupingUsed(false);
            if(inputString.length() > 0){
                inputString = decimalFormat.format(Double.parseDouble(inputString));
            }
        } catch (Exception e) {
            inputString = "";
        }
        return inputString;
    }

    //Format the currency without a minimum number of fraction digits
    public static String formatCurrencyWithoutFraction(String inputString){
        DecimalFormat decimalFormat = new DecimalFormat();

        try {
            decimalFormat.setMinimumFractionDigits(0);
            if(inputString.length() > 0){
                inputString = decimalFormat.format(Double.parseDouble(inputString));
            }
        } catch (Exception e) {
            inputString = "";
        }
        return inputString;
    }

    //Format the currency without a minimum number of fraction digits
    public static String formatCurrencyWithoutFraction(Float inputFloat){
        String outFloat = "";
        try {
            outFloat = formatCurrencyWithoutFraction(inputFloat.toString());
        } catch (Exception e){
          //do nothing
        }
        return outFloat;
    }


    public static final String CURRENCY_SYMBOL = "$";

    /**
     * Format a numerical value as currency
     *
     * @param input - numerical string to be formatted
     * @return formatted currency string
     */
    public static String formatCurrencyAndAddSymbol(String input) {

        DecimalFormat currencyFormat = new DecimalFormat();
        currencyFormat.setMinimumFractionDigits(0);
        try {
            if(input.length() > 0) {
                input = currencyFormat.format(Double.parseDouble(input));
            }
        } catch (Exception e) {
            input = "0";
        }

        return CURRENCY_SYMBOL + input;
    }

    //Format the currency and prefix it with the currency symbol
    public static String formatCurrencyAndAddSymbol(Float inputFloat){
        return formatCurrencyAndAddSymbol(inputFloat.toString());
    }


    //Format the currency to 2 decimals for preview
    public static String formatPreviewCurrency(String inputString){
        DecimalFormat decimalFormat = new DecimalFormat();

        try {
            decimalFormat.setMinimumFractionDigits(fractionCount);
            decimalFormat.setMaximumFractionDigits(fractionCount);
            if(inputString.length() > 0){
                inputString = decimalFormat.format(Double.parseDouble(inputString));
            }
        } catch (Exception e) {
            inputString = "0.00";
        }
        return inputString;
    }


    //Format the currency for preview without a minimum number of fraction digits
    public static String formatPreviewCurrencyNoFraction(String inputString){
        DecimalFormat decimalFormat = new DecimalFormat();

        try {
            decimalFormat.setMinimumFractionDigits(0);
            if(inputString.length() > 0){
                inputString = decimalFormat.format(Double.parseDouble(inputString));
            }
        } catch (Exception e) {
            inputString = "0";
        }
        return inputString;
    }

    public static String formatPreviewCurrencyAndAddSymbol(String inputString){
        return CURRENCY_SYMBOL + formatPreviewCurrency(inputString);
    }

    public static String formatPreviewCurrencyAndAddSymbolNoFraction(String inputString){
        return CURRENCY_SYMBOL + formatPreviewCurrencyNoFraction(inputString);
    }

    /**
     * Checks only the app's private files directory, by exact name, with no path parts.
     */
    public static Boolean fileExists(Context context, String filename) {
        String[] filesOnDevice = context.fileList();

        Boolean fileExists = false;

        for (String fName : filesOnDevice) {
            if (filename.equals(fName)) {
                fileExists = true;
                break;

            }
        }
        return fileExists;
    }

    /**
     * Runs a GET with the Apache client and returns the body of a 200 answer. Any other answer
     * throws an IOException carrying the "message" of its JSON body, or its status line.
     */
    public static String httpGet(String url) throws IOException {
        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            String message = response.getStatusLine().toString();
            try {
                message = new JSONObject(body).optString("message", message);
            } catch (JSONException e) {
                // not a JSON answer: keep the status line
            }
            throw new IOException(message);
        }
        return body;
    }

}
