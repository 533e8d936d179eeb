/*
 * Shows recorded video files as rows with a play button, filling each row from the .ass file with
 * the same base name in the same directory. getView parses that file through VideoInfo and sets
 * the button to open the video in an external viewer. It uses a FileProvider content URI on
 * Android 7.0 and later, and a plain file URI before.
 */
package group.vympel.hygrovisionbl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class VideoBrowserAdapter extends ArrayAdapter<String> {

    private static final String TAG = "VideoBrowserAdapter";
    private ArrayList<String> videoList;
    private LayoutInflater inflater;
    private int layout;
    private final Context mActivity;
    private final String mExternalFilesDir;

    /**
     * appDir is joined to file names by plain concatenation, so it must end with a path separator.
     */
    VideoBrowserAdapter(Context context, int resource, ArrayList<String> videos, String appDir) {
        super(context, resource, videos);
        this.videoList = videos;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
        this.mActivity = context;
        this.mExternalFilesDir = appDir;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder viewHolder;
        // A row is inflated only when no recycled one is given; the holder in its tag saves
        // repeated lookups.
        if(convertView==null){
            view = inflater.inflate(this.layout, parent, false);

            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }
        else{
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }

        final String video = videoList.get(position);
        // The list's filter takes ".mp4" in any case, so every entry gets its row filled here.
        if(video.toLowerCase().endsWith(".mp4")) {
            // Swaps the four-character extension: "rec1.mp4" in directory "d/" gives "d/rec1.ass".
            String assFile = mExternalFilesDir + video.substring(0, video.length() - 4) + ".ass";
            VideoInfo videoInfo = new VideoInfo(assFile);
            // A field the .ass file lacks is shown empty, also in a recycled row.
            viewHolder.zavNumView.setText(videoInfo.mZavNum);
            viewHolder.startTimeView.setText(videoInfo.mStartTime);
            viewHolder.endTimeView.setText(videoInfo.mEndTime);
            // Shows mDpw and mDpch separated by a space, leaving out either one when null.
            String ttr = "";
            if (videoInfo.mDpw != null) ttr += videoInfo.mDpw + " ";
            if (videoInfo.mDpch != null) ttr += videoInfo.mDpch;
            viewHolder.ttrView.setText(ttr);
        }
        // Labels count from 1: position 0 shows Rec1; Locale.US keeps the digits ASCII.
        viewHolder.playButton.setText(String.format(Locale.US, "Rec%d", position + 1));
        // Set on every call, since a recycled row's button would otherwise open the video of its
        // earlier position.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent play = new Intent();
                // From Android 7.0 passing a file URI to another app throws
                // FileUriExposedException, so a FileProvider content URI is used; its authority
                // must match the provider declared as package name + ".provider".
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    String videoFile = mExternalFilesDir + video;
                    File desiredFile = new File(videoFile);
                    Uri videoURI = FileProvider.getUriForFile(mActivity,
                            mActivity.getApplicationContext().getPackageName() + ".provider", desiredFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndTypeAndNormalize(videoURI, "video/*");
                    // The grant flags let the receiving viewer open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.startActivity(intent);
                } else {
                    // Older versions accept the file URI directly.
                    Uri videoURI = Uri.fromFile(new File(mExternalFilesDir + video));
                    play.setAction(Intent.ACTION_VIEW);
                    play.setDataAndType(videoURI, "video/*");
                    play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.startActivity(play);
                }
            }
        });

        return view;
    }

    private class ViewHolder{
        final Button playButton;
        final TextView zavNumView;
        final TextView startTimeView;
        final TextView endTimeView;
        final TextView ttrView;

        ViewHolder(View view){
            playButton =  view.findViewById(R.id.playbutton);
            zavNumView = view.findViewById(R.id.zavNumView);
            startTimeView = view.findViewById(R.id.startTimeView);
            endTimeView = view.findViewById(R.id.endTimeView);
            ttrView = view.findViewById(R.id.ttrView);
        }
    }
}
