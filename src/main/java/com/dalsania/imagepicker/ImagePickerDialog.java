/*
 * Lets the user browse device images through the MediaStore and pick a folder, which is handed to
 * the hosting activity through OnDirectoryPickedListener. The adapter's loadImages fills parallel
 * lists of paths, bucket ids and captions that the grid's span lookup, the cell click handler and
 * binding all read by index. The gallery view shows one cell per album, and tapping one reloads
 * the grid with that album's images. In folder view Confirm returns shownDir, and back returns to
 * the gallery. onCreate reads the arguments set by newInstance, so they must exist before the
 * fragment is created.
 */
package com.dalsania.imagepicker;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class ImagePickerDialog extends DialogFragment {

    private int pickMode, requestCode;
    /**
     * Captured once in onCreate and used in onResume only for its density, to turn dp margins into
     * pixels.
     */
    DisplayMetrics displayMetrics;

    /**
     * Folder to open first. A null value means the dialog opens on the gallery; it is passed to
     * the adapter in setUpGrid.
     */
    private File startDir;
    /**
     * Folder currently displayed in folder view and passed to the listener on Confirm. Going back
     * to the gallery does not clear it.
     */
    private File shownDir;

    /**
     * Parallel to bucketIds: the same index describes the same grid cell. Each load replaces the
     * list object, so readers must go through the field.
     */
    private ArrayList<String> paths;
    /**
     * Holds an album's bucket id for each gallery cell, and -1 for each image cell in folder view.
     */
    ArrayList<Integer> bucketIds;
    private DirectoryAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * True while albums are shown. handleBack uses it to decide whether back closes the dialog.
     */
    private boolean galleryMode;
    /**
     * Positions that show a tick when an image cell is bound. Each load resets it to empty.
     */
    private ArrayList<Integer> selectedPositions;

//    UI Components
    private TextView titleText;
    private RecyclerView directoryList;
    private TextView currentDirText;
    private ImageButton galleryButton;
    private Button cancelButton, confirmButton;

//    Six-span grid: single images take two spans, albums take three
    private void setUpGrid(){
        // With six spans, images of span 2 fit three to a row and albums of span 3 fit two to a
        // row.
        layoutManager = new GridLayoutManager(getActivity(), 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the field at lookup time, so span sizes follow whichever list the latest
                // load put there.
                if (bucketIds.get(position) == -1){
                    return 2;
                } else {
                    return 3;
                }
            }
        });
        // The adapter constructor performs the first load, which calls layoutManager, so the
        // manager must be created first.
        adapter = new DirectoryAdapter(getActivity(), startDir);
        directoryList.setLayoutManager(layoutManager);
        directoryList.setAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dialog_imagedirectory, container);
        directoryList = (RecyclerView) v.findViewById(R.id.directory_listview);
        currentDirText = (TextView) v.findViewById(R.id.directory_current_dir);
        titleText = (TextView) v.findViewById(R.id.directorypickerdialog_title);
        selectedPositions = new ArrayList<>();
