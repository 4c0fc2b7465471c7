/*
 * Lists USB serial devices of one of two kinds in a RecyclerView, picked once by which constructor
 * is used: type 0 shows local DeviceItemBean entries with driver name and vendor/product IDs, type
 * 1 shows SharedDeviceBean entries with name and address. Every row uses the same layout; taps on
 * the whole row and on the change-address icon are forwarded to the listener passed with the list,
 * and type 1 rows also report long presses. The data setters swap the list reference without
 * notifying the RecyclerView and never change type.
 */
package com.hoho.android.usbserial.examples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hoho.android.usbserial.examples.R;
import com.hoho.android.usbserial.examples.bean.DeviceItemBean;
import com.hoho.android.usbserial.examples.bean.SharedDeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    private final String TAG = "DeviceListAdapter";

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text1;
        TextView text2;
        ImageView changeAddressImage;
        RelativeLayout parentRelative;

        public ViewHolder(View view) {
            super(view);
            parentRelative = view.findViewById(R.id.parent_relative);
            text1 = view.findViewById(R.id.text1);
            text2 = view.findViewById(R.id.text2);
            changeAddressImage = view.findViewById(R.id.change_address);
        }
    }

    List<DeviceItemBean> myDeviceList = new ArrayList<>();
    List<SharedDeviceBean> targetDeviceList = new ArrayList<>();
    Context context;
    int type;   // 0: myself device , 1: target device
    /**
     * Only the listener matching type is set by the constructor; the other stays null, and each
     * callback below checks for null before calling.
     */
    MyDeviceClickListener myDeviceClickListener;
    TargetDeviceClickListener targetDeviceClickListener;

    public interface MyDeviceClickListener {
        void changeAddressCallback(DeviceItemBean item);

        void confirmCallback(DeviceItemBean item);
    }

    public interface TargetDeviceClickListener {
        void changeAddressCallback(SharedDeviceBean item, int position);

        void confirmCallback(SharedDeviceBean item);

        void longTouchCallback(int position);
    }

    public DeviceListAdapter(Context context, List<DeviceItemBean> deviceList, MyDeviceClickListener myDeviceClickListener) {
        this.context = context;
        this.myDeviceList = deviceList;
        this.myDeviceClickListener = myDeviceClickListener;
        this.type = 0;
    }

    public DeviceListAdapter(Context context, List<SharedDeviceBean> deviceList, TargetDeviceClickListener targetDeviceClickListener) {
        this.context = context;
        this.targetDeviceList = deviceList;
        this.targetDeviceClickListener = targetDeviceClickListener;
        this.type = 1;
    }

    /**
     * Affects display only for a type 0 adapter, since type never changes after construction; the
     * caller must notify the RecyclerView afterwards.
     */
    public void setMineDeviceData(List<DeviceItemBean> deviceList) {
        this.myDeviceList = deviceList;
    }

    /**
     * Likewise only shown by a type 1 adapter, and no notify call is made here.
     */
    public void setTargetDeviceData(List<SharedDeviceBean> deviceList) {
        this.targetDeviceList = deviceList;
    }

    @NonNull
    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.device_list_item, parent, false);
        return new DeviceListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListAdapter.ViewHolder holder, int position) {
        if (type == 0) {
            DeviceItemBean item = myDeviceList.get(position);
            // Name line: with no driver a placeholder string is shown; with one port the driver
            // class's simple name minus "SerialDriver"; with several ports the port number is
            // added. Example: a driver class named FooSerialDriver with 2 ports and port 1 gives
            // "Foo, Port 1".
            if(item.getDriver() == null) {
                holder.text1.setText("<" + context.getString(R.string.no_driver) + ">");
            } else if(item.getDriver().getPorts().size() == 1) {
                holder.text1.setText(item.getDriver().getClass().getSimpleName().replace("SerialDriver",""));
            } else {
                holder.text1.setText(item.getDriver().getClass().getSimpleName().replace("SerialDriver","") + ", Port "+item.getPort());
            }
            // %04X prints each ID as four uppercase hex digits, zero-padded, e.g. vendor 10 and
            // product 4660 give "000A" and "1234". getDevice must be non-null here even when the
            // driver is null.
            holder.text2.setText(String.format(Locale.US, context.getString(R.string.vendor) + " %04X, " + context.getString(R.string.product) + " %04X", item.getDevice().getVendorId(), item.getDevice().getProductId()));
            holder.changeAddressImage.setOnClickListener(v -> {
                if (myDeviceClickListener != null) {
                    myDeviceClickListener.changeAddressCallback(item);
                }
            });
            holder.parentRelative.setOnClickListener(v -> {
                if (myDeviceClickListener != null) {
                    myDeviceClickListener.confirmCallback(item);
                }
            });
        } else {
            SharedDeviceBean item = targetDeviceList.get(position);
            holder.text1.setText(item.getDeviceName());
            holder.text2.setText(item.getAddress());
            holder.changeAddressImage.setOnClickListener(v -> {
                if (targetDeviceClickListener != null) {
                    // The position handed to the listener is the one captured at bind time, not
                    // looked up at tap time.
                    targetDeviceClickListener.changeAddressCallback(item, position);
                }
            });
            holder.parentRelative.setOnClickListener(v -> {
                if (targetDeviceClickListener != null) {
                    targetDeviceClickListener.confirmCallback(item);
                }
            });
            holder.parentRelative.setOnLongClickListener(v -> {
                if (targetDeviceClickListener != null) {
                    targetDeviceClickListener.longTouchCallback(position);
                }
                // Returning false leaves the long press unconsumed, so lifting the finger then
                // also triggers the click listener and confirmCallback.
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        if (type == 0) {
            // A null or empty list yields 0, so onBindViewHolder is never asked to read from a
            // null list.
            if (myDeviceList == null || myDeviceList.size() == 0) return 0;
            return myDeviceList.size();
        } else {
            if (targetDeviceList == null || targetDeviceList.size() == 0) return 0;
            return targetDeviceList.size();
        }
    }
}
