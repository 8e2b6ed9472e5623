package app.config;

import com.lanravex.android.emergency.R;

/**
 * XML resource identifiers (preference screens).
 */
public abstract class ResXml {

    public static final int security_settings = R.xml.security_settings;
    public static final int user_settings = R.xml.user_settings;
}
