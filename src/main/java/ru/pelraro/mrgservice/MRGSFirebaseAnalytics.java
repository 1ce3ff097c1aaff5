/*
 * Forwards app events and purchases to Firebase Analytics. init must run before sendEvent or
 * sendPurchase, because both use the FirebaseAnalytics instance it stores. Purchases are logged
 * only under cohort event names chosen from the user's registration time, which is read from
 * MRGSAnalytics.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSFirebaseAnalytics {

    private FirebaseAnalytics firebaseAnalytics;

    private static String FIRST_DAY_PURCHASE = "Purchases1D";
    private static String FIRST_WEEK_PURCHASE = "Purchases7D";
    private static String FIRST_MONTH_PURCHASE = "Purchases28D";

    MRGSFirebaseAnalytics() {
    }

    public void init(Context context) {
        FirebaseApp.initializeApp(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendEvent(String eventName, Map<String, Object> params) {
        MRGSLog.function();
        // A call with an empty event name or null params is dropped without logging anything.
        if (!MRGSStringUtils.isEmpty(eventName) && params != null) {
            Bundle bundle = new Bundle();
            // Only String, Integer and Boolean values are copied. Other types, such as Long or
            // Double, and null values fail every instanceof check and are left out of the bundle.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String)
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                if (entry.getValue() instanceof Integer)
                    bundle.putInt(entry.getKey(), (Integer) entry.getValue());
                if (entry.getValue() instanceof Boolean)
                    bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            }
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    void sendPurchase(final String sku, double price, final String currency) {
        MRGSLog.function();

        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putDouble("price", price);
        bundle.putString("currency", currency);

        int registerTime = MRGSAnalytics.getInstance().getRegisterTime();
        // A negative registration time is treated as unknown, so no purchase event is sent.
        if (registerTime >= 0) {

            // The three checks are separate ifs rather than else-ifs, so one purchase can be
            // logged under several names, each with the same bundle.
            if (MRGSAnalytics.getInstance().isFirstDayAfterRegistration(registerTime)) {
                MRGSLog.v("MRGSFirebaseAnalytics " + FIRST_DAY_PURCHASE);
                firebaseAnalytics.logEvent(FIRST_DAY_PURCHASE, bundle);
            }

            if (MRGSAnalytics.getInstance().isFirstWeekAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_WEEK_PURCHASE, bundle);
                MRGSLog.v("MRGSFirebaseAnalytics " + FIRST_WEEK_PURCHASE);
            }

            if (MRGSAnalytics.getInstance().isFirstMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_MONTH_PURCHASE, bundle);
                MRGSLog.v("MRGSFirebaseAnalytics " + FIRST_MONTH_PURCHASE);
            }
        } else {
            MRGSLog.v("MRGSFirebaseAnalytics no register time");
        }
    }
}
