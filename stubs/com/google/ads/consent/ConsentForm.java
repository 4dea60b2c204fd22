// Stand-in for the Google Consent SDK (com.google.ads.consent.ConsentForm): instead of the web form, a plain
// dialog listing the options the builder enabled (personalised ads, non-personalised ads, ad-free version);
// the choice (personalised or not) is stored in ConsentInformation and reported through
// ConsentFormListener.onConsentFormClosed (ad-free: the status stays, userPrefersAdFree true). load() answers later
// on the main looper.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<String> labels = new ArrayList<String>();
    private final List<ConsentStatus> statuses = new ArrayList<ConsentStatus>();
    private int adFreeIndex = -1;

    private ConsentForm(Builder b) {
        context = b.context;
        listener = b.listener == null ? new ConsentFormListener() {} : b.listener;
        if (b.personalized) {
            labels.add("Yes, continue to see relevant ads");
            statuses.add(ConsentStatus.PERSONALIZED);
        }
        if (b.nonPersonalized) {
            labels.add("No, see ads that are less relevant");
            statuses.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (b.adFree) {
            adFreeIndex = labels.size();
            labels.add("Pay for the ad-free version");
            statuses.add(null);
        }
    }

    public void load() {
        // load only posts onConsentFormLoaded in this stub and nothing can fail, unlike the
        // Consent SDK, which loads a web form and can call onConsentFormError.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        ConsentInformation info = ConsentInformation.getInstance(context);
                        if (which != adFreeIndex)
                            info.setConsentStatus(statuses.get(which));
                        listener.onConsentFormClosed(info.getConsentStatus(), which == adFreeIndex);
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        /**
         * This stub ignores the privacy policy URL, while the Consent SDK's form links to it.
         */
        public Builder(Context context, URL privacyPolicy) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
