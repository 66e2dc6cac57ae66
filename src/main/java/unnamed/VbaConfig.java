package unnamed;

import java.io.Serializable;

/**
 * Settings of the journey planner (VBA) for a pv: input labels and a flag mask, read from the
 * tariff's addConfig. Flag bits: 1 single input field, 2 auto-complete, 4 point type selectable,
 * 8 localisation, 16 addresses and stops, 32 live data shown only as an icon.
 */
public class VbaConfig implements Serializable {

	/**
	 * Changing it makes previously serialised instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int pv = 0;
	private int flags = 0;
	private String ef1 = "";
	private String ef2 = "";
	private String labelHst = "";
	private String labelAdr = "";
	private String labelPoi = "";

	public VbaConfig(int pv, int flags, String ef1, String ef2, String labelHst, String labelAdr, String labelPoi) {
		// Labels are kept as given; a null is not replaced by "".
		this.pv = pv;
		this.flags = flags;
		this.ef1 = ef1;
		this.ef2 = ef2;
		this.labelHst = labelHst;
		this.labelAdr = labelAdr;
		this.labelPoi = labelPoi;
	}

	public int getPv() {
		return pv;
	}

	public String getHintOrt() {
		return ef1;
	}

	public String getHintDefault() {
		return ef2;
	}

	public String getHintHaltestelle() {
		return labelHst;
	}

	public String getHintAdresse() {
		return labelAdr;
	}

	public String getHintPoi() {
		return labelPoi;
	}

	public boolean isSingleInput() {
		// Each check tests one bit, e.g. flags 6 (2 | 4) enables only auto-complete and a
		// selectable point type.
		return (flags & 0x01) != 0;
	}

	public boolean isAutoCompleteOn() {
		return (flags & 0x02) != 0;
	}

	public boolean isTypeSelectable() {
		return (flags & 0x04) != 0;
	}

	public boolean isLocalizeEnabled() {
		return (flags & 0x08) != 0;
	}

	public boolean hasAdrHst() {
		return (flags & 0x10) != 0;
	}

	public boolean isLiveIconOnly() {
		return (flags & 0x20) != 0;
	}

	@Override
	public String toString() {
		// Prints flags as type and leaves out the labels.
		return "VbaConfig: [pv = " + pv + "] [type = " + flags + "] [EF1 = " + ef1 + "] [EF2 = " + ef2 + "]";
	}
}
