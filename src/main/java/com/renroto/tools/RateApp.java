/*
 * Requests and then launches the Play in-app review flow against the shared activity context, and
 * logs the outcome to Crashlytics. The two asynchronous steps are chained. The review flow is
 * launched only from the completion listener of a successful request, because it needs the
 * ReviewInfo that the request returns. A failed request logs its exception message instead.
 */
package com.renroto.tools;

import android.util.Log;

import com.bradaza.tools.FirebaseLayer;
import com.bradaza.tools.Misc;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class RateApp {

    public static void rateApp() {
        ReviewManager manager = ReviewManagerFactory.create(Misc.ACTIVITY_CONTEXT);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(Misc.ACTIVITY_CONTEXT, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Log.d("RateApp", "Review done");
                    FirebaseLayer.crashlyticsLog("In-app review done");
                });
            } else {
                // There was some problem, log or handle the error code.
                Exception exception = task.getException();
                // getException can return null on a failed task, so a message is sent to
                // Crashlytics only when an exception exists.
                if (exception != null) {
                    FirebaseLayer.crashlyticsLog(exception.getLocalizedMessage());
                }
            }
        });
    }
}
