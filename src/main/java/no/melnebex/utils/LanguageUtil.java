package no.melnebex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the app's texts to a chosen language ("no", "en", ...).
 */
public class LanguageUtil {

	/**
	 * Makes lang the default locale and updates the resources of the context and of its
	 * application, so texts loaded afterwards come in that language.
	 */
	public static void setDefaultLocale(Context context, String lang) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		updateResources(context.getResources(), locale);
		Context app = context.getApplicationContext();
		if (app != null && app.getResources() != context.getResources())
			updateResources(app.getResources(), locale);
	}

	private static void updateResources(Resources res, Locale locale) {
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
