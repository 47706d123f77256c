/*
 * Shows a list of server JSON objects in a spinner, using the platform's simple spinner layouts
 * and setting each row's text to one string field of its object.
 */
package com.fenlanex.udp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.strings.Resolver;

import java.util.List;

import org.json.JSONObject;

/**
 * Spinner rows showing each server's name.
 */
public class ServerAdapter extends ArrayAdapter<JSONObject> {

    public ServerAdapter(Context context, int viewId, List<JSONObject> servers) {
        super(context, android.R.layout.simple_spinner_item, servers);
        // The drop-down uses its own platform layout; both layouts must be plain TextViews,
        // because showName casts the row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Reuses the row that the superclass built and overwrites its text; a missing field gives an
     * empty string, since optString defaults to it.
     */
    private View showName(int position, View row) {
        ((TextView) row).setText(getItem(position).optString(Resolver.resolve(-2733032432096L)));
        return row;
    }
}
