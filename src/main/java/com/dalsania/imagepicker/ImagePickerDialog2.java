/*
 * Shows the device's MediaStore images in a dialog and lets the user pick one or several,
 * reporting the chosen files to the host activity through Callback. onCreate reads the request
 * code, pick mode and start folder that newInstance stored in the arguments. onCreateView wires
 * the buttons and builds a six-column grid whose adapter shows either the bucket list, one tile
 * per bucket, or the images of one bucket or folder. loadImages rebuilds the three parallel lists
 * that the fragment and adapter share (imagePaths, bucketIds, selectedPositions) on every change
 * of view. The back key and the gallery button return to the bucket list, and confirm hands the
 * selected files over in grid order.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImagePickerDialog2 extends DialogFragment {

    /**
     * Captured once in onCreate and used in onResume to turn the dp margins into pixels.
     */
    DisplayMetrics displayMetrics;

    /**
     * Folder to open first, or null to open on the bucket list.
     */
    private File startDir;
    /**
     * Folder shown by the last image load; returning to the bucket list does not clear it, so it
     * can still hold a folder there.
     */
    private File shownDir;
    private ArrayList<String> imagePaths; //always add
    /**
     * Indexes into imagePaths of the ticked images; loadImages replaces it on every load so old
     * positions never point into a new list.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Always the same length as imagePaths, since both lists get one entry per grid cell.
     */
    ArrayList<Integer> bucketIds; //-1 marks an image, otherwise the entry is a bucket with this id

    /**
     * Only 4302804 and 5980181 change behaviour; with any other value image taps do nothing and
     * confirm sends an empty list.
     */
    private int pickMode;
    private int requestCode;

    /**
     * True while the bucket list is shown; handleBack and the default-folder button read it.
     */
    private boolean atRoot;

    private TextView currentDirView;
    private TextView titleView;

    private Button cancelButton;
    private Button confirmButton;
    private ImageButton galleryButton;
    private TextView defaultFolderView;

    private RecyclerView recyclerView;
    private ImageAdapter adapter;
    private GridLayoutManager layoutManager;
    private Toast toast;

    /**
     * Needs recyclerView and currentDirView already found, because creating the adapter loads data
     * at once and writes to currentDirView.
     */
    private void initRecyclerView(){

        // Six columns divide evenly into three image tiles of span 2 or two bucket tiles of span 3
        // per row.
        layoutManager = new GridLayoutManager(getActivity(), 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) { //if -1, image: spans 2 of 6 columns, buckets span 3
                // Reads bucketIds live, so spans follow whatever list loadImages last built.
                return bucketIds.get(position) == -1? 2 : 3;
            }
        });

        // Created after layoutManager is assigned, since the constructor's loadImages calls
        // layoutManager.scrollToPosition.
        adapter = new ImageAdapter(getActivity(), startDir);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }



    /**
     * Implemented by the hosting activity
     */
    public interface Callback {
        public void onFolderChanged(File file);
        public void onImagesPicked(int requestCode, ArrayList<File> files);
    }


    /**
     * Stores the values in the arguments bundle so they survive the fragment being recreated; the
     * keys must match those read in onCreate.
     */
    public static ImagePickerDialog2 newInstance(int requestCode, int pickMode, File startDir){


        ImagePickerDialog2 fragment = new ImagePickerDialog2();
        Bundle args = new Bundle();
        args.putInt("Request_Code", requestCode);
        args.putInt("PICK_MODE", pickMode);
        args.putSerializable("START_DIR", startDir);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_image, container);
        titleView = (TextView) view.findViewById(R.id.directorypickerdialog_title);
        recyclerView = (RecyclerView) view.findViewById(R.id.directory_listview);
        currentDirView = (TextView) view.findViewById(R.id.directory_current_dir);
        selectedPositions = new ArrayList<Integer>();

        galleryButton = (ImageButton) view.findViewById(R.id.gallery);
        cancelButton = (Button) view.findViewById(R.id.directory_picker_cancel_button);
        confirmButton = (Button) view.findViewById(R.id.directory_picker_confirm_button);
        defaultFolderView = (TextView) view.findViewById(R.id.image_set_default_folder);

        // Any other pick mode keeps the layout's own title and button text.
        switch (pickMode){
            case 4302804: {
                titleView.setText("Choose Image");
                confirmButton.setText("SELECT IMAGE");
                break;
            }
            case 5980181: {
                titleView.setText("Choose Images");
                confirmButton.setText("SELECT IMAGE(S)");
                break;
            }

        }

        // Runs after all findViewById calls, since the first load sets currentDirView's text.
        initRecyclerView();


        defaultFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At the bucket list there is no single folder, so null is passed. Otherwise the
                // shown folder or bucket is passed, even when it holds no image.
                if (atRoot){
                    ((Callback)getActivity()).onFolderChanged(null);
                } else {
                    ((Callback)getActivity()).onFolderChanged(shownDir) ;
                }

            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null folder with bucket id -1 makes loadImages build the bucket list.
                adapter.loadImages(null, -1);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<File> files = new ArrayList<File>();

                // Takes the first selected position; the isFile check also rejects a path that no
                // longer exists on disk.
                if (pickMode == 4302804) {
                    File file = selectedPositions.size() > 0 ? new File(imagePaths.get(selectedPositions.get(0))) : null;
                    if (file == null || !file.isFile()) {
                        toast = Toast.makeText(getActivity(), "No file selected!", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    } else {
                        files.add(file);
                    }
                }

                if (pickMode == 5980181){
                    // Sorting ascending puts files in grid order; taps on positions 5, 1 and 3
                    // give files for 1, 3 and 5.
                    Collections.sort(selectedPositions); //Top to bottom, left to right
                    if (selectedPositions.size() > 0){
                        for (int i : selectedPositions){
                            files.add(new File(imagePaths.get(i)));
                        }
                    }

                    if (files.size() == 0) {
                        toast = Toast.makeText(getActivity(), "No files selected!", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                }

                // A host that does not implement Callback throws ClassCastException here, which is
                // caught and logged, and the dialog still dismisses.
                try {
                    ((Callback)getActivity()).onImagesPicked(requestCode, files);
                } catch (Exception e){
                    Log.d("ImagePickerDialog", "Problem finishing : " + e.getMessage());
                }

                dismiss();

            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Keys match those written in newInstance.
        requestCode = getArguments().getInt("Request_Code");
        pickMode = getArguments().getInt("PICK_MODE");
        startDir = (File) getArguments().getSerializable("START_DIR");

        if (startDir != null) {
            try {
                startDir = (File) getArguments().getSerializable("START_DIR");
            } catch (ClassCastException e) {
                Log.d("ImagePickerDialog","Start dir is not a file");
                startDir = null;
            }

            // A path that is not an existing directory is dropped, so the dialog opens on the
            // bucket list.
            if (!startDir.isDirectory()) {
                Log.d("ImagePickerDialog","Start dir is not a valid directory");
                startDir = null;
            }
        }

        // Initial value only; the adapter's first loadImages sets atRoot again.
        atRoot = (startDir == null);

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Stops outside taps from closing the dialog, leaving the cancel button and back at the
        // bucket list as the ways to close it.
        dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before content is set, which onCreateDialog does
        // before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Returns false only when the caller passes true and the bucket list is shown; otherwise it
     * loads the bucket list and returns true, so back from any image view goes straight to the
     * buckets, not to a parent folder.
     */
    public boolean handleBack(boolean atRoot){
        // Returns true if it can go back
        if (atRoot && this.atRoot){
            return false;
        } else {
            adapter.loadImages(null, -1);
            return true;
        }
    }

    @Override
    public void onResume() {
        //Shrinking Window and adding key listener
        super.onResume();
        // Screen size is read fresh here while the margins use the metrics from onCreate; at
        // density 2.0 the dialog is 60 px narrower and 160 px shorter than the screen.
        DisplayMetrics mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        int horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int vertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, displayMetrics);

        getDialog().getWindow().setLayout(mMetrics.widthPixels - horizontal, mMetrics.heightPixels - vertical);


        // Acting only on ACTION_UP handles each press once; returning false at the bucket list
        // lets the dialog's normal back handling cancel it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    return handleBack(true);
                }
                return false; // pass on to be processed as normal
            }
        });

    }





    /**
     * Reads and replaces the fragment's lists directly rather than keeping its own copies, apart
     * from bucketNames.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        Context context;
        /**
         * Filled only when loading buckets, with the same index as imagePaths and bucketIds.
         */
        ArrayList<String> bucketNames;

        /**
         * Assigns the fragment's lists before loading so getItemCount never sees null.
         */
        ImageAdapter(Context context, File file) {

            this.context = context;

            imagePaths = new ArrayList<String>();
            bucketIds = new ArrayList<Integer>();
            bucketNames = new ArrayList<String>();

            loadImages(file, -1);

        }


        /**
         * A bucket id other than -1 wins over file; with neither, it builds the bucket list. Every
         * call replaces the lists, clears the selection, refreshes the grid and scrolls to the
         * top.
         */
        private void loadImages(File file, int bucketId){

            final String orderBy = MediaStore.Images.Media.DATE_TAKEN;

            ContentResolver contentResolver = getActivity().getContentResolver();
            imagePaths = new ArrayList<String>();
            bucketIds = new ArrayList<Integer>();
            selectedPositions = new ArrayList<Integer>();
            bucketNames = new ArrayList<String>();

            if (file != null || bucketId != -1) { // Load IMages

                Cursor imagecursor;
                String file_column_id = MediaStore.Images.Media.DATA;
                String[] projection = {file_column_id};

                // The bucket query matches BUCKET_ID exactly; the folder query matches any path
                // containing the folder path, so "/sdcard/Pictures" also brings in
                // "/sdcard/Pictures/Trips/a.jpg". Both return newest first.
                if (bucketId != -1){
                    imagecursor = MediaStore.Images.Media.query(
                            contentResolver,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.Media.BUCKET_ID + "= ?",
                            new String[] {String.valueOf(bucketId)},
                            orderBy + " DESC");
                } else {
                    imagecursor = MediaStore.Images.Media.query(
                            contentResolver,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.Media.DATA + " like ?",
                            new String[]{"%" + file.getPath() + "%"},
                            orderBy + " DESC");
                }

                int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

                // An empty cursor leaves the lists empty, giving an empty grid.
                if (imagecursor.moveToFirst()) {
                    do {
                        imagePaths.add(imagecursor.getString(image_column_index));
                        bucketIds.add(-1);
                    } while (imagecursor.moveToNext());
                }

                imagecursor.close();

                // Set here so that back or the gallery button from an image view leads to the
                // bucket list.
                atRoot = false;

                // The shown folder is the one asked for, or the bucket's, which all its images
                // share.
                if (file != null){
                    shownDir = file;
                } else if (imagePaths.size() != 0){
                    // For an empty bucket shownDir keeps its previous value.
                    shownDir = new File(imagePaths.get(0)).getParentFile();
                }
                if (shownDir != null){
                    currentDirView.setText(shownDir.getName());
                }

            } else { // Load Buckets

                String[] projection = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};

                // Sorts by bucket name, then newest first, so the first row met for a bucket is
                // its most recent image.
                String orderby = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "," + orderBy + " DESC";

                Cursor imagecursor = MediaStore.Images.Media.query(
                        contentResolver,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        orderby);

                int bucket_name_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int bucket_id_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

                // Keeps only the first row per bucket id; rows (7, a.jpg), (7, b.jpg), (9, c.png)
                // give two tiles, bucket 7 showing a.jpg and bucket 9 showing c.png.
                while (imagecursor.moveToNext()) {
                    if (!bucketIds.contains(imagecursor.getInt(bucket_id_column_index))) {
                        bucketNames.add(imagecursor.getString(bucket_name_column_index));
                        bucketIds.add(imagecursor.getInt(bucket_id_column_index));
                        imagePaths.add(imagecursor.getString(image_column_index)); //Add "thumbnail of each folder"
                    }

                }

                imagecursor.close();
                currentDirView.setText("Gallery");
                atRoot = true;

            }

            // A full refresh is needed because every list was replaced, not edited in place.
            notifyDataSetChanged();
            layoutManager.scrollToPosition(0);

        }



        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_image_picker_image, parent, false);

            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {

            // Position indexes imagePaths, bucketIds and bucketNames alike.
            final File imgFile = new File(imagePaths.get(position));

            // Only image tiles get a tick state and a hidden caption; bucket tiles show their name
            // instead.
            if (bucketIds.get(position) == -1){
                holder.captionView.setVisibility(View.GONE);
                if (selectedPositions.contains(position)) {
                    holder.tickView.setImageResource(R.drawable.ic_check_circle_black_24px);
                } else {
                    holder.tickView.setImageResource(R.drawable.blank_image);
                }
                Log.d("ImagePickerDialog", "onBindViewHolder: " + imgFile.getPath());
            } else {
                holder.captionView.setVisibility(View.VISIBLE);
                holder.captionView.setText(bucketNames.get(position));
            }

            // For a bucket tile the path is its sample image, so both tile kinds load a picture.
            Glide.with(ImagePickerDialog2.this)
                    .load(imgFile.getPath())
                    .transform(new TopCentreCropTransformation(context))
                    .into(holder.imageView);

        }

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        protected class ImageViewHolder extends RecyclerView.ViewHolder {

            private final ImageView imageView;
            private ImageView tickView;
            private TextView captionView;

            private ImageViewHolder(View v) {
                super(v);

                imageView = (ImageView) v.findViewById(R.id.image_card_image);
                tickView = (ImageView) v.findViewById(R.id.image_card_tick);
                captionView = (TextView) v.findViewById(R.id.image_card_caption);

                // The listener is attached once per holder and reads getLayoutPosition at click
                // time, since a recycled holder shows other positions.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (bucketIds.get(getLayoutPosition()) != -1) {

                            loadImages(null, bucketIds.get(getLayoutPosition()));

                        } else if (pickMode == 4302804) {

                            // A new one-item list drops the old choice, and the full refresh
                            // clears the old tile's tick.
                            selectedPositions = new ArrayList<Integer>();
                            selectedPositions.add(getLayoutPosition());
                            notifyDataSetChanged();

                        } else if (pickMode == 5980181){
                            // Toggles the tick on this tile directly without a rebind; new Integer
                            // forces remove(Object), because remove(int) would remove by index
                            // instead of by value.
                            if (selectedPositions.contains(getLayoutPosition())){
                                selectedPositions.remove(new Integer(getLayoutPosition()));
                                tickView.setImageResource(R.drawable.blank_image);
                            } else {
                                selectedPositions.add(getLayoutPosition());
                                tickView.setImageResource(R.drawable.ic_check_circle_black_24px);
                            }
                        }

                    }
                });
            }


        }

    }

}
