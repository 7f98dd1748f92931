package com.alravik.ncorebrowser;

/**
 * One torrent of the list, as CustomAdapterView draws it in a row.
 */
class Device {
	private final String deviceName;
	private final String deviceStrType;
	private final String deviceSize;
	private final int deviceID;

	// The upload date, the row parity and the state are handed in but no row shows them.
	public Device(String name, String date, String strType, String size, int parity, int state, int id)
	{
		deviceName = name;
		deviceStrType = strType;
		deviceSize = size;
		deviceID = id;
	}

	public int getDeviceID() { return deviceID; }

	public String getDeviceStrType() { return deviceStrType; }

	public String getDeviceName() { return deviceName; }

	public String getDeviceSize() { return deviceSize; }
}
