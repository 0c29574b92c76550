/*
 * Pulls a one-time code out of an SMS Retriever broadcast and passes it on inside the app.
 * onReceive checks the action, the extras and a successful status before calling extractOtp, and
 * it sends nothing when any check fails or no code is found.
 */
package com.lorneza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the SMS Retriever (started by Const.startSmsRetriever on the OTP screen) matched, and
 * hands the code in it to LoginVerifyOtpActivity as a local "send_otp" broadcast with extra "otp".
 */
public class OtpSmsReceiver extends BroadcastReceiver {

    /** The first run of 4 to 8 digits in the message is the code. */
    private static final Pattern OTP_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A missing status or any non-success code, such as a timeout, ends here with no
        // broadcast.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            return;
        }
        String otp = extractOtp(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        if (otp != null) {
            // LocalBroadcastManager delivers only to receivers registered in this process, so the
            // code stays inside the app.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("send_otp").putExtra("otp", otp));
        }
    }

    static String extractOtp(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = OTP_PATTERN.matcher(message);
        // The lookarounds forbid a digit on either side. In "Code 123456, valid 10 min" the match
        // is "123456", and "10" is too short. A run of 9 or more digits yields nothing, because
        // every 4 to 8 digit slice of it touches another digit, so find moves on to a later run or
        // returns null.
        return matcher.find() ? matcher.group(1) : null;
    }
}
