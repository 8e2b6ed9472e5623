/*
 * Keeps one process-wide locale choice and applies locales to contexts: setLocale stores it and
 * makes it the JVM default, updateConfig(ContextThemeWrapper) pushes the stored locale into a
 * wrapper as an override configuration, and updateBaseContextLocale rebuilds a context with the
 * application's forced locale when one is set.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.Locale;

import org.apache.log4j.Logger;

import app.config.EmergencyApplication;

/**
 * 로케일/언어를 런타임 및 AppCompat 정책에 맞춰 적용하기 위한 유틸리티입니다.
 */
public class LocaleUtils {
    private static final Logger log = Logger.getLogger(LocaleUtils.class);

    /**
     * Shared by all callers; null means no override, so updateConfig then leaves the wrapper
     * untouched.
     */
    private static Locale locale;

    public static void updateConfig(Application app, Configuration configuration) {

    }

    public static void updateConfig(ContextThemeWrapper wrapper) {
        if(locale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            // ContextThemeWrapper rejects an override once its resources have been used, so this
            // must run before that point.
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    /**
     * 언어변경 설정
     * @param base 기준 컨텍스트
     * @param locale 적용할 로케일
     * @return 로케일이 적용된 컨텍스트
     */
    private static Context createLocaleContext(Context base, Locale locale) {
        // Copying the current configuration keeps density, orientation and the other fields, so
        // only the locale differs.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);

        return base.createConfigurationContext(configuration);
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale locale) {
        LocaleUtils.locale = locale;
        if(locale != null) {
            Locale.setDefault(locale);
        }
    }

    public static Context updateBaseContextLocale(Context context) {
        // The application context must be an EmergencyApplication, or this cast throws.
        Locale forceLocale = ((EmergencyApplication)context.getApplicationContext()).getExternalResources().getForceLocale();
        log.debug("set force locale >> " + forceLocale);
        if(forceLocale == null) {
            return context;
        }

        log.debug("-----------------------------------------------------------");
        log.debug("set force locale >> " + forceLocale);
        log.debug("-----------------------------------------------------------");

        Locale.setDefault(forceLocale);
         // 언어변경 설정
        return createLocaleContext(context, forceLocale);
    }
}