//        assign buttons
        galleryButton = (ImageButton) v.findViewById(R.id.gallery);
        cancelButton = (Button) v.findViewById(R.id.directory_picker_cancel_button);
        confirmButton = (Button) v.findViewById(R.id.directory_picker_confirm_button);
        // setUpGrid triggers the first load, which writes to currentDirText and confirmButton, so
        // those views must be found before this call.
        setUpGrid();

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the album list whichever view is currently shown.
                adapter.loadImages(null, -1);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The cast throws when the host activity does not implement the listener. The
                    // catch below then only logs it, and the dialog stays open.
                    OnDirectoryPickedListener activity = (OnDirectoryPickedListener) getActivity();
                    // The picked directory is the shown folder or album. Confirm is only enabled
                    // outside gallery mode.
                    activity.onDirectoryPicked(shownDir);
                    dismiss();
                }
                catch (Exception e) {
                    Log.d("ImagePickerDialog", "Problem finishing : " + e.getMessage());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        //get arguments set by the newInstance method
        requestCode = getArguments().getInt("Request_Code");
        pickMode = getArguments().getInt("PICK_MODE");
        // Returns null when newInstance was given a null folder, and that leads to the gallery
        // view.
        startDir = (File)getArguments().getSerializable("START_DIR");

//        Without a valid start dir the gallery is shown
        if (startDir != null){
            try {
                startDir = (File)getArguments().getSerializable("START_DIR");
            } catch (java.lang.ClassCastException e){
                Log.d("ImagePickerDialog", "Start dir is not a file");
                startDir = null;
            }
            // A path that is a plain file or does not exist also falls back to the gallery.
            if (!startDir.isDirectory()) {
                Log.d("ImagePickerDialog", "Start dir is not a valid directory");
                startDir = null;
            }
        }

        galleryMode = startDir == null;

    }

    /**
     * The framework recreates fragments through this constructor, so all state must come from the
     * arguments bundle.
     */
    public ImagePickerDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Values go into the arguments bundle rather than fields, so they survive the fragment being
     * recreated.
     */
    public static ImagePickerDialog newInstance(int requestCode, int pickmode, File startDir) {
        ImagePickerDialog frag = new ImagePickerDialog();
        Bundle args = new Bundle();
        args.putInt("Request_Code", requestCode);
        args.putInt("PICK_MODE", pickmode);
        args.putSerializable("START_DIR", startDir);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only Cancel, Confirm or back in the gallery can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before content is set, which happens after this method
        // returns the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Writes the outer fragment's paths, bucketIds and selectedPositions fields, not copies of its
     * own.
     */
    private class DirectoryAdapter extends RecyclerView.Adapter {
        ArrayList<String> captions;
        Context context;

        DirectoryAdapter(Context context, File startDir) {

            this.context = context;
            paths = new ArrayList<>();
            bucketIds = new ArrayList<>();
            captions = new ArrayList<>();

            loadImages(startDir, -1);
        }

        /**
         * Picks one of three queries. Null and -1 list albums; a bucket id other than -1 lists
         * that album; otherwise it lists images whose path contains the folder. For example,
         * (null, 42) shows album 42 and sets shownDir from its newest image.
         */
        private void loadImages(File folder, int bucketId){

            ContentResolver cr = getActivity().getContentResolver();
            paths = new ArrayList<>();
            bucketIds = new ArrayList<>();
            selectedPositions = new ArrayList<>();
            captions = new ArrayList<>();
            Cursor c;

            if (folder == null && bucketId == -1){
                String[] projection =
                        new String[] {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
                String selection = null;
                String[] selectionArgs = null; // there is no ? in selection so null here
                // Sorts by album name, then newest first inside each album. The first row seen for
                // a bucket is therefore its newest image, which becomes the album cover.
                String sortOrder =  MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "," +
                        MediaStore.Images.Media.DATE_TAKEN + " DESC";

                // With no selection, every image on external storage is returned.
                c = MediaStore.Images.Media.query(cr,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, sortOrder);

                // The album's display name is used as the caption.
                int captionColumnIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int bucketIdIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int pathColumnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);

                while(c.moveToNext()){
                    // Keeps only the first row per bucket. For example, rows A1 (bucket 7), A2
                    // (bucket 7) and B1 (bucket 9) give two cells, 7 with A1 and 9 with B1. The
                    // list lookup is linear, so cost grows with albums times images.
                    if (!bucketIds.contains(c.getInt(bucketIdIndex))){
                        captions.add(c.getString(captionColumnIndex));
                        bucketIds.add(c.getInt(bucketIdIndex));
                        paths.add(c.getString(pathColumnIndex));
                    }
                }

                c.close();
                currentDirText.setText("Gallery");
                galleryMode = true;
                confirmButton.setEnabled(false);
            } else {
                String[] projection = new String[] {MediaStore.Images.Media.DATA};
                String selection;
//                An album was picked: select by bucket id, otherwise by folder path
                if (bucketId != -1){
                    selection = MediaStore.Images.Media.BUCKET_ID + "= ?";
                    String[] selectionArgs = {String.valueOf(bucketId)};
                    String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

                    c = MediaStore.Images.Media.query(cr,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);

                } else {
                    selection = MediaStore.Images.Media.DATA + " like ?";
                    // Wrapping the path in % on both sides matches it anywhere in DATA. So
                    // /sdcard/Pictures also brings in /sdcard/Pictures/Trips/x.jpg.
                    String[] selectionArgs = {"%" + folder.getPath() + "%"};
                    String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

                    c = MediaStore.Images.Media.query(cr,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                }

                int pathColumnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                // An empty result leaves all lists empty, and the grid shows no cells.
                if ( c.moveToFirst() ) {

                    do {
                        paths.add(c.getString(pathColumnIndex));
                        // A -1 marks an image cell: span 2, no caption, and clicks are ignored.
                        // captions stays empty in this view because binding reads it only for
                        // album cells.
                        bucketIds.add(-1);
                    } while(c.moveToNext());
                }
                c.close();

                galleryMode = false;
                // The shown folder is the one asked for, or the album's, which all its images
                // share. When an album has no image left, the previous caption stays on screen.
                if (folder != null){
                    shownDir = folder;
                } else if (paths.size() != 0){
                    // Every image of an album shares one folder, so the parent of the first,
                    // newest path names it.
                    shownDir = new File(paths.get(0)).getParentFile();
                }
                if (shownDir != null){
                    currentDirText.setText(shownDir.getName());
                }

                confirmButton.setEnabled(true);
            }
            // Every list was replaced, so the whole data set is reported as changed.
            notifyDataSetChanged();
            // Returns to the top, so a new album or folder does not open at the old scroll offset.
            layoutManager.scrollToPosition(0);
        }

        /**
         * i is the view type. getItemViewType is not overridden, so it is always RecyclerView's
         * default of 0, and every cell uses this one layout.
         */
        public ImageViewHolder createImageViewHolder(ViewGroup parent, int i ){
            // inflates the card_view_image_picker_image layout from xml
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_view_image_picker_image, parent, false);

            ImageViewHolder ivh = new ImageViewHolder(v);

            return ivh;
        }


        protected class ImageViewHolder extends RecyclerView.ViewHolder {

            private final ImageView imageView;
            private ImageView tickView;
            private TextView captionView;

            private ImageViewHolder(View itemView) {
                super(itemView);

                imageView = (ImageView)itemView.findViewById(R.id.image_card_image);
                tickView = (ImageView) itemView.findViewById(R.id.image_card_tick);
                captionView = (TextView) itemView.findViewById(R.id.image_card_caption);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the position at click time, so a recycled holder reads the cell
                        // it currently shows. Only album cells, whose id is not -1, reload.
                        if (bucketIds.get(getLayoutPosition()) != -1) {
                            loadImages(null, bucketIds.get(getLayoutPosition()));
                        }

                    }
                });
            }


        }

        public void bindImageViewHolder(ImageViewHolder ivh, int i ){

            File f = new File(paths.get(i));

            // Image cells hide the caption and show a tick or a blank. Album cells show their
            // album name.
            if (bucketIds.get(i) == -1) {
                ivh.captionView.setVisibility(View.GONE);
                if (selectedPositions.contains(i)){
                    ivh.tickView.setImageResource(R.drawable.ic_check_circle_black_24px);
                } else {
                    ivh.tickView.setImageResource(R.drawable.blank_image);
                }
                Log.d("ImagePickerDialog", "onBindViewHolder: " + f.getPath());
            } else {
                ivh.captionView.setVisibility(View.VISIBLE);
                ivh.captionView.setText(captions.get(i));
            }
            // Glide ties the load to this fragment's lifecycle and crops each path's image with
            // TopCentreCropTransformation.
            Glide.with(ImagePickerDialog.this).load( f.getPath())
                    .transform(new TopCentreCropTransformation(context))
                    .into(ivh.imageView);
        }



        @Override
        public int getItemCount() {
            return paths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from createImageViewHolder, so the cast matches.
            bindImageViewHolder((ImageViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageViewHolder(parent, viewType);
        }
    }

    /**
     * Returns true when it handled back. In folder view back reloads the gallery and returns true.
     * In the gallery a real back press returns false, so the dialog's default cancel runs. Passing
     * false always reloads the gallery.
     */
    public boolean handleBack(boolean backbtn){
        if (backbtn && galleryMode){
            return false;
        } else {
            adapter.loadImages(null, -1);
            return true;
        }
    }

    /**
     * Must be implemented by the activity that shows the dialog; the Confirm handler casts the
     * activity to it.
     */
    public interface OnDirectoryPickedListener {
        public void onDirectoryPicked(File dir);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Screen size is re-read on each resume, so the window follows rotation. displayMetrics
        // only supplies the dp conversion.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int windowWidth = metrics.widthPixels;
        int windowHeight = metrics.heightPixels;

        Window window = getDialog().getWindow();
        int marginwidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                displayMetrics);
        int marginheight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                displayMetrics);
        int windowWidthMargined = windowWidth - marginwidth;
        int windowHeightMargined = windowHeight - marginheight;
        // At density 2.0 on a 1080x1920 screen, the margins are 60 and 160 px, giving a 1020x1760
        // window.
        window.setLayout(windowWidthMargined, windowHeightMargined);

        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up event is handled, so one press reloads once. The down event
                // returns false so the dialog still tracks the press and can cancel on key-up.
                if (event.getKeyCode()==KeyEvent.KEYCODE_BACK &&
                        event.getAction()==KeyEvent.ACTION_UP) {
                    return handleBack(true);
                } else {
                    return false;
                }
            }
        });
    }

}
