/*
 * Holds a pv number, a flag bitmask and two string values, with one test for each of the lowest
 * five bits of the mask.
 */
package unnamed;

public class HsmConfig {
    private int      pv    = 0;
    private int      flags = 0;
    
    private String   ef1   = "";
    private String   ef2   = "";

    public HsmConfig(int pv, int flags, String ef1, String ef2) {
        this.pv = pv;
        this.flags = flags;
        this.ef1 = ef1;
        this.ef2 = ef2;
    }

    public String getEf1() {
        return ef1;
    }

    public String getEf2() {
        return ef2;
    }
    
    public int getPv() {
        return pv;
    }
    
    public boolean hasFlag1() {
        // Each hasFlag method masks one bit and compares it with that bit's value. For flags 5
        // (binary 101), only hasFlag1 and hasFlag4 return true.
        return (flags & 0x01) == 1;
    }
    public boolean hasFlag2() {
        return (flags & 0x02) == 2;
    }
    public boolean hasFlag4() {
        return (flags & 0x04) == 4;
    }
    public boolean hasFlag8() {
        return (flags & 0x08) == 8;
    }
    public boolean hasFlag16() {
        return (flags & 0x10) == 16;
    }

    @Override
    public String toString() {
        // Prints the raw mask under the label "type".
        return "HsmConfig: [pv = " +getPv() + "] [type = " +flags + "] [EF1 = " +getEf1() + "] [EF2 = " +getEf2() + "]";
    }
    
    
}
