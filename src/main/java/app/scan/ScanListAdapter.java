/*
 * Shows scanned devices in a RecyclerView, one scanned_item row per DeviceRecord. Other code fills
 * and clears the public devices list, then calls notifyDataSetChanged. getItemCount reports the
 * list's size. onCreateViewHolder inflates a row and caches its three TextViews. onBindViewHolder
 * writes the name, address and signal strength, then attaches a new DeviceClickListener for that
 * position. The owning activity assigns listener, and only the click listener reads it.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.R;

import device.DeviceRecord;

import java.util.ArrayList;
import java.util.List;

public final class ScanListAdapter extends RecyclerView.Adapter<ScanListAdapter.ScanViewHolder>{
    public List<DeviceRecord> devices = new ArrayList<>();
    /**
     * Null until assigned from outside; DeviceClickListener rejects a null value with
     * requireNonNull.
     */
    public ItemSelectionListener listener;

    /**
     * Has no methods. DeviceClickListener casts whatever is assigned to DeviceSelectionListener,
     * so any other implementation fails on click.
     */
    public interface ItemSelectionListener { }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onBindViewHolder(ScanViewHolder holder, int index) {

        holder.nameText.setText(this.devices.get(index).name);
        holder.addressText.setText("裝置位址：" + this.devices.get(index).address);
        holder.rssiText.setText("訊號強度：" + this.devices.get(index).rssi);
        // A recycled row view gets a new listener that replaces the old one, so a click always
        // carries the row's latest bound position.
        holder.itemView.setOnClickListener(new DeviceClickListener(this, index));
    }

    @Override
    public final int getItemCount(){
        return this.devices.size();
    }

    @Override
    public final ScanViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        // attachToRoot is false because the RecyclerView attaches rows itself; passing the parent
        // still gives the row its layout params.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.scanned_item, viewGroup, false);
        return new ScanViewHolder(itemView);
    }

    public final class ScanViewHolder extends RecyclerView.ViewHolder{
        public TextView nameText;
        public TextView addressText;
        public TextView rssiText;

        public ScanViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.textView_DeviceName);
            addressText = itemView.findViewById(R.id.textView_Address);
            rssiText = itemView.findViewById(R.id.textView_Rssi);
        }
    }
}
