/*
 * Shows the shared ResultList of screenshot scan results as a RecyclerView list, picking one of
 * four row layouts from each entry's state and supporting batch selection through a contextual
 * action mode. A checkbox click starts the action mode and fills selectedPositions. The
 * select-all, add and delete menu actions then act on those positions. Add hands the chosen
 * Pokemon and indices to the hosting activity through BatchActionListener. Delete removes entries
 * from ResultList at once and from PokemonDatabase on a background task. Ending the mode by any
 * route clears selectedPositions and nulls actionMode, so the next checkbox click starts a fresh
 * mode.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalsania.imagepicker.TopCentreCropTransformation;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.ResultList;
import com.dalsania.ivcalcgo.utilities.dialog.ScreenshotPreviewDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Depends on the context being an AppCompatActivity that implements BatchActionListener, since
 * both casts below fail otherwise.
 */
public class ScreenshotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ScreenshotAdapter(Context context, Toolbar toolbar) {

        this.context = context;

        database = new PokemonDatabase(this.context);

        selectedPositions = new ArrayList<>();

        // The callback is built once and reused by every startSupportActionMode call, and it reads
        // and replaces the adapter's selectedPositions field.
        actionModeCallback = new ActionMode.Callback() {

            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the batch action menu
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_screenshot_batch, menu);
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed, because the menu
                // needs no per-show updates.
                return false; // Return false if nothing is done
            }

            // Called when the user selects an action menu item
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {


                    case R.id.batch_select_all_screenshots:
                        // Works as a toggle. With 5 entries and 3 selected, all 5 indices 0–4 are
                        // selected; with all 5 already selected, the list is emptied but the mode
                        // stays open with title "0 selected".
                        if (selectedPositions.size() != ResultList.getInstance().size()) {
                            selectedPositions = new ArrayList<>();
                            for (int i = 0; i < ResultList.getInstance().size(); i++) {
                                selectedPositions.add(i);
                            }
                        } else {
                            selectedPositions = new ArrayList<>();
                        }

                        mode.setTitle(selectedPositions.size() + " selected");
                        notifyDataSetChanged();
                        break;


                    case R.id.batch_add_screenshots:
                        if (selectedPositions.size() > 0) {
                            ArrayList<Pokemon> pokemons = new ArrayList<>();
                            // Sorting makes the Pokemon list and the index list follow list order.
                            // Entries in state 4 are skipped, so the Pokemon list can be shorter:
                            // selecting [3,1,4] with entry 4 in state 4 gives Pokemon from entries
                            // 1 and 3 but indices [1,3,4].
                            Collections.sort(selectedPositions);
                            for (int select : selectedPositions) {
                                CalcEntry entry = ResultList.getInstance().get(select);
                                if (entry.getState() != 4) {
                                    // Copies the entry's timestamp onto its Pokemon object so the
                                    // listener gets it with the Pokemon.
                                    entry.pokemon.timestamp = entry.timestamp;
                                    pokemons.add(entry.pokemon);
                                }
                            }

                            // Replacing the field with a new list, rather than clearing it, keeps
                            // this object whole for the listener even after onDestroyActionMode
                            // resets the field again.
                            final ArrayList<Integer> addedPositions = selectedPositions;  //retrieve before you reset selectedpositions
                            selectedPositions = new ArrayList<>();
                            notifyDataSetChanged();
                            // Finishing triggers onDestroyActionMode before the listener call
                            // below runs.
                            mode.finish();


                            ((ScreenshotAdapter.BatchActionListener) context).onAddScreenshots(pokemons, addedPositions);

                        } else {
                            Toast.makeText(context, "No pokemon selected!", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.batch_delete_screenshots:

                        // Delete waits for confirmation; on Cancel the mode and the selection stay
                        // as they were.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle("Delete screenshots")
                                .setMessage("Do you want to delete these scans?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // deleteSelected sorts this list in place and removes from
                                        // ResultList, so the adapter must be notified right after.
                                        deleteSelected(selectedPositions);
                                        selectedPositions = new ArrayList<>();
                                        notifyDataSetChanged();
                                        mode.finish();                                  //closes the contextual action bar
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        break;

                }

                // Any menu item other than the three handled ends the mode and drops the
                // selection.
                if (item.getItemId() != R.id.batch_select_all_screenshots && item.getItemId() != R.id.batch_add_screenshots && item.getItemId() != R.id.batch_delete_screenshots) {
                    selectedPositions = new ArrayList<>();
                    notifyDataSetChanged();
                    mode.finish();                                    //closes the contextual action bar
                }

                return true;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Nulling actionMode is what lets the checkbox handlers tell that no mode is
                // active and start a new one.
                selectedPositions = new ArrayList<>();
                notifyDataSetChanged();
                actionMode = null;
            }
        };
    }


    Context context;

    /**
     * One decimal place, e.g. 86.666 formats as "86.7"; shared by the level, IV percent and range
     * texts.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Holds adapter positions as boxed Integers, so remove(new Integer(p)) removes by value rather
     * than by index.
     */
    private ArrayList<Integer> selectedPositions;

    private ActionMode.Callback actionModeCallback;

    private ActionMode actionMode;

    private PokemonDatabase database;

    /**
     * Implemented by the hosting context, which receives the Pokemon to add and the sorted
     * positions they came from.
     */
    public interface BatchActionListener {
        void onAddScreenshots(ArrayList<Pokemon> pokemons, ArrayList<Integer> indices);
    }

    /**
     * Sizes a ListView to show all its rows at once, so a list nested in a RecyclerView row does
     * not scroll on its own. Each row is measured, then dividers are added: 3 rows of 40px with a
     * 2px divider give 120 + 2×2 = 124px. getAdapter returns the header-wrapping adapter when a
     * header was added, so the header row is counted too. A null adapter leaves the height
     * unchanged.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Measured with UNSPECIFIED width and height, each item reports its natural size.
                item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Runs the database delete on an AsyncTask thread; ResultList has already been changed on the
     * UI thread, so the list updates without waiting for it.
     */
    private void deleteFromDatabase(final ArrayList<CalcEntry> entries) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                database.deleteScreenshotCombos(entries);
                return null;
            }
        }.execute();
    }

    /**
     * Sorts the caller's list in place, descending: [1,4,2] becomes [4,2,1], so removing 4 first
     * leaves 2 and 1 pointing at the same entries. Each entry is read before it is removed so the
     * database delete gets the objects. No adapter notification happens here; the caller does it.
     */
    public void deleteSelected(ArrayList<Integer> positions) {
        Collections.sort(positions, Collections.reverseOrder());       //delete highest index first so deleting doesnt affect validity of subsequent indexes

        ArrayList<CalcEntry> entries = new ArrayList<>();
        for (int select : positions) {
            entries.add(ResultList.getInstance().get(select));
            ResultList.getInstance().remove(select);                     // remove ones to be deleted
        }

        deleteFromDatabase(entries);
    }

    @Override
    public int getItemCount() {
        return ResultList.getInstance().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the entry's state itself, so onCreateViewHolder's cases 1–4 map states
        // straight to layouts.
        return ResultList.getInstance().get(position).getState();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // position is captured by the click listeners below, and the entry by the image listener.
        final CalcEntry entry = ResultList.getInstance().get(position);

        if (holder instanceof ScreenshotRowViewHolder) {
            final ScreenshotRowViewHolder row = (ScreenshotRowViewHolder) holder;

            // Loads the saved screenshot copy into the thumbnail, cropped from the top centre.
            Glide.with(context)
                    .load(entry.screenshotCopyPath)
                    .transform(new TopCentreCropTransformation(context))
                    .crossFade()
                    .into(row.image);


            row.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the dialog window's current attributes, widens them to MATCH_PARENT,
                    // and applies them after show() once the window is showing.
                    ScreenshotPreviewDialog previewDialog = new ScreenshotPreviewDialog(context, entry.screenshotCopyPath);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(previewDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    previewDialog.show();
                    previewDialog.getWindow().setAttributes(lp);

                }
            });


            row.pokeName.setText(entry.pokemon.getName());

            // Trainer level text depends on the state: 1 shows the level, 2 shows "??", 3 prefixes
            // "IF".
            if (entry.getState() == 1) {
                row.trainerLevel.setText("Trainer Level " + entry.trainerLevel);
            } else if (entry.getState() == 2) {
                row.trainerLevel.setText("Trainer Level ??");
            } else if (entry.getState() == 3) {
                row.trainerLevel.setText("IF Trainer Level " + entry.trainerLevel);
            }

            row.pokeLevel.setText("Poke Level " + entry.pokemon.getLevel() + "\n");


            // State 2 replaces the single level with the range of possible levels, e.g. [20.0,
            // 20.5, 21.0] shows "Poke Level 20.0-21.0". Collections.min and max throw on an empty
            // list, so the list must hold at least one level.
            if (entry.getState() == 2) {
                ArrayList<Double> pokeLevels = entry.pokemon.getPossibleLevels();
                double max = Collections.max(pokeLevels);
                double min = Collections.min(pokeLevels);
                row.pokeLevel.setText("Poke Level " + decimalFormat.format(min) + "-" + decimalFormat.format(max) + "\n");
            }

            row.cpHpDust.setText("CP : " + entry.pokemon.getCp() + "    HP : " + entry.pokemon.getHp() + "\nDust : " + entry.pokemon.getStardust());

            row.ivPercent.setText(decimalFormat.format(entry.pokemon.getIvPercent()) + "%");

            ArrayList<Double> ivs = entry.pokemon.getIvPercentList();

            // Shows the lowest and highest IV percent with the match count, e.g. [82.2, 91.1] with
            // 4 matches gives "82.2-91.1%" then "4 combos".
            row.ivPercentRange.setText(decimalFormat.format(Collections.min(ivs)) + "-" + decimalFormat.format(Collections.max(ivs)) + "%" + "\n" + entry.pokemon.getMatchCount() + " combos");

            // The checkbox is set on every bind because holders are recycled; otherwise a row
            // could show another position's check. With no active mode, every box is unchecked.
            if (actionMode != null) {
                if (selectedPositions.contains(position)) {
                    row.checkBox.setChecked(true);
                } else {
                    row.checkBox.setChecked(false);
                }
            } else {
                row.checkBox.setChecked(false);
            }

            // A checkbox click outside a mode starts one and selects this row. Inside a mode it
            // toggles the row, and deselecting the last row ends the mode and returns before the
            // title update.
            row.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionMode != null) {
                        if (selectedPositions.contains(position)) {

                            selectedPositions.remove(new Integer(position));

                            if (selectedPositions.size() == 0) {
                                actionMode.finish();
                                return;
                            }

                        } else {

                            selectedPositions.add(position);
                        }
                    } else {
                        // startSupportActionMode calls onCreateActionMode, which inflates the
                        // batch menu.
                        actionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                        selectedPositions.add(position);
                    }
                    actionMode.setTitle(String.valueOf(selectedPositions.size()) + " selected");
                }
            });

            // Tapping the text area only toggles selection while a mode is active; it never starts
            // one. The checkbox is set by hand because this click does not reach it.
            row.textStuff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (actionMode != null) {
                        if (selectedPositions.contains(position)) {
                            row.checkBox.setChecked(false);
                            selectedPositions.remove(new Integer(position));

                            if (selectedPositions.size() == 0) {
                                actionMode.finish();
                                return;
                            }

                        } else {
                            row.checkBox.setChecked(true);
                            selectedPositions.add(position);
                        }
                        actionMode.setTitle(String.valueOf(selectedPositions.size()) + " selected");
                    }
                }
            });


            // Collapsed on every bind so a recycled holder does not show another row's expanded
            // list.
            row.listView.setVisibility(View.GONE);

            row.ivPercent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap builds a fresh detail adapter and resizes the list before toggling,
                    // so the height matches the current entry's IV list.
                    ScreenshotDetailAdapter screenshotDetailAdapter = new ScreenshotDetailAdapter(context, entry.pokemon.getIvList());
                    row.listView.setAdapter(screenshotDetailAdapter);
                    setListViewHeight(row.listView);
                    if (row.listView.getVisibility() == View.GONE) {
                        row.listView.setVisibility(View.VISIBLE);
                    } else {
                        row.listView.setVisibility(View.GONE);
                    }
                }
            });


        } else if (holder instanceof ScreenshotRow4ViewHolder) {
            // State 4 rows show only the image, a name and the checkbox, with the same selection
            // behaviour as the other rows.
            final ScreenshotRow4ViewHolder row4 = (ScreenshotRow4ViewHolder) holder;

            Glide.with(context)
                    .load(entry.screenshotCopyPath)
                    .transform(new TopCentreCropTransformation(context))
                    .crossFade()
                    .into(row4.image);

            // Same full-width preview dialog as the other row type.
            row4.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScreenshotPreviewDialog previewDialog = new ScreenshotPreviewDialog(context, entry.screenshotCopyPath);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(previewDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    previewDialog.show();
                    previewDialog.getWindow().setAttributes(lp);

                }
            });


            if (actionMode != null) {
                if (selectedPositions.contains(position)) {
                    row4.checkBox.setChecked(true);
                } else {
                    row4.checkBox.setChecked(false);
                }
            } else {
                row4.checkBox.setChecked(false);
            }

            // Same selection toggle as the other row's checkbox, including starting the mode when
            // none is active.
            row4.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (actionMode != null) {
                        if (selectedPositions.contains(position)) {

                            selectedPositions.remove(new Integer(position));

                            if (selectedPositions.size() == 0) {
                                actionMode.finish();
                                return;
                            }

                        } else {

                            selectedPositions.add(position);
                        }
                    } else {
                        actionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                        selectedPositions.add(position);
                    }
                    actionMode.setTitle(String.valueOf(selectedPositions.size()) + " selected");
                }
            });

            // State 4 rows may have no usable pokemon, so any failure shows the inflated name
            // again rather than a recycled row's.
            try {
                row4.name.setText(entry.pokemon.getName());
            } catch (Exception ignored) {
                row4.name.setText(R.string.not_recognised);
            }


            // Like the other row's text area, this only toggles while a mode is active.
            row4.textStuff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (actionMode != null) {
                        if (selectedPositions.contains(position)) {
                            row4.checkBox.setChecked(false);
                            selectedPositions.remove(new Integer(position));

                            if (selectedPositions.size() == 0) {
                                actionMode.finish();
                                return;
                            }

                        } else {
                            row4.checkBox.setChecked(true);
                            selectedPositions.add(position);
                        }
                        actionMode.setTitle(String.valueOf(selectedPositions.size()) + " selected");
                    }
                }
            });

        }
    }

    /**
     * States 1–3 use separate layouts but share ScreenshotRowViewHolder, since those layouts use
     * the same view ids. State 4 gets its own holder. Any other view type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {

            case 1:
                View view1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adhoc_row_screenshot_result1, parent, false);

                viewHolder = new ScreenshotRowViewHolder(view1);
                break;


            case 2:

                View view2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adhoc_row_screenshot_result2, parent, false);

                viewHolder = new ScreenshotRowViewHolder(view2);
                break;


            case 3:

                View view3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adhoc_row_screenshot_result3, parent, false);

                viewHolder = new ScreenshotRowViewHolder(view3);
                break;


            case 4:
                View view4 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adhoc_row_screenshot_result4, parent, false);

                viewHolder = new ScreenshotRow4ViewHolder(view4);
                break;

            default:
                viewHolder = null;
                break;
        }


        return viewHolder;

    }


    /**
     * Declared as an inner class so the constructor can use the adapter's context to inflate the
     * list header.
     */
    public class ScreenshotRowViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        TextView pokeName;

        TextView trainerLevel;

        TextView pokeLevel;

        TextView cpHpDust;

        Button ivPercent;

        TextView ivPercentRange;

        CheckBox checkBox;

        ListView listView;

        LinearLayout textStuff;


        public ScreenshotRowViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.screenshot_row_123_image);
            pokeName = (TextView) itemView.findViewById(R.id.screenshot_row_123_pokename);
            trainerLevel = (TextView) itemView.findViewById(R.id.screenshot_row_123_trainerlvl);
            pokeLevel = (TextView) itemView.findViewById(R.id.screenshot_row_123_pokelevel);
            cpHpDust = (TextView) itemView.findViewById(R.id.screenshot_row_123_CPHPDust);
            ivPercent = (Button) itemView.findViewById(R.id.screenshot_row_123_IVpercent);
            ivPercentRange = (TextView) itemView.findViewById(R.id.screenshot_row_123_IVpercentRange);
            checkBox = (CheckBox) itemView.findViewById(R.id.screenshot_row_123_checkbox);
            listView = (ListView) itemView.findViewById(R.id.screenshot_row_123_listview);
            textStuff = (LinearLayout) itemView.findViewById(R.id.screenshot_row_123_textstuff);

            // The header is added once per holder in its constructor. The holder lasts across
            // rebinds, and the adapter is set only later, when the IV percent button is tapped.
            View listHeader = View.inflate(context, R.layout.adapter_compare_summary_iv_listview_header_plain, null);  //get header
            listView.addHeaderView(listHeader);
        }
    }


    /**
     * Holder for state 4 rows, which have no level, stats or IV views.
     */
    public class ScreenshotRow4ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout textStuff;

        CheckBox checkBox;

        ImageView image;

        TextView name;


        public ScreenshotRow4ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.screenshot_row_4_image);
            name = (TextView) itemView.findViewById(R.id.screenshot_row_4_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.screenshot_row_123_checkbox);
            textStuff = (LinearLayout) itemView.findViewById(R.id.screenshot_row_4_textstuff);


        }
    }


}
