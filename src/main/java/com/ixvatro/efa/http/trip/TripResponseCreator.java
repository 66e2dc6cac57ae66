package com.ixvatro.efa.http.trip;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

/**
 * Creates an XML representation of a trip using the EFA XML serializer.
 */
public class TripResponseCreator {
	
	private Trip trip = null;
	private EFAXmlSerializer serializer = new EFAXmlSerializer(); 
	
	public TripResponseCreator(Trip trip){
		super();
		this.trip = trip;
	}
	
	/**
	 * Returns the trip in XML format.
	 * @return the serialized trip
	 */
	public XmlElement toXml() {
		// A new XML element is built on each call from the trip given to the constructor.
		return this.serializer.toXml(this.trip);		
	}
}
