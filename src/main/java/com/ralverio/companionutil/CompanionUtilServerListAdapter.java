/*
 * Fills each row of the console list from its CompanionUtilServerData: the name goes in the name
 * column, and the status column shows the rest message for STATUS_STANDBY or the running message
 * for any other status.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The discovery list: a row a console, with its name and whether it runs or rests.
 */
class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {
	/**
	 * The row layout, inflated only for rows that have no recycled view to reuse.
	 */
	private final int mResource;

	CompanionUtilServerListAdapter(Context context, int resource, List<CompanionUtilServerData> list) {
		super(context, resource, list);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both of its texts are set below, so none of its old
		// content stays visible.
		View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		CompanionUtilServerData server = getItem(position);
		((TextView) row.findViewById(R.id.com_ralverio_companionutil_id_column_name_text)).setText(server.getName());
		((TextView) row.findViewById(R.id.com_ralverio_companionutil_id_column_status_text)).setText(server.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY
				? R.string.com_ralverio_companionutil_msg_comp_rest : R.string.com_ralverio_companionutil_msg_comp_running);
		return row;
	}
}
