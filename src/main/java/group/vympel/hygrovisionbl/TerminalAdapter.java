/*
 * Lists string ids in rows inflated from the given layout, reusing each row's views through a
 * ViewHolder kept in the view tag.
 */
package group.vympel.hygrovisionbl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TerminalAdapter extends ArrayAdapter<String> {

    private static final String TAG = "VideoBrowserAdapter";
    private ArrayList<String> mIds;
    private LayoutInflater inflater;
    private int layout;

    /**
     * ids is the same list handed to ArrayAdapter, so getView reads the entries the adapter
     * counts.
     */
    TerminalAdapter(Context context, int resource, ArrayList<String> ids) {
        super(context, resource, ids);
        this.mIds = ids;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view;
        ViewHolder viewHolder;
        // A row is inflated only when no recycled one is given; storing the holder as its tag lets
        // later calls skip the findViewById lookups.
        if(convertView==null){
            view = inflater.inflate(this.layout, parent, false);

            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }
        else{
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }

        String id_video = mIds.get(position);
        // Only ids ending in lowercase .mp4 get their ttr text cleared; the other text views keep
        // what the layout or the recycled row had.
        if(id_video.endsWith(".mp4")) {
            viewHolder.ttrView.setText("");
        }
        return view;
    }

    /**
     * Every one of the four ids must exist in the row layout, or findViewById leaves the field
     * null.
     */
    private class ViewHolder{
        final TextView zavNumView;
        final TextView startTimeView;
        final TextView endTimeView;
        final TextView ttrView;

        ViewHolder(View view){
            zavNumView = view.findViewById(R.id.zavNumView);
            startTimeView = view.findViewById(R.id.startTimeView);
            endTimeView = view.findViewById(R.id.endTimeView);
            ttrView = view.findViewById(R.id.ttrView);
        }
    }
}
