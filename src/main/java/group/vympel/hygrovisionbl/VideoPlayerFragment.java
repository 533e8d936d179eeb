/*
 * Shows the names of the .mp4 files in the app's external files directory in a ListView. onStart
 * looks up the list view and calls updateListView, which rebuilds the name list and a new
 * VideoBrowserAdapter on every call. updateListView is public and does nothing until onStart has
 * found the view. The other lifecycle overrides only log.
 */
package group.vympel.hygrovisionbl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class VideoPlayerFragment extends Fragment {
    private static final String TAG = "VideoPlayerLogs";

    /**
     * Reused across calls to updateListView and passed to each new adapter.
     */
    ArrayList<String> videoList;
    ListView videoListView;

    public VideoPlayerFragment() {
        videoList = new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view is looked up in the activity's layout rather than the fragment's own view. If
        // the activity has no R.id.videoList, this stays null and updateListView returns at once.
        videoListView = getActivity().findViewById(R.id.videoList);
        updateListView();
    }

    public void updateListView()
    {
        // Guards calls made before onStart has run.
        if (videoListView ==  null ) return;

        File dir = getActivity().getExternalFilesDir(null);
        // Cleared first so that names from an earlier call are not kept or duplicated.
        videoList.clear();
        // Without external storage dir is null, and a directory that cannot be listed gives null.
        File[] list = dir == null ? null : dir.listFiles(new MyFileNameFilter(".mp4"));
        // With no matches the list view is left empty and it returns.
        if (list == null || list.length == 0) {
            videoListView.setAdapter(null);
            return;
        }

        for (File f: list) {
            videoList.add(f.getName());
        }

        // The adapter gets the bare file names plus the directory path with a trailing '/'.
        VideoBrowserAdapter videoListAdapter = new VideoBrowserAdapter(getActivity(),R.layout.video_browser_row,videoList,dir.getAbsolutePath() + "/");
        videoListView.setAdapter(videoListAdapter);

    }



    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG,"onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG,"onPause");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG,"onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG,"onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG,"onDetach");
    }

    /**
     * Matches names by suffix, ignoring case: with ".mp4", both "clip.MP4" and "clip.mp4" pass.
     */
    public static class MyFileNameFilter implements FilenameFilter {
        private String ext = ".";

        public MyFileNameFilter(String ext) {
            // The extension is lowercased once, and each name is lowercased in accept, so the
            // comparison ignores case on both sides.
            this.ext = ext.toLowerCase();
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(ext);
        }
    }



}
