package com.ixvatro.common.util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Container class for a network plan item.
 * 
 */
public class NetworkPlan implements Serializable {
	
	/**
	 * The key is a unique identifier for the network plan (just a string).
	 */
	public String key = null;

	/**
	 * The default language data of the network plan.
	 */
	public NetworkPlanI18n defaultI18n = new NetworkPlanI18n();
	
	/**
	 * The download url points to the location where the image of
	 * the network plan can be downloaded.
	 */
	public String downloadUrl = null;
	
	/**
	 * Each field of this hashmap describes the language of a network plan.
	 * For each available language there should be an entry in this hashmap.
	 */
	public HashMap<String, NetworkPlanI18n> i18n = new HashMap<String, NetworkPlanI18n>();
	
	/**
	 * The time of the last change on this network plan.
	 */
	public long modificationStamp = -1;
	
	/**
	 * Starts at -1 like modificationStamp, meaning not set.
	 */
	public long officialModificationStamp = -1;
	
	/**
	 * The url that points to the location to download a thumbnail (small)
	 * version of this network plan.
	 */
	public String thumbnailUrl = null;
	
	/**
	 * Creates a network plan from a json serialized string.
	 * 
	 * @param serialized The string to deserialize.
	 * @return A network plan item created from the given json string.
	 */
	public static NetworkPlan create(final String serialized)
	{
		// The inner class NetworkPlanI18n is non-static, so its instances are tied to an enclosing
		// NetworkPlan, which Gson handles when deserializing.
		Gson gsonCreator = new Gson();
		
		return gsonCreator.fromJson(serialized, NetworkPlan.class);
	}
	
	/**
	 * Serializes this network plan as json string.
	 * 
	 * @return The json string.
	 */
	public String serialize()
	{
		Gson gsonCreator = new Gson();
		
		// All public fields are written, including every i18n entry.
		return gsonCreator.toJson(this);
	}
	
	/**
	 * Changes the label of the default language.
	 * 
	 * @param label The new label.
	 */
	public void setLabel(final String label)
	{
		this.defaultI18n.label = label;
	}
	
	/**
	 * Changes the label of the sent language.
	 * 
	 * @param label The new label.
	 * @param language The language to set the label for.
	 */
	public void setLabel(final String label, final String language)
	{
		NetworkPlanI18n i18n;
		
		// The per-language entry is created on first use, so setting a label or description for a
		// new language adds it to i18n. The other field of that new entry stays null.
		if(this.i18n.containsKey(language))
		{
			// Reset label for sent language.
			i18n = this.i18n.get(language);
		}
		else
		{
			// This language isn't included yet, create it.
			i18n = new NetworkPlanI18n();
			this.i18n.put(language, i18n);
		}
		
		i18n.label = label;
	}
	
	/**
	 * Sets the description for the default language.
	 * 
	 * @param description The new description.
	 */
	public void setDescription(final String description)
	{
		this.defaultI18n.description = description;
	}
	
	/**
	 * Changes the description of the sent language.
	 * 
	 * @param description The new description.
	 * @param language The language to set the description for.
	 */
	public void setDescription(final String description, final String language)
	{
		NetworkPlanI18n i18n;
		
		if(this.i18n.containsKey(language))
		{
			// Reset description for sent language.
			i18n = this.i18n.get(language);
		}
		else
		{
			// This language isn't included yet, create it.
			i18n = new NetworkPlanI18n();
			this.i18n.put(language, i18n);
		}
		
		i18n.description = description;
	}
	
	/**
	 * A container class to save i18n network plan
	 * information.
	 */
	public class NetworkPlanI18n implements Serializable
	{
		/**
		 * The label to show in the UI.
		 */
		public String label = null;
		
		/**
		 * An (optional) description to show in the application.
		 */
		public String description = null;
	}
}
