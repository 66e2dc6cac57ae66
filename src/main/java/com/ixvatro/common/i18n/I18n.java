/*
 * Looks up translated strings across three resource bundles, checked in order: one named after the
 * application package, a special one and a generic one. setLanguage loads all three for a locale,
 * so setApplicationPackageName must run first for the package bundle to be found. get falls back
 * to returning the id itself, and has only reports whether any bundle holds the key.
 */
package com.ixvatro.common.i18n;

import android.util.Log;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18n
{

	/**
	 * For example, 1609.344 m times this gives about 5280 ft, which is one mile by FEET_PER_MILE.
	 */
	public static final double METER_TO_FEET = 3.2808399;
	public static final double FEET_PER_MILE = 5280;

	private static ResourceBundle translations = null;

	private static ResourceBundle specialTranslations = null;

	private static ResourceBundle specialAppPackageTranslations = null;

	public static String applicationPackageName = "unknown";

	public static String usedLanguage = "en";

	/**
	 * A bundle that is null or lacks the key throws, and the empty catch moves on to the next
	 * bundle. A key found only in the generic bundle passes two failed lookups first.
	 */
	public static String get(String text_id)
	{

		//specialappPackage -> special -> generic
						
		if(translations == null)
		{
			Log.e("I18n", "No language has been set!");
		}
		else
		{
			String localizedText = null;
			
			try
			{
				localizedText = specialAppPackageTranslations.getString(text_id);
			}
			catch (Exception e)
			{
			}
			
			if(localizedText == null)
			{
				try
				{
					localizedText = specialTranslations.getString(text_id);
				}
				catch (Exception e)
				{
				}
			}
			if(localizedText == null)
			{
				try
				{
					localizedText = translations.getString(text_id);
				}
				catch (Exception e)
				{
				}
			}
		
			if(localizedText != null)
			{
				text_id = localizedText;
			}
		}		
		return text_id;
	}
	
	/**
	 * Unlike get, this does not need a language set: with every bundle null, each lookup throws
	 * and the result is false.
	 */
	public static boolean has(String text_id)
	{
		Object localizedText = null;
		
		try
		{
			localizedText = specialAppPackageTranslations.getObject(text_id);
		}
		catch (Exception e)
		{
		}
		
		if(localizedText == null)
		{
			try
			{
				localizedText = specialTranslations.getObject(text_id);
			}
			catch (Exception e)
			{
			}
		}
		if(localizedText == null)
		{
			try
			{
				localizedText = translations.getObject(text_id);
			}
			catch (Exception e)
			{
			}
		}
		
		return localizedText != null;
	}

	public static boolean setLanguage(String language)
	{
		Locale loc = new Locale(language);
		// Stored before loading, so it changes even when this returns false; a failed load also
		// leaves that bundle field's previous value in place.
		usedLanguage = language;

		try
		{
			translations = ResourceBundle.getBundle("res.raw.translations", loc);
			
			Log.d("I18n", "Susccessfully loaded generic translations for '"+loc.toString() +"'.");
		}
		catch(Exception e)
		{
			Log.e("I18n", "Failed to load generic translations for '"+loc.toString() +"'.");
			return false;
		}
				
		try
		{
			specialTranslations = ResourceBundle.getBundle("res.raw.special_translations", loc);
			Log.d("I18n", "Susccessfully loaded special translations for '"+loc.toString() +"'.");
		}
		catch(Exception e)
		{
			Log.e("I18n", "Failed to load special translations for '"+loc.toString() +"'.");
		}
		
		try
		{
			specialAppPackageTranslations = ResourceBundle.getBundle("res.raw.special_translations_"+applicationPackageName, loc);
			Log.d("I18n", "Susccessfully loaded very special translations for '"+loc.toString() +"'.");
		}
		catch (Exception e)
		{
			Log.e("I18n", "Failed to load very special translations for '"+loc.toString() +"'.");
			e.printStackTrace();
		}
		
		return true;
	}

	public static void setApplicationPackageName(String packageName)
	{
		// Dots are removed and the result lowercased, so com.Example.App becomes comexampleapp.
		applicationPackageName = packageName.replace(".", "").toLowerCase();
	}

}
