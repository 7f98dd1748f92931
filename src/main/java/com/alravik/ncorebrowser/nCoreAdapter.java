/*
 * Feeds the list of Devices it was given to a list view, one row each, with a row's position
 * serving as its item id.
 */
package com.alravik.ncorebrowser;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The torrent list's adapter: one CustomAdapterView per Device, in list order.
 */
class nCoreAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Device> devices;

	public nCoreAdapter(Context context, ArrayList<Device> devices)
	{
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() { return devices.size(); }

	@Override
	public Object getItem(int position) { return devices.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is built on every call from the Device at that position; convertView is not
		// filled in.
		return new CustomAdapterView(context, devices.get(position));
	}
}
