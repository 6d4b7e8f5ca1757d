package com.pelranix.things.interworking.ipe.dali;

/**
 * A control gear found on the dali bus.
 */
public class DaliDevice {

	/**
	 * The short address on the bus.
	 */
	private int address;
	/**
	 * The device type.
	 */
	private String type;
	/**
	 * The actual level.
	 */
	private Integer level;

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}
}
