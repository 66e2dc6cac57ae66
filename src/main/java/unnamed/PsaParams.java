/*
 * Holds one parameter set for the fare-level request: start and destination labels, their codes, a
 * flag word and a kvp ID. All are set only in the constructor and read through getters.
 */
package unnamed;

/**
 * Ein einzelnes Parametersatz für die Anfrage des Preisstufentarifs.
 */
public class PsaParams {	
	
	// Startfeld
	private String startName = "";
	
	// Zielfeld
	private String destName = "";			
	
	// Flags der Abfrage-Aspekte
    private int flags = 0;
	
	private String startCode = "";
    
    private int kvpId = 0;

    // Info-Text
    private String extraInfo = "";	
    
    private String destCode = "";
    
    /**
     * The argument order differs from the field order: flags comes between startCode and destCode,
     * and extraInfo is last.
     */
    public PsaParams(String startName, String destName, String startCode, int flags, String destCode, int kvpId, String extraInfo) {
    	this.startName = startName;
    	this.destName = destName;
    	this.startCode = startCode;
    	this.flags = flags;
    	this.destCode = destCode;   	
    	this.kvpId = kvpId;
    	this.extraInfo = extraInfo;    	
    }

	/**
	 * @return the start code
	 */
	public String getStartCode() {
		return startCode;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	public String getDestCode() {
		return destCode;
	}
	
	public String getStartName() {
		return startName;
	}	

	public String getDestName() {
		return destName;
	}	

	public int getKvpId() {
		return kvpId;
	}	
    
    @Override
    public String toString() {
    	// extraInfo is left out; the fields are joined with " # " after three leading spaces.
    	return "   " + startName + " # " + destName + " # " + startCode + " # " + flags + " # " + destCode + " # " + kvpId ;
    }   

}
