/*
 * Switches the app's resource locale from a language name written in that language, matched
 * without regard to case; Finnish, French, German, Norwegian, Polish, Russian, Spanish and Swedish
 * are recognised, and any other name falls back to English. Only the resources of the given
 * context are updated, so views already inflated keep their text.
 */
package com.melvidex.sunlib.Util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtil
{
	public static void setLanguage(Context context, String lang)
	{
		Locale countryLocale = Locale.ENGLISH;
		if(lang.equalsIgnoreCase("Suomalainen")) {
			countryLocale = new Locale("fi", "FI");
		} else if(lang.equalsIgnoreCase("Français")) {
			countryLocale = Locale.FRENCH;
		} else if(lang.equalsIgnoreCase("Deutsch")) {
			countryLocale = Locale.GERMAN;
		} else if(lang.equalsIgnoreCase("Norsk")) {
			countryLocale = new Locale("no", "NO");
		} else if(lang.equalsIgnoreCase("Polski")) {
			countryLocale = new Locale("pl", "PL");
		} else if(lang.equalsIgnoreCase("Русский")) {
			countryLocale = new Locale("ru", "RU");
		} else if(lang.equalsIgnoreCase("Español")) {
			countryLocale = new Locale("es", "ES");
		} else if(lang.equalsIgnoreCase("Svensk")) {
			countryLocale = new Locale("sv", "SE");
		}

		// Select locale
		Locale selectLocale = countryLocale;
		
		final Resources standardResources = context.getResources();
		DisplayMetrics metrics = standardResources.getDisplayMetrics();
		// A copy of the current configuration, with the chosen locale, is applied to the resources.
		Configuration config = new Configuration(standardResources.getConfiguration());
		config.locale = selectLocale;
		// Display metrics are passed back unchanged, so the locale is the only setting that
		// differs.
		standardResources.updateConfiguration(config, metrics);
	}
}
