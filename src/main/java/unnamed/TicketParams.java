/*
 * Holds the choices for one fare ticket as twelve numbered parameter slots and turns them into
 * request XML, a compact saved string and display text. Each slot has a bitmask over that slot's
 * configured items in paramBits, a text in paramTexts and a decided flag in paramSet, and -1 in
 * paramBits means no restriction. Choosing a value through setParam, filterParam or applyRoute
 * narrows the other slots with compatibility masks from the FareConfig singleton, which every
 * method reaches through the shared context. buildFullQuery and load write and read the same token
 * layout. paramIds must be set by load or setParamIds before the serializing and display methods
 * run.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

public class TicketParams {
	/*	Nummerierungen:
	 * 		PV: 0
	 * 		Liniennetz: 1
	 * 		Bezeichnung: 2
	 * 		Anzahl (S): 3
	 * 		Tarifstatus: 4
	 * 		Vorverkaufsdatum: 6
	 * 		Von: 7
	 * 		Nach: 8
	 * 		Gebietsangabe: 9
	 * 		Reiseweg (über): 11
	 */

	private int[] paramIds;
	/**
	 * One mask per slot, where bit n stands for configured item n of that slot; -1 means no
	 * restriction and a single set bit means one item is chosen. Slot 6 instead holds a date in
	 * epoch milliseconds once setParam picks a month.
	 */
	public long[] paramBits;
	/**
	 * Display or request text per slot; for slots 7 to 9 it has the form place#stop#number, as
	 * built by the waypoint setters and applyRoute.
	 */
	public String[] paramTexts;
	/**
	 * True once a slot counts as decided: chosen by the user, forced by compatibility filtering,
	 * or not needed for the selected network.
	 */
	public boolean[] paramSet;
	public String fromHstName = "";
    public String toHstName = "";
    private boolean complete = true;
    /**
     * Ticket count per item of slot 3, sized to that slot's item count by resetParams; load reads
     * each count as a single digit, so saved counts stay in 0 to 9.
     */
    public int[] paramCounts = null;
    /**
     * These three flags are copied from the chosen network item in applyParamText; bit 32 of
     * fromToFlag and zoneFlag selects the second label variant in toFieldMap and toString.
     */
    public int fromToFlag = 0;
    public int zoneFlag = 0;
	public int routeFlag = 0;
    /**
     * Ready-made location XML; when present, buildRequestXml sends it once instead of the separate
     * from, to and zone elements.
     */
    private XmlElement place = null;
    /**
     * Candidate products added by addProduct and pruned in setParam until one is left, which is
     * then applied as the route.
     */
    private Vector productRoutes = null;
	private String spareA = "";
    private String spareB = "";
    private Vector spareList = null;
    /**
     * Read while the object is built, so the router must already hold a context; all FareConfig
     * lookups and preference reads go through it.
     */
    private Context context = FragmentRouter.getContext();
	private Waypoint fromWaypoint = null;
	private Waypoint toWaypoint = null;
	private Waypoint zoneWaypoint = null;
	private int quantity = 1;
	/**
	 * Starts at the configuration's default and changes only through setAgbType.
	 */
	private int agbType = FareConfig.getInstance(context).getDefaultAgb();

	public TicketParams() {
		paramBits = new long[12];
		paramTexts = new String[12];
		paramSet = new boolean[12];

		for (int i = 0; i < 12; i++) {
			paramSet[i] = false;
		}
		
		resetParams();
	}
	
	/**
	 * Reads one waypoint in the layout pointToXml writes: a flag, then a four-digit length and
	 * that many characters of XML parsed into a Waypoint; a cleared flag yields null.
	 */
	private Waypoint parseWaypoint(TokenReader reader) {
		Waypoint ret = null;
		
    	if (reader.readFlag()) {
    		int wpIdLen = reader.readInt(4);
    		String wpId = reader.readString(wpIdLen);
    		Node node = XmlUtil.parseNode(wpId);
    		
    		ret = new Waypoint();
    		ret.parseXml(node);
    	}
    	
    	return ret;
	}
	
	/**
	 * True only when bits equals exactly one item bit, so -1, 0 or several bits all give false;
	 * bits 4 matches item 2. For slot 3 a match also sets that item's count to 1, so each
	 * isParamActive(3) call overwrites the count of a single chosen item.
	 */
	private boolean markMatchingItems(long bits, int paramNr) {
		boolean matchFound = false;

    	for (int fd = 0; fd < FareConfig.getInstance(context).getItemCount(paramNr); fd++) {
    		if ((bits ^ (1L << fd)) == 0) {
    			if (!matchFound) {
    				if (paramNr == 3) {
    					paramCounts[fd] = 1;
    					matchFound = true;
    				}
    				else {
    					matchFound = true;
    				}
    			}
    			else {
    				if (paramNr == 3)
    					paramCounts[fd] = 0;
    			}
    		}
    	}
    	
    	return matchFound;
	}
	
	/**
	 * Selects the item of a slot whose name equals the text, then lets that choice restrict the
	 * other slots. The loop does not stop at the first match, so with duplicate names the last
	 * item wins. completeCombination runs at the end even when no name matched.
	 */
	private void applyParamText(int paramNum, String paramText) {
		paramTexts[paramNum] = paramText;

		// Gibt es für Kategorie 0 nur einen Eintrag, wird dieser übernommen
		if (paramNum != 0) {
			// A PV slot that is still unrestricted and has only one configured item is chosen
			// implicitly whenever another slot is set.
			if (paramBits[0] == -1 && FareConfig.getInstance(context).getItemCount(0) == 1) {
				paramBits[0] = 1;
				paramSet[0] = true;
			}
		}
		
		for (int n = 0; n < FareConfig.getInstance(context).getItemCount(paramNum); n++) {
			if (paramText.compareTo(FareConfig.getInstance(context).getItem(paramNum, n).getName()) == 0) {
				paramBits[paramNum] = 1L << n;
				if (paramNum == 3) {
					Arrays.fill(paramCounts, 0);
					paramCounts[n] = 1;
				}
				paramSet[paramNum] = true;
				 
				// Intersects each undecided slot 0 to 5 with the chosen item's compatibility mask
				// for it. An empty result is turned back into -1 and the slot is marked decided,
				// so later lookups never see a zero mask. Example: mask 0b0110 and compatibility
				// 0b0011 leave 0b0010.
				for (int m = 0; m <= 5; m++) {
					if (m != paramNum && !paramSet[m]) {
						paramBits[m] &= FareConfig.getInstance(context).getItem(paramNum, n).getTimeValue(m);

						if (paramBits[m] == 0) {
							paramBits[m] = -1;
							paramSet[m] = true;
						}
					}
				}
				
				try {
					// A network whose item needs no from/to, zone or route marks slots 7 and 8,
					// slot 9 or slot 11 as decided; slot 11 also needs getUse to be zero. The
					// flags themselves are kept for the request attributes and the choice of
					// labels.
					if (paramNum == 1) {	// Liniennetz
						if (FareConfig.getInstance(context).getItem(paramNum, n).needsFromTo() == 0) {
							paramSet[7] = true;
							paramSet[8] = true;
						}
						fromToFlag = FareConfig.getInstance(context).getItem(paramNum, n).needsFromTo();
						
						if (FareConfig.getInstance(context).getItem(paramNum, n).needsZone() == 0)
							paramSet[9] = true;
						zoneFlag = FareConfig.getInstance(context).getItem(paramNum, n).needsZone();
						
						if (FareConfig.getInstance(context).getItem(paramNum, n).needsRoute() == 0 &&
							FareConfig.getInstance(context).getItem(paramNum, n).getUse() == 0)
							paramSet[11] = true;
						routeFlag = FareConfig.getInstance(context).getItem(paramNum, n).needsRoute();
					}
					
					// A designation allows several ticket kinds only if its item says so and every
					// selected slot 3 item has a non-empty subject.
					if (paramNum == 2) {	// Bezeichnung
						complete = FareConfig.getInstance(context).getItem(paramNum, n).canBuyMulti();

						for (int fd = 0; fd < FareConfig.getInstance(context).getItemCount(3); fd++) {
				    		if ((paramBits[3] & (1L << fd)) > 0) {
				    			if (FareConfig.getInstance(context).getItem(3, fd).subject.length() == 0)
				    				complete = false;
				    		}
				    	}
					}
				} catch (Exception e) {}
			}
		}

		FareConfig.getInstance(context).completeCombination(this);
	}
	
	/**
	 * Writes '1', a four-digit length and the point XML wrapped in pointxml tags, or just '0' for
	 * null, matching parseWaypoint.
	 */
	private String pointToXml(Waypoint pt) {
		StringBuffer buf = new StringBuffer();
		
		if (pt != null) {
			buf.append(1);
			String xmlpt = "<pointxml>" + pt.buildQuery(true) + "</pointxml>";
			buf.append(GlobalUtils.padNumber(xmlpt.length(), 4));
			buf.append(xmlpt);
		}
		else
			buf.append(0);
		
		return buf.toString();
	}
	
	/**
	 * Picks the flagged class item; if several are flagged the last one wins, and with none
	 * flagged the mask is left unchanged.
	 */
	private void selectFlagged() {
		int itemsNr = FareConfig.getInstance(context).getItemCount(4);
		
		for (int n = 0; n < itemsNr; n++) {
			if (FareConfig.getInstance(context).getItem(4, n).isFlagged())
				paramBits[4] = 1L << n;
		}
	}
	
	/**
	 * Restores state from a string written by buildFullQuery and returns 0. It returns 2, with
	 * only the reset state, when the saved subject differs from the current first PV item. A
	 * different active KVP id is only logged. Tokens are read in the exact order buildFullQuery
	 * appends them, so the two methods must change together.
	 */
	public int load(String str) {
		int ret = 2;
    	
    	resetParams();
    	
    	String tmDesc;
        TokenReader reader = new TokenReader(str);
    	int kvpId = Integer.parseInt(reader.readString());

    	int currentKvpId = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        
        if (kvpId != currentKvpId) {
    		Log.e("ObjTicket", "Current TM: " + currentKvpId + " / Fav: " + kvpId);
        }
        
        tmDesc = reader.readString();
    	if (tmDesc.compareTo(FareConfig.getInstance(context).getItem(0, 0).subject) == 0) {
    		int idsNum = reader.readInt(2);
        	paramIds = new int[idsNum];
        	
        	for (int i = 0; i < idsNum; i++) {
        		paramIds[i] = reader.readInt(2);
        	}
        	
            // Twelve flags come first, then bits and text for every slot except 6, so the presale
            // date is never restored and stays -1.
            for (int i = 0; i < 12; i++) {
            	paramSet[i] = reader.readFlag();
            }
    		
            for (int i = 0; i < 12; i++) {
            	if (i != 6) {
	            	// Parsed as long, as the masks are written.
	            	paramBits[i] = Long.parseLong(reader.readString());
	            	paramTexts[i] = reader.readString();
            	}
            }
            
            int pcNr = reader.readInt(2);
            paramCounts = new int[pcNr];
            for (int i = 0; i < pcNr; i++)
            	paramCounts[i] = reader.readInt(1);
            
			complete = reader.readFlag();
	        fromToFlag = reader.readInt(2);
	        zoneFlag = reader.readInt(2);
	    	routeFlag = reader.readInt(2);
	    	
			// A length of zero means no place was saved.
			int placeLen = reader.readInt(4);	// Höchstens 4 Ziffern
			if (placeLen != 0)
				place = XmlElement.parse(reader.readString(placeLen));
			
			// Failures while reading the product routes or the waypoints are swallowed and leave
			// those fields as reset; the quantity falls back to 1.
			try {
				int proNr = reader.readInt(2);
	    		if (proNr > 0) {
	    			for (int i = 0; i < proNr; i++) {
	    				int proLen = reader.readInt(4);
	    				Node proNode = XmlUtil.parseNode(reader.readString(proLen));
	    				ProductRoute proRoute = new ProductRoute(proNode);
	    				
	    				if (productRoutes == null)
	    					productRoutes = new Vector();
	    				productRoutes.add(proRoute);
	    			}
	    		}
			} catch (Exception e) {}
	    	
    		try {
    			fromWaypoint = parseWaypoint(reader);
        		toWaypoint = parseWaypoint(reader);
        		zoneWaypoint = parseWaypoint(reader);
    		} catch (Exception e) {}
    		
    		try {
        		quantity = reader.readInt(5, 1);
    		} catch (Exception e) {
        		quantity = 1;    			
    		}
        	ret = 0;
    	}
        
    	return ret;
    }
	
	/**
	 * Builds the XML fragment for the fare request: subject, current time and active KVP id, then
	 * one element per filled slot. It also changes state: slots 7 to 10 with text get mask -1,
	 * stop names are split off into fromHstName and toHstName, and an undecided class is replaced
	 * by the flagged one.
	 */
	public String buildRequestXml() {
		StringBuffer buf = new StringBuffer("");
		boolean fromToReq = false;

		buf.append(GlobalUtils.buildXmlElement("tv", FareConfig.getInstance(context).getItem(0, 0).subject, null, null));		
		buf.append(GlobalUtils.buildXmlElement("tmst", Long.toString(System.currentTimeMillis()), null, null));
		buf.append(GlobalUtils.buildXmlElement("tid", Integer.toString(context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1)), null, null));
		
		for (int i = 0; i < 12; i++) {
			switch (i) {
			// The presale date is sent only after setParam(6) has stored a time in the mask.
			case 6:
				if (paramBits[i] != -1) {
					Calendar inst = Calendar.getInstance();
					inst.setTime(new Date(paramBits[i]));
					buf.append(GlobalUtils.buildXmlElement("vfd", DateUtil.formatIsoDate(inst), null, null));
				}
				break;
			case 7:
			case 8:
			case 9:
            case 10:
				// A known place replaces all four location slots and is appended only once,
				// guarded by fromToReq.
				if (place != null) {
					if (!fromToReq) {
						buf.append(place.toString());
						fromToReq = true;
					}
				}
				else {
					if (paramTexts[i].length() > 0) {
						paramBits[i] = -1;
						
						if (i == 9) {
							buf.append(GlobalUtils.buildXmlElement(GlobalUtils.columnNames[9], paramTexts[i], null, null));
							break;
						}
						
						String txt = paramTexts[i];
			    		// Only the part before the first '#' is sent as the place, and the rest
			    		// becomes the stop name. Example: 'Bonn#Hbf#12' sends 'Bonn' and stores
			    		// 'Hbf#12' in fromHstName.
			    		if ((i == 7 || i == 8) && paramTexts[i].indexOf('#') > -1) {
			    			txt = paramTexts[i].substring(0, paramTexts[i].indexOf('#'));
			    			if (i == 7) {
								fromHstName = paramTexts[i].substring(paramTexts[i].indexOf('#') + 1);
								if (fromWaypoint != null && StringUtils.hasText(fromWaypoint.getExtId()))
									buf.append(GlobalUtils.buildXmlElement("fromHstId", fromWaypoint.getExtId(), null, null));
			    			}
			    			else if (i == 8) {
			    				toHstName = paramTexts[i].substring(paramTexts[i].indexOf('#') + 1);
			    				if (toWaypoint != null && StringUtils.hasText(toWaypoint.getExtId()))
			    					buf.append(GlobalUtils.buildXmlElement("toHstId", toWaypoint.getExtId(), null, null));
			    			}
			    		}
						
						String[] attribs = { "needFromTo" };
						String[] values = { Integer.toString(fromToFlag) };
						buf.append(GlobalUtils.buildXmlElement(GlobalUtils.columnNames[i], txt, attribs, values));
						if (fromHstName.length() > 0) {
							buf.append(GlobalUtils.buildXmlElement("fromHst", fromHstName, null, null));
						}
						if (toHstName.length() > 0) {
							buf.append(GlobalUtils.buildXmlElement("toHst", toHstName, null, null));
						}
					}
				}
				break;
			case 11:
				if (paramTexts[i].length() > 0) {
					String[] attribs = { "needRoute" };
					String[] values = { Integer.toString(routeFlag) };
					buf.append(GlobalUtils.buildXmlElement("vias", paramTexts[i], attribs, values));
				}
				break;
			default:
				// Slots 0 to 5 are sent only when their mask is not negative, that is, not left at
				// -1.
				if (paramBits[i] > -1) {
					buf.append('<');
					buf.append(GlobalUtils.columnNames[i]);
		            buf.append('>');

		            switch (i) {
		            case 0:
		            	// For PV the item's count field is sent; a mask of 0 falls back to item 0.
		            	if (paramBits[i] > 0)
		                	buf.append(FareConfig.getInstance(context).getItem(i, GlobalUtils.log2(paramBits[i])).count);
		                else
		                	buf.append(FareConfig.getInstance(context).getItem(i, (int)paramBits[i]).count);
		                break;

		            case 3:
		            	// Sends one u element per item with a positive count, with the 1-based
		            	// item index in t. The inner loop halves the mask down to 1, so each
		            	// positive count needs its bit set in paramBits[3]. Example: item 2 has
		            	// mask 4, shift becomes 2 and then 3, so t is 3.
		            	int fd = 0;
		            	int itemsNum = FareConfig.getInstance(context).getItemCount(3);
		            	
		            	while (fd < itemsNum) {
		            		if (paramCounts[fd] > 0) {
		            			long mask = paramBits[3] & (1L << fd);
		            			long shift = 0;
		            			
		            			while (mask != 1) {
		            				mask /= 2;
		            				shift++;
		            			}
		            			
		            			shift++;
		            			buf.append("<u t=\"");
		            			buf.append(shift);
		            			buf.append("\">");
			            		buf.append(paramCounts[fd]);
			            		buf.append("</u>");
		            		}
		            		fd++;
		            	}
		            	
		            	break;

		            case 4:
		            	// An undecided class is replaced by the flagged default before sending.
		            	if (!isParamActive(4))
		            		selectFlagged();
		            	
		            	buf.append(GlobalUtils.log2(paramBits[i]) + 1);
		            	break;

		            default:
		            	// Other slots send the 1-based index of the chosen bit; mask 8 sends 4.
		            	buf.append(GlobalUtils.log2(paramBits[i]) + 1);
		            	break;
		            }
		            
		            buf.append("</");
		            buf.append(GlobalUtils.columnNames[i]);
		            buf.append('>');
				}
			}
		}
		
		return buf.toString();
	}

	/**
	 * Sets the mask to exactly 2 to the power of index, so index 3 gives 8; paramSet is left
	 * unchanged.
	 */
	public void setBit(int column, int index) {
		long po2 = 1;
    	
    	for (int n = 0; n < index; n++)
			po2 *= 2;
    	paramBits[column] = po2;
	}
	
	/**
	 * Narrows a slot's mask by ANDing it with paramBit. An empty intersection falls back to
	 * paramBit itself, so 0b0011 filtered by 0b0100 ends as 0b0100. When one item remains, its
	 * label is applied, which narrows the other slots; slot 3 does this only while the ticket is
	 * not complete.
	 */
	public void filterParam(int paramNum, long paramBit) {		
		paramBits[paramNum] &= paramBit;
		
		if (paramBits[paramNum] == 0) {
			Log.e("ObjTicket", "filterParam führt zu (im XML) unzulässiger Kombination?");
			paramBits[paramNum] |= paramBit;
		}
		
		if (isParamActive(paramNum)) {
			if (paramNum != 3) {
				String paramText = FareConfig.getInstance(context).getSelectionLabel(paramNum, paramBits[paramNum]);
				applyParamText(paramNum, paramText);
			}
			else {
				if (!complete) {
					String paramText = FareConfig.getInstance(context).getSelectionLabel(paramNum, paramBits[paramNum]);
					applyParamText(paramNum, paramText);
				}
			}
		}
	}
	
	/**
	 * Marks the slot decided first, then applies the choice. For network and designation the
	 * candidate products are pruned to those matching the new single bit. When exactly one is
	 * left, it is applied with hitCount 1 and the list is dropped.
	 */
	public void setParam(int paramNum, String paramText) {
		paramSet[paramNum] = true;
		
		switch (paramNum) {
			case 0: 	// PV
				applyParamText(paramNum, paramText);
	            break;
	
			case 1:	// Liniennetz
				applyParamText(paramNum, paramText);

				// Evt. noch verbindliche Bezeichnung setzen, die nur auf dieses Netz zutrifft
				if (productRoutes != null) {
					Iterator i = productRoutes.iterator();
					
					while (i.hasNext()) {
						ProductRoute route = (ProductRoute)i.next();
						// Product numbers are 1-based, so number 3 matches mask 4.
						if (paramBits[1] != 1L << (route.getParameterNr() - 1))
							i.remove();
					}
					
					if (productRoutes.size() == 1) {
						ProductRoute route = (ProductRoute)productRoutes.elementAt(0);
						applyRoute(route, "", "", 1);
						
						productRoutes.clear();
						productRoutes = null;
					}
				}
				break;
				
			case 2:	// Bezeichnung
				applyParamText(paramNum, paramText);

				// Evt. noch verbindliches Liniennetz setzen, das nur auf diese Bezeichnung zutrifft
				if (productRoutes != null) {
					Iterator i = productRoutes.iterator();
					
					while (i.hasNext()) {
						ProductRoute route = (ProductRoute)i.next();
						if (paramBits[2] != 1L << (route.getBezeichnungNr() - 1))
							i.remove();
					}
					
					if (productRoutes.size() == 1) {
						ProductRoute route = (ProductRoute)productRoutes.elementAt(0);
						applyRoute(route, "", "", 1);
						
						productRoutes.clear();
						productRoutes = null;
					}
				}
				break;
	
			case 3:	// Anzahl (eigentlich Primärschlüssel Multiticket)
				applyParamText(paramNum, paramText);
				break;
			case 4: 	// Tarifstatus
				applyParamText(paramNum, paramText);
				break;
			case 5:
				applyParamText(paramNum, paramText);
				break;
			// Turns a month name into a date. Keys are month numbers in Calendar's zero-based
			// form. A month already past this year moves to next year, and any month other than
			// the current one starts on its first day at midnight, while the current month keeps
			// the present time. Example: in November, key 1 gives 1 February next year at
			// 00:00:00. With no matching name the current time is stored.
			case 6:
                Hashtable months = DateUtil.getMonthNames(context);
                Enumeration it = months.keys();
                Calendar inst = Calendar.getInstance();
                inst.setTime(new Date());
                
                while (it.hasMoreElements()) {
                    String key = (String)it.nextElement();
                    if (paramText.compareTo((String)months.get(key)) == 0) {
	            		if (inst.get(Calendar.MONTH) > Integer.parseInt(key)) {
	            			int y = inst.get(Calendar.YEAR);
	            			y++;
	            			inst.set(Calendar.YEAR, y);
	            		}
	            		if (inst.get(Calendar.MONTH) != Integer.parseInt(key)) {
		        			inst.set(Calendar.DAY_OF_MONTH, 1);
		        			inst.set(Calendar.HOUR_OF_DAY, 0);
		        			inst.set(Calendar.MINUTE, 0);
		        			inst.set(Calendar.SECOND, 0);
	            		}
	        			inst.set(Calendar.MONTH, Integer.parseInt(key));
                    }
                }

                paramBits[paramNum] = inst.getTime().getTime();
	            break;
	        // Location and route slots are only marked decided here; their texts come from the
	        // waypoint setters and applyRoute.
	        case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                break;
	        }
    }
	
	/**
	 * The first product clears the network and designation masks, so the result is the union of
	 * all added products. A number above 255 packs the network in the low byte and the slot 5 item
	 * in the high byte, both 1-based: 515 sets network bit 4 and slot 5 bit 2. Slot 5 is cleared
	 * only when the first product is packed; while it is -1, the OR keeps it -1.
	 */
	public void addProduct(ProductRoute p) {
		int bit = p.getParameterNr();

		if (productRoutes == null) {
			productRoutes = new Vector();
			paramBits[1] = 0;
			paramBits[2] = 0;
			if (bit > 255) {
				paramBits[5] = 0;
			}
		}

		if (bit > 255) {
			paramBits[1] |= (1L << ((bit & 255) - 1));
			paramBits[5] |= (1L << ((bit >> 8) - 1));
		}
		else {
			paramBits[1] |= (1L << (bit - 1));
		}
		
		paramBits[2] |= (1L << (p.getBezeichnungNr() - 1));
		
		productRoutes.add(p);
	}
    
	/**
	 * Builds the text as place#point#number; place A, point B and number 7 give 'A#B#7', and an
	 * empty point gives 'A##7'.
	 */
	public void setFromWaypoint(Waypoint w) {
		fromWaypoint = w;
		
		paramSet[7] = true;
    	paramTexts[7] = w.getOrt();
    	if (w.getPoint().length() > 0 || w.getNr().length() > 0)
    		paramTexts[7] += "#";
    	if (w.getPoint().length() > 0)
    		paramTexts[7] += w.getPoint();
    	if (w.getNr() != null && w.getNr().length() > 0)
    		paramTexts[7] += "#" + w.getNr();
	}
	
	public void setPlace(XmlElement p) {
		place = p;
	}
	
	/**
	 * Assigns counts in order of the set bits of slot 3, one vector entry per set bit: mask 0b101
	 * with entries 2 and 1 gives item 0 count 2 and item 2 count 1.
	 */
	public void setParamCounts(Vector pcVector) {
		paramSet[3] = true;
		int inx = 0;
		
		for (int n = 0; n < FareConfig.getInstance(context).getItemCount(3); n++) {
			if ((paramBits[3] & (1L << n)) > 0) {
				paramCounts[n] = (Integer)pcVector.get(inx);
				inx++;
			}
		}
	}
	
	public void setParamIds(int[] ids) {
		paramIds = ids;
	}
	
	/**
	 * True when exactly one item of the slot is chosen; for slot 3 this also sets that item's
	 * count to 1.
	 */
	public boolean isParamActive(int paramNum) {
		boolean matchFound = markMatchingItems(paramBits[paramNum], paramNum);
		
		return matchFound;
	}
	
	/**
	 * Applies a found product route: PV by code or else the first PV, then network, designation
	 * and slot 5, then the from, to, zone and via texts and the place. Returns false only for a PV
	 * code not in the configuration, before any other change.
	 */
	public boolean applyRoute(ProductRoute selectedRoute, String pvCode, String viaText, int hitCount) {
		boolean ret = true;
		
		if (pvCode.length() > 0) {
			Log.i("ObjTicket", "von FhG übergebener PV: " + pvCode);
			int itemIndex = FareConfig.getInstance(context).indexOfCode(pvCode);
			
			if (itemIndex > -1)
				filterParam(0, 1L << itemIndex);
			else
				return false;
		}
		else
			filterParam(0, 1);
		
		if (selectedRoute != null) {
			XmlElement routePlace = XmlElement.parse(selectedRoute.getTextOrEmpty(false));
			XmlElement fromPlace = null;
			XmlElement toPlace = null;
			
			int paramNr = selectedRoute.getParameterNr();
			int bezNr = selectedRoute.getBezeichnungNr();
			
			// A network already fixed to one item is overwritten by the route's network; otherwise
			// filterParam below narrows it.
			if (isParamActive(1)) {
				if (paramNr > 255) {
					paramBits[1] = 1L << ((paramNr & 255) - 1);
					paramBits[5] = 1L << ((paramNr >> 8) - 1);
				}
				else
					paramBits[1] = 1L << (paramNr - 1);
			}
			
			if (bezNr != 0) {
				paramBits[2] = 1L << (bezNr - 1);
				filterParam(2, 1L << (bezNr - 1));
			}
				
			// Filtering the network applies its text, which refreshes fromToFlag, zoneFlag and
			// routeFlag; the zone and via steps below read those flags, so this must run first.
			if (paramNr > 255) {
    			filterParam(1, 1L << ((paramNr & 255) - 1));
    			filterParam(5, 1L << ((paramNr >> 8) - 1));
			}
			else
    			filterParam(1, 1L << (paramNr - 1));
    			
	    	// The text prefers ortText, then ortHaltestelleText, then the universal number. It
	    	// appends '#stop' and, when both ortText and nr exist, '#number'. Slot 7 is marked
	    	// decided even without a start place.
	    	fromPlace = selectedRoute.getStart();
			if (fromPlace != null) {
	    		if (fromPlace.findChild("ortText") != null)
	    			paramTexts[7] = fromPlace.findChild("ortText").getTextAt(0);
	    		else if (fromPlace.findChild("ortHaltestelleText") != null)
	    			paramTexts[7] = fromPlace.findChild("ortHaltestelleText").getTextAt(0);
	    		else if (fromPlace.findChild("nr") != null)
	    			paramTexts[7] = fromPlace.findChild("nr").findChild("universalTyp").getTextAt(0);
	    		
	    		if (fromPlace.findChild("haltestelleText") != null) {
	    			paramTexts[7] += "#" + fromPlace.findChild("haltestelleText").getTextAt(0);
	    			if (fromPlace.findChild("ortText") != null && fromPlace.findChild("nr") != null)
	    				paramTexts[7] += "#" + fromPlace.findChild("nr").findChild("universalTyp").getTextAt(0);
	    		}
			}
			paramSet[7] = true;
			
	    	toPlace = selectedRoute.getZiel();
			if (toPlace != null) {
        		if (toPlace.findChild("ortText") != null)
        			paramTexts[8] = toPlace.findChild("ortText").getTextAt(0);
        		else if (toPlace.findChild("ortHaltestelleText") != null)
        			paramTexts[8] = toPlace.findChild("ortHaltestelleText").getTextAt(0);
        		else if (toPlace.findChild("nr") != null)
        			paramTexts[8] = toPlace.findChild("nr").findChild("universalTyp").getTextAt(0);
        		
        		if (toPlace.findChild("haltestelleText") != null) {
        			paramTexts[8] += "#" + toPlace.findChild("haltestelleText").getTextAt(0);
	    			if (toPlace.findChild("ortText") != null && toPlace.findChild("nr") != null)
	    				paramTexts[8] += "#" + toPlace.findChild("nr").findChild("universalTyp").getTextAt(0);
        		}
			}
			paramSet[8] = true;
				
			// The zone takes the start place's name when the network needs a zone.
			if (zoneFlag > 0) {
				if (fromPlace != null) {
	        		if (fromPlace.findChild("ortText") != null)
	        			paramTexts[9] = fromPlace.findChild("ortText").getTextAt(0);
	        		else if (fromPlace.findChild("ortHaltestelleText") != null)
	        			paramTexts[9] = fromPlace.findChild("ortHaltestelleText").getTextAt(0);
	        		else if (fromPlace.findChild("nr") != null)
	        			paramTexts[9] = fromPlace.findChild("nr").findChild("universalTyp").getTextAt(0);
				}
				paramSet[9] = true;
			}
			
			// Eventuell gegebener Reiseweg (über)
			boolean needRoute = false;
			// Route flags 1 and 9 take the via only on the first hit, 2 and 10 only on the second,
			// and 3 and 11 always; any other flag leaves slot 11 alone. An empty viaText keeps the
			// old text but still marks the slot decided.
			switch (routeFlag) {
			case 1:
			case 9:
				if (hitCount == 1)
					needRoute = true;
				break;
				
			case 2:
			case 10:
				if (hitCount == 2)
					needRoute = true;
				break;
				
			case 3: // Defaultregel
			case 11: // Defaultregel
				needRoute = true;
				break;
			}
			if (needRoute) {
				if (viaText.length() > 0)
					paramTexts[11] = viaText;
				paramSet[11] = true;
			}
			
			setPlace(routePlace);
		}
		
		return ret;
	}

	public long getParamBits(int paramNum) {
		return paramBits[paramNum];
	}

	/**
	 * Serializes the whole state in the order load reads it: KVP id and PV subject, field ids,
	 * twelve flags, bits and text of every slot but 6, counts, complete flag, three two-digit
	 * flags, place, product routes, three waypoints and a five-digit quantity. paramIds must not
	 * be null here, as it is after resetParams.
	 */
	public String buildFullQuery() {
		StringBuffer data = new StringBuffer();
		
    	int currentKvpId = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
        
		data.append(GlobalUtils.lengthPrefixed(Integer.toString(currentKvpId)));
		data.append(GlobalUtils.lengthPrefixed(FareConfig.getInstance(context).getItem(0, 0).subject));

		int keyLen = paramIds.length;

		data.append(GlobalUtils.padNumber(keyLen, 2));
		for (int i = 0; i < keyLen; i++) {
			data.append(GlobalUtils.padNumber(paramIds[i], 2));
		}
		
		for (int i = 0; i < 12; i++) {
			// Slot 6 is always written as not set, matching load, which never restores the date.
			if (paramSet[i] && i != 6)
				data.append("1");
			else
				data.append("0");
		}

		for (int i = 0; i < 12; i++) {
			if (i != 6) {		// kein Vorverkaufsdatum
				String paramExt = "";
				/* Nur bei wiederholten toXML werden die #Haltestellen aus fromHst / toHst
				 * zusätzlich übermittelt - sonst gehen sie verloren
				 */
				if (fromHstName != null && fromHstName.length() > 0 && i == 7) {
					if (!paramTexts[i].endsWith(fromHstName))
						paramExt = "#" + fromHstName;
				}
				else if (toHstName != null && toHstName.length() > 0 && i == 8) {
					if (!paramTexts[i].endsWith(toHstName))
						paramExt = "#" + toHstName;
				}

				data.append(GlobalUtils.lengthPrefixed(Long.toString(paramBits[i])));
				data.append(GlobalUtils.lengthPrefixed(paramTexts[i] + paramExt));
			}
		}
		
		int pcNr = FareConfig.getInstance(context).getItemCount(3);
		data.append(GlobalUtils.padNumber(pcNr, 2));
		for (int i = 0; i < pcNr; i++) {
			// Each count is appended without padding, so it must be a single digit for load to
			// read it back.
			data.append(paramCounts[i]);
		}

		if (complete)
			data.append("1");
		else
			data.append("0");

		data.append(GlobalUtils.padNumber(fromToFlag, 2));
		data.append(GlobalUtils.padNumber(zoneFlag, 2));
		data.append(GlobalUtils.padNumber(routeFlag, 2));
		
		if (place != null) {
			String placeStr = place.toString();
			data.append(GlobalUtils.padNumber(placeStr.length(), 4));
			data.append(placeStr);
		}
		else
			data.append(GlobalUtils.padNumber(0, 4));
		
		if (productRoutes != null) {
			data.append(GlobalUtils.padNumber(productRoutes.size(), 2));
			Iterator i = productRoutes.iterator();
			
			while (i.hasNext()) {
				ProductRoute r = (ProductRoute)i.next();
				String rText = r.getTextOrEmpty(true);
				data.append(GlobalUtils.padNumber(rText.length(), 4));
				data.append(rText);
			}
		}
		else {
			data.append(GlobalUtils.padNumber(0, 2));
		}

		// Each waypoint becomes '0', or '1' plus length-prefixed XML, as parseWaypoint expects.
		data.append(pointToXml(fromWaypoint));
		data.append(pointToXml(toWaypoint));
		data.append(pointToXml(zoneWaypoint));
		data.append(GlobalUtils.padNumber(quantity, 5));

		return data.toString();
	}

	/**
	 * Same text format as setFromWaypoint, stored in slot 8.
	 */
	public void setToWaypoint(Waypoint w) {
		toWaypoint = w;
		
		paramSet[8] = true;
    	paramTexts[8] = w.getOrt();
    	if (w.getPoint().length() > 0 || w.getNr().length() > 0)
    		paramTexts[8] += "#";
    	if (w.getPoint().length() > 0)
    		paramTexts[8] += w.getPoint();
    	if (w.getNr().length() > 0)
    		paramTexts[8] += "#" + w.getNr();
	}

	/**
	 * Writes the same layout as buildFullQuery but without any location: slots 7 to 9 are flagged
	 * unset with empty texts, and all three waypoints are written as absent.
	 */
	public String buildShortQuery() {
		StringBuffer data = new StringBuffer();
		
    	int currentKvpId = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);

		data.append(GlobalUtils.lengthPrefixed(Integer.toString(currentKvpId)));
		data.append(GlobalUtils.lengthPrefixed(FareConfig.getInstance(context).getItem(0, 0).subject));

		int keyLen = paramIds.length;

		data.append(GlobalUtils.padNumber(keyLen, 2));
		for (int i = 0; i < keyLen; i++) {
			data.append(GlobalUtils.padNumber(paramIds[i], 2));
		}
		
		// When the PV text matches the fixed code case-insensitively and the network mask is 1 or
		// 2, the network is written as unset with mask 3 (items 0 and 1) and no text, and the
		// three flags as six zero digits.
		boolean vrs = false;
		if (paramTexts[0].toUpperCase().compareTo("VRR") == 0) {
			if (paramBits[1] == 1 || paramBits[1] == 2) {
				vrs = true;
			}
		}
		
		for (int i = 0; i < 12; i++) {
			if (paramSet[i] && i != 6 && i != 7 && i != 8 && i != 9) {
				if (i == 1 && vrs)
					data.append("0");
				else
					data.append("1");
			}
			else
				data.append("0");
		}

		for (int i = 0; i < 12; i++) {
			if (i != 6) {		// kein Vorverkaufsdatum
				if (i == 1 && vrs) {
					data.append(GlobalUtils.lengthPrefixed(Long.toString(3)));
				}
				else {
					data.append(GlobalUtils.lengthPrefixed(Long.toString(paramBits[i])));
				}
				if (i == 7 || i == 8 || i == 9) {
					data.append(GlobalUtils.lengthPrefixed(""));
				}
				else {
					if (i == 1 && vrs) {
						data.append(GlobalUtils.lengthPrefixed(""));
					}
					else {
						data.append(GlobalUtils.lengthPrefixed(paramTexts[i]));
					}
				}
			}
		}
		
		int pcNr = FareConfig.getInstance(context).getItemCount(3);
		data.append(GlobalUtils.padNumber(pcNr, 2));
		for (int i = 0; i < pcNr; i++) {
			data.append(paramCounts[i]);
		}

		if (complete)
			data.append("1");
		else
			data.append("0");

		if (vrs)
			data.append("000000");
		else {
			data.append(GlobalUtils.padNumber(fromToFlag, 2));
			data.append(GlobalUtils.padNumber(zoneFlag, 2));
			data.append(GlobalUtils.padNumber(routeFlag, 2));
		}
		
		if (place != null) {
			String placeStr = place.toString();
			data.append(GlobalUtils.padNumber(placeStr.length(), 4));
			data.append(placeStr);
		}
		else
			data.append(GlobalUtils.padNumber(0, 4));
		
		if (productRoutes != null) {
			data.append(GlobalUtils.padNumber(productRoutes.size(), 2));
			Iterator i = productRoutes.iterator();
			
			while (i.hasNext()) {
				ProductRoute r = (ProductRoute)i.next();
				String rText = r.getTextOrEmpty(true);
				data.append(GlobalUtils.padNumber(rText.length(), 4));
				data.append(rText);
			}
		}
		else {
			data.append(GlobalUtils.padNumber(0, 2));
		}

		data.append(pointToXml(null));
		data.append(pointToXml(null));
		data.append(pointToXml(null));
		data.append(GlobalUtils.padNumber(quantity, 5));

		return data.toString();
	}
	
	public void setQuantity(int value) {
		quantity = value;
	}

	/**
	 * Same text format as setFromWaypoint, stored in the zone slot.
	 */
	public void setZoneWaypoint(Waypoint w) {
		zoneWaypoint = w;
		
		paramSet[9] = true;
    	paramTexts[9] = w.getOrt();
    	if (w.getPoint().length() > 0 || w.getNr().length() > 0)
    		paramTexts[9] += "#";
    	if (w.getPoint().length() > 0)
    		paramTexts[9] += w.getPoint();
    	if (w.getNr().length() > 0)
    		paramTexts[9] += "#" + w.getNr();
	}
	
	/**
	 * Clears every slot to mask -1, unset and empty text; slots whose item count in the
	 * configuration is -1 start as decided. It also drops counts, flags, stop names, place,
	 * products, field ids and waypoints, while quantity and AGB type keep their values.
	 */
	public void resetParams() {
		for (int i = 0; i < 12; i++) {
			paramBits[i] = -1;
			paramSet[i] = false;
			paramTexts[i] = "";
			
			if (FareConfig.getInstance(context).getItemCount(i) == -1)
				paramSet[i] = true;
		}
		
		paramCounts = new int[FareConfig.getInstance(context).getItemCount(3)];
		for (int n = 0; n < FareConfig.getInstance(context).getItemCount(3); n++)
			paramCounts[n] = 0;
		
		complete = true;
	    fromToFlag = 0;
	    zoneFlag = 0;
		routeFlag = 0;
	    
		fromHstName = "";
        toHstName = "";
		
		place = null;
		
		spareA = "";
        spareB = "";
        spareList = null;
        productRoutes = null;
        
        paramIds = null;
        
        fromWaypoint = null;
        toWaypoint = null;
        zoneWaypoint = null;
	}

	public int[] getParamCounts() {
		return paramCounts;
	}
	
	/**
	 * Maps each field id in paramIds to a pair of label and text for display; fields with nothing
	 * to show are left out.
	 */
	public HashMap toFieldMap() {
		HashMap fieldMap = new HashMap();
		
		for (int i = 0; i < paramIds.length; i++) {
			int fOrder = paramIds[i];
			
			switch (fOrder) {
			// Gives one ';'-separated slot per slot 3 item, each 'subject#count', or empty for a
			// zero count; only the final separator is cut. Example: counts 2, 0, 0 for subject S
			// give 'S#2;;'. A single item with count 1 stops the loop and yields its name alone.
			case 3:		// Anzahl
				int itemsNum = FareConfig.getInstance(context).getItemCount(3);
				String anzTxt = "";
				
				int fd = 0;
				int mx = 0;
				
				for (int n = 0; n < itemsNum; n++) {
					if (paramCounts[n] > 0) {
						mx++;
					}
				}
				
				while (fd < itemsNum) {
					if (paramCounts[fd] > 0) {
		    			long mask = paramBits[3] & (1L << fd);
						
						if (paramCounts[fd] == 1 && mx == 1) {
							anzTxt += FareConfig.getInstance(context).getItem(3, GlobalUtils.log2(mask)).getName();
							// Einziger Eintrag mit Anzahl 1: nur der Name, ohne Trenner
							break;
						}
						else {
							anzTxt += FareConfig.getInstance(context).getItem(3, GlobalUtils.log2(mask)).subject + "#" + paramCounts[fd];
						}
					}
					anzTxt += ";";
					fd++;
				}
				if (anzTxt.endsWith(";"))
					anzTxt = anzTxt.substring(0, anzTxt.length() - 1);
				
				fieldMap.put(fOrder, new String[] { "", anzTxt });
				break;
				
			case 4:		// Klasse
            	// The class is shown only when there is more than one class item and the chosen
            	// one is not the flagged default.
            	if (paramBits[fOrder] != -1) {
            		TicketProperties item = FareConfig.getInstance(context).getItem(4, GlobalUtils.log2(paramBits[fOrder]));
            		String paramText = "";
            		if (FareConfig.getInstance(context).getItemCount(fOrder) > 1) {
            			if (!item.isFlagged())
	    					paramText = FareConfig.getInstance(context).getSelectionLabel(fOrder, paramBits[fOrder]);
	    			}
	                
	    			if (paramText.length() > 0)
	    				fieldMap.put(fOrder, new String[] { "", paramText });
            	}
				break;
			case 6:		// Vorverkaufsdatum
				break;
			case 7:
            case 8:
            case 9:
            case 10:
            	if (paramTexts[fOrder].length() > 0) {
					// The title for the chosen PV may hold two variants split by '#'. The second
					// is used when bit 32 of fromToFlag (slots 7 and 8) or of zoneFlag (slot 9) is
					// set, else the first. A '#' at position 0 is not split.
					String paramName = FareConfig.getInstance(context).getParamTitle(GlobalUtils.log2(paramBits[0]), fOrder);
					
					if (paramName.indexOf("#") > 0) {
						if ((fromToFlag & 32) == 32 && (fOrder == 7 || fOrder == 8))
							paramName = paramName.substring(paramName.indexOf("#") + 1, paramName.length());
						else if ((zoneFlag & 32) == 32 && fOrder == 9)
							paramName = paramName.substring(paramName.indexOf("#") + 1, paramName.length());
						else
							paramName = paramName.substring(0, paramName.indexOf("#"));
					}
					
					String paramText = "";
					// With at most one '#', each '#' becomes a comma; otherwise the last part, the
					// number, is dropped first, so 'A#B#7' shows 'A,B'. A leading comma left by an
					// empty place is removed.
					if (fOrder == 7 || fOrder == 8) {
						if (paramTexts[fOrder].indexOf("#") == paramTexts[fOrder].lastIndexOf('#')) {
							paramText += paramTexts[fOrder].replace('#', ',');
						}
						else {
							paramText += paramTexts[fOrder].substring(0, paramTexts[fOrder].lastIndexOf('#')).replace('#', ',');
						}
					}
					else
						paramText += paramTexts[fOrder].replace('#', ',');

					paramText = paramText.trim();
					if (paramText.startsWith(","))
						paramText = paramText.substring(1).trim();
					fieldMap.put(fOrder, new String[] { paramName, paramText });
            	}
            	break;
			case 11:	// Über [via]
				if (paramTexts[fOrder].length() > 0) {
					// Via stops are joined with '-' instead of '#'.
					fieldMap.put(fOrder, new String[] { context.getString(R.string.lbl_Ueber), paramTexts[fOrder].replace('#', '-') });
				}
            	break;
            default:
            	// Slots with a single configured item are not shown, since getSelectionLabel is
            	// asked only when there are several.
            	if (paramBits[fOrder] != -1) {
            		String paramText = "";
	    			if (FareConfig.getInstance(context).getItemCount(fOrder) > 1)
	    				paramText = FareConfig.getInstance(context).getSelectionLabel(fOrder, paramBits[fOrder]);
	    			if (paramText.length() > 0)
	    				fieldMap.put(fOrder, new String[] { "", paramText });
            	}
			}
		}
		
		return fieldMap;
	}

	public int[] getParamIds() {
		return paramIds;
	}
	
	public boolean isComplete() {
		return complete;
	}

	/**
	 * Builds a saved profile titled 'designation#network' from the first selected names. The
	 * description uses the from, to and zone display names, preferring waypoints over texts, and
	 * the data is the full query.
	 */
	public ProfileRecord toProfileRecord() {
		ProfileRecord ret;
		String title = "";
		String fromText;
		String toText;
		String zoneText;
		String description;
		String[] tmpTxt;

    	tmpTxt = FareConfig.getInstance(context).getSelectedNames(this.getParamBits(2), 2, false);
    	title += tmpTxt[0] + "#";
    	tmpTxt = FareConfig.getInstance(context).getSelectedNames(this.getParamBits(1), 1, false);
    	title += tmpTxt[0];

    	if (fromWaypoint != null)
    		fromText = " " + fromWaypoint.getDisplayName();
    	else
    		fromText = " " + paramTexts[7];
    	fromText = fromText.trim();
    	
    	if (toWaypoint != null)
    		toText = " " + toWaypoint.getDisplayName();
    	else
    		toText = " " + paramTexts[8];
    	toText = toText.trim();
    	
    	// An empty side drops the ' - ' separator; the zone text is then appended directly, with
    	// no separator.
    	if (toText.length() == 0)
    		description = fromText;
    	else if (fromText.length() != 0)
    		description = fromText + " - " + toText;
    	else
    		description = toText;
    	
    	if (zoneWaypoint != null)
    		zoneText = " " + zoneWaypoint.getDisplayName();
    	else
    		zoneText = " " + paramTexts[9];
    	zoneText = zoneText.trim();
    	
    	description += zoneText;
		
		String xmlData = buildFullQuery();
		
		ret = new ProfileRecord(DownloadSettings.kvpId, 1, title, description.trim(), "X*X*X");
		ret.setXmlData(xmlData);
		
		return ret;
	}
	
	/**
	 * Builds a direct record titled with the designation, network and count item names.
	 * buildShortQuery runs before buildRequestXml because the latter changes location masks, stop
	 * names and the class choice.
	 */
	public ProfileRecord toDirectRecord() {
		ProfileRecord ret;
		String title = "";
		String[] tmpTxt;

    	tmpTxt = FareConfig.getInstance(context).getSelectedNames(this.getParamBits(2), 2, false);
    	title += tmpTxt[0] + " ";
    	tmpTxt = FareConfig.getInstance(context).getSelectedNames(this.getParamBits(1), 1, false);
    	title += tmpTxt[0];
    	
    	tmpTxt = FareConfig.getInstance(context).getSelectedNames(this.getParamBits(3), 3, false);
    	title += " " + tmpTxt[0];
		
		String xmlData = buildShortQuery();
		String detailXmlData = buildRequestXml();
		
		ret = new ProfileRecord(DownloadSettings.kvpId, 1, title, detailXmlData, "X*X*X");
		ret.setXmlData(xmlData);
		
		return ret;
	}

	/**
	 * Removes from the configuration's list every screen item whose filter mask shares no bit with
	 * a decided, positive mask of slots 0 to 4; slots that are undecided or at -1 filter nothing.
	 */
	public List getFilteredItems() {
		List items = FareConfig.getInstance(context).getScreen2Items();
		Iterator i = items.iterator();
		
	    while (i.hasNext()) {
	    	Screen2Item item = (Screen2Item)i.next();
	    	boolean flt = true;
	    	
	    	for (int a = 0; a < 5; a++) {
	    		if (paramSet[a] && paramBits[a] > 0) {
	    			if ((item.getFilter()[a] & paramBits[a]) == 0)
	    				flt = false;
	    		}
	    	}
	    	if (!flt)
	    		i.remove();
	    }
	    
	    return items;
	}
	
	public int getQuantity() {
		return quantity;
	}

	/**
	 * The AGB type bit the chosen ticket needs accepted; the configuration's default until a
	 * screen item sets its own.
	 */
	public int getAgbType() {
		return agbType;
	}

	public void setAgbType(int agbType) {
		this.agbType = agbType;
	}
	
	/**
	 * Builds multiline text from the same fields as toFieldMap, in paramIds order, with one line
	 * per field that has content; a trailing comma on a line is cut, and the whole text is
	 * trimmed.
	 */
	@Override
	public String toString() {
		String detailStr = "";
		String fulltext = "";
		
		for (int j = 0; j < paramIds.length; j++) {
			int i = paramIds[j];
			
			switch (i) {
			case 3: 	// Anzahl
				int itemsNum = FareConfig.getInstance(context).getItemCount(3);
				StringBuffer buf = new StringBuffer("");
				
				for (int n = 0; n < itemsNum; n++) {
					if (paramCounts[n] > 0) {
		    			long mask = paramBits[3] & (1L << n);
						
						if (buf.length() > 0)
							buf.append("\n");
						// A count of 1 shows the item's name and larger counts show its subject,
						// each as 'label: count'.
						if (paramCounts[n] == 1)
							buf.append(FareConfig.getInstance(context).getItem(3, GlobalUtils.log2(mask)).getName() + ": " + paramCounts[n]);
						else {
							buf.append(FareConfig.getInstance(context).getItem(3, GlobalUtils.log2(mask)).subject + ": " + paramCounts[n]);
						}
					}
				}
				detailStr = buf.toString();
				break;

			case 4:		// Klasse
            	if (paramBits[i] != -1) {
            		TicketProperties item = FareConfig.getInstance(context).getItem(4, GlobalUtils.log2(paramBits[i]));
            		String paramText = "";
            		if (FareConfig.getInstance(context).getItemCount(i) > 1) {
            			if (!item.isFlagged())
	    					paramText = FareConfig.getInstance(context).getSelectionLabel(i, paramBits[i]);
	    			}
	            	detailStr = paramText;
            	}
            	else
            		detailStr = "";
				break;		
			case 6: 	// Vorverkaufsdatum
				detailStr = "";
				break;
			
			case 7:
            case 8:
            case 9:
            case 10:	// von/nach
            	if (paramTexts[i].length() > 0) {
					String paramName = FareConfig.getInstance(context).getParamTitle(GlobalUtils.log2(paramBits[0]), i);
					
					if (paramName.indexOf("#") > 0) {
						if ((fromToFlag & 32) == 32 && (i == 7 || i == 8))
							paramName = paramName.substring(paramName.indexOf("#") + 1, paramName.length());
						else if ((zoneFlag & 32) == 32 && i == 9)
							paramName = paramName.substring(paramName.indexOf("#") + 1, paramName.length());
						else
							paramName = paramName.substring(0, paramName.indexOf("#"));
					}
					
	            	detailStr = paramName + ": ";
	            	
	            	if (i == 7 || i == 8) {
	            		if (paramTexts[i].indexOf("#") == paramTexts[i].lastIndexOf('#'))
	            			detailStr += paramTexts[i].replace('#', ',');
	            		else
	            			detailStr += paramTexts[i].substring(0, paramTexts[i].lastIndexOf('#')).replace('#', ',');
	            	}
	            	else 
	            		detailStr += paramTexts[i].replace('#', ',');
            	}
            	else
            		detailStr = "";
            	break;
            case 11:
            	if (paramTexts[i].length() > 0) {
					detailStr = context.getString(R.string.lbl_Ueber) + " ";
	            	detailStr += paramTexts[i].replace('#', '-');
            	}
            	else
            		detailStr = "";
            	break;
            default:
            	if (paramBits[i] != -1) {
            		String paramText = "";
	    			if (FareConfig.getInstance(context).getItemCount(i) > 1)
	    				paramText = FareConfig.getInstance(context).getSelectionLabel(i, paramBits[i]);
	            	detailStr = paramText;
            	}
            	else {
            		detailStr = "";
            	}
			}
			
			if (detailStr.length() > 0) {
				if (detailStr.endsWith(","))
					detailStr = detailStr.substring(0, detailStr.length() - 1);
				
				fulltext += detailStr + "\n";
			}
		}
		
		fulltext = fulltext.trim();
		
		return fulltext;
	}
	
}
