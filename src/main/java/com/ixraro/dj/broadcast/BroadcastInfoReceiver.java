/*
 * Listens for one broadcast action and, on a background thread, registers the device for push with
 * a server. It reads a serial id and an encoded serial value from the "Config" preferences. It
 * builds a dynamic password from the decoded value and a minute count, then posts it with two
 * client ids. On a reply whose return code is "0" it stores the returned push id, password, server
 * IP and port in the same preferences and disconnects the shared push service. Any failed check
 * ends the attempt with no request or no change.
 */
package com.ixraro.dj.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixraro.dj.R;
import com.ixraro.dj.application.CYSecurity_Application;
import com.ixraro.zb.CYJSecure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.HttpRequestClient;

/**
 * Registers for push on the "com.ixraro.dj.msg" action and, on success, stores the returned push
 * credentials in the "Config" preferences.
 */
public class BroadcastInfoReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if ("com.ixraro.dj.msg".equals(intent.getAction()))
        {
            // A new thread lets onReceive return at once while registration does a blocking HTTP
            // post and several preference reads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    registerPush(context);
                }
            }).start();
        }
    }

    private void registerPush(Context context)
    {
        String clientId = "";
        long otpMinutes = 0;
        String strSerialId = "";

        SharedPreferences sp = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        strSerialId = sp.getString(context.getResources().getString(R.string.StrCfgKeySerialId), "");

        // Only a 32-character hex serial id goes on. A missing key yields the "" default, which
        // fails the match, so the method returns without sending anything.
        if ((strSerialId != null) && (strSerialId.matches("[0-9A-Fa-f]{32}")))
        {
            clientId = sp.getString(context.getResources()
                    .getString(R.string.StrKeyMD), "");
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.clear();
            pairs.add(new BasicNameValuePair(context.getResources()
                    .getString(R.string.StrKeyClientId),
                    clientId));
            pairs.add(new BasicNameValuePair(context.getResources()
                    .getString(R.string.StrParamPushSNID),
                    strSerialId));
            pairs.add(new BasicNameValuePair(context.getResources()
                    .getString(R.string.StrKeyID),
                    sp.getString(context.getResources()
                            .getString(R.string.StrKeyMDNew),
                            "")));
            // Adds the stored offset, subtracts 28,800,000 ms and divides by 60,000 to get whole
            // minutes. With 1,000,000,000,000 ms and a zero offset this gives 999,971,200,000 /
            // 60,000 = 16,666,186, with the remainder dropped. The password therefore depends on
            // the current minute.
            otpMinutes= (System.currentTimeMillis() + sp.getLong( context.getResources().getString(R.string.StrCfgKeyOffsetTime), 0) - 28800000L) / 60000L;

            String strSerialValue = CYJSecure.de(sp.getString(context.getResources().getString(R.string.StrCfgKeySerialValue), ""));
            // The decoded value must be exactly 16 digits. Otherwise no password is made and no
            // request is sent.
            if ((strSerialValue != null) && strSerialValue.matches("[0-9]{16}"))
            {
                String strDynPwd = CYJSecure.otp6(strSerialValue, Long.toString(otpMinutes));
                pairs.add(new BasicNameValuePair(context.getResources()
                        .getString(R.string.StrParamPushDynPwd),
                        strDynPwd));
                pairs.add(new BasicNameValuePair("DJCYJ", "DJCYJ"));
                HttpRequestClient client = new HttpRequestClient(context);

                String rawResult = client.post(client.getBackupUrl()
                                + CYJSecure.de(context.getResources()
                                .getString(R.string.StrURLPushReg)),
                        pairs);

                client.release();
                // The registering flag is cleared as soon as the post returns, whatever the reply.
                CYSecurity_Application.setRegistering(false);
                // The reply must be non-empty and contain a colon before it is parsed as JSON. Any
                // other reply is dropped without touching the preferences.
                if ((rawResult != null) && (!"".equals(rawResult)) && (rawResult.contains(":")))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(rawResult);
                        // All four fields are read before anything is written. A missing field
                        // therefore throws into the catch block and leaves the stored credentials
                        // unchanged.
                        if ("0".equals(jsonObject.getString(context.getResources().getString(R.string.StrParamPushRegRet))))
                        {
                            // init register status
                            CYSecurity_Application.setRegisterStatus(0);

                            String tmpPushId = jsonObject.getString(context.getResources().getString(R.string.StrParamPushPushID));
                            String tmpPwd = jsonObject.getString(context.getResources().getString(R.string.StrParamPushPassword));
                            String tmpServerIP = jsonObject.getString(context.getResources().getString(R.string.StrParamPushDynServerIP));
                            String tmpPort = jsonObject.getString(context.getResources().getString(R.string.StrParamPushServerPort));

                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(context.getResources().getString(R.string.StrParamPushPushID), tmpPushId).commit();
                            editor.putString(context.getResources().getString(R.string.StrParamPushPassword), tmpPwd).commit();
                            editor.putString(context.getResources().getString(R.string.StrParamPushDynServerIP), tmpServerIP).commit();
                            editor.putString(context.getResources().getString(R.string.StrParamPushServerPort), tmpPort).commit();
                            // Runs only after all four new values have been committed to the
                            // preferences.
                            CYSecurity_Application.getPushService().disconnect();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
