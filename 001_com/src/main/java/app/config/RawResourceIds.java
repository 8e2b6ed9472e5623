package app.config;

import com.lanravex.android.emergency.R;

/**
 * Raw resource identifiers.
 */
public abstract class RawResourceIds {

    public static final int license_android = R.raw.license_android;
    public static final int sound_emergency_call_receiver_alarm = R.raw.sound_emergency_call_receiver_alarm;
    public static final int sound_scream = R.raw.sound_scream;
    public static final int sound_siren = R.raw.sound_siren;
}
