package com.lanravex.android.emergency.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import app.config.EmergencyApplication;
import app.config.ViewIds;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverLoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A2 choosing the service type: user, guardian, or nothing chosen yet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class ChoiceActivityTest {

    private String next(int choice) {
        ChoiceActivity activity = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
        if (choice != 0) {
            activity.findViewById(choice).performClick();
        }
        activity.findViewById(ViewIds.nextBtn).performClick();
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void eachChoiceOpensItsSide() {
        assertNull(next(0));
        assertEquals(UserMainActivity.class.getName(), next(ViewIds.serviceTypeUserBtn));
        assertEquals(ReceiverLoginActivity.class.getName(), next(ViewIds.serviceTypeReceiverBtn));
    }
}
