package app.config;

import com.lanravex.android.emergency.R;

/**
 * Mipmap resource identifiers.
 */
public abstract class MipmapResourceIds {

    public static final int ic_launcher = R.mipmap.ic_launcher;
    public static final int ic_launcher_receiver = R.mipmap.ic_launcher_receiver;
}
