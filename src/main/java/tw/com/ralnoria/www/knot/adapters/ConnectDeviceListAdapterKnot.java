package tw.com.ralnoria.www.knot.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per watch found by ConnectActivity's scan, in list order, with its name and address.
 * Rows hold no clickable views, so taps reach the list's item click listener.
 */
public class ConnectDeviceListAdapterKnot extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<BluetoothDevice> devices;

    public ConnectDeviceListAdapterKnot(Context context, ArrayList<BluetoothDevice> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = devices.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
