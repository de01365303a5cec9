/*
 * Shows a grid of saved groups, in one of three modes picked by the integer mode passed to
 * newInstance: viewing the box, adding one Pokemon or adding a batch. newInstance packs the mode
 * and Pokemon list into the arguments, and onCreateView reads them back, builds the header for the
 * chosen mode and calls setupRecycler. Taps, the add button and cancel go to the host through
 * getContract(). Long-press deletes a group from the shared GroupList at once and from the
 * database in the background. The sort menu reorders that GroupList and saves the chosen order in
 * preferences.
 */
package com.dalsania.ivcalcgo.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.screenshot.PokeboxAdapter;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.PokemonGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PokeboxFragment extends ContractFragment<PokeboxFragment.PokeboxListener> {





    /**
     * Both values go into the arguments under the keys "mode" and "pokemon", which onCreateView
     * reads back, so the fragment must be created here and not with the bare constructor.
     */
    public static PokeboxFragment newInstance(int mode, ArrayList<Pokemon> pokemonList) {

        PokeboxFragment fragment = new PokeboxFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putSerializable("pokemon", pokemonList);
        fragment.setArguments(bundle);
        return fragment;
    }

    private RecyclerView recyclerView;
    private PokeboxAdapter adapter;
    private LinearLayout insertLayout;
    private Toolbar toolbar;
    private LinearLayout toolbarContainer;
    private FloatingActionButton addFab;
    private ArrayList<Pokemon> pokemonList;
    private PreferenceStore preferences;

    private PokemonDatabase database;
    /**
     * Compared with the two add-mode constants to choose the toolbar, the header and whether the
     * sort menu exists.
     */
    private int mode;
    private ImageView cardImage;
    private TextView cardTitle;
    private TextView cardCp;
    private TextView cardStardust;
    private TextView cardIv;
    private TextView cardHp;
    private ImageButton cardCancel;

    private TextView batchNumber;
    private TextView batchFamilies;




    private GridLayoutManager layoutManager;

    /**
     * One direction flag shared by all four sort items; it decides whether choosing an already
     * checked item reverses the order.
     */
    private boolean ascending;

    private void loadSprite(int pokedexId, ImageView cardImage) {


        // getExternalFilesDir(null) is null when external storage is unavailable; the folder then
        // names no sprite file, and the drawable is used.
        File savePath = new File(context.getExternalFilesDir(null), "pokemonsprites");
        // The file name is the sprite name for the species plus ".png", read from the
        // "pokemonsprites" folder.
        File thisSave = new File(savePath,Pokemon.getSpriteName(pokedexId) + ".png");

        // Glide loads the file only when read permission is granted and the file exists; in every
        // other case the bundled drawable is shown, cropped the same way.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED  && thisSave.exists()) {

            Glide.with(context)
                    .load(thisSave)
                    .centerCrop()
                    .crossFade()
                    .into(cardImage);
        }

        else {
            cardImage.setImageResource(R.drawable.xxx1);
            cardImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }
    }





    private void setupRecycler() {

        adapter = new PokeboxAdapter(getActivity());
        // Click and long-click handlers are set on the adapter before it is attached to the
        // RecyclerView at the end of this method.
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id)
            {

                // Sends the tapped adapter position together with the list from the arguments,
                // leaving the host to decide what to open.
                getContract().onPokemonClicked(position, pokemonList);

            }
        });


        adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                alertDialogBuilder

                        .setTitle("Delete")
                        .setMessage("Do you want to delete this ball?")

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The group is captured before it is removed, because the
                                // background task still needs it to delete the database rows after
                                // the in-memory list has changed.
                                final PokemonGroup group = GroupList.getInstance().get(position);
                                GroupList.getInstance().remove(position);
                                // The grid updates at once, without waiting for the database
                                // delete.
                                adapter.notifyDataSetChanged();
                                new AsyncTask<Void, Void, Void>() {

                                    // The task keeps its own copy of the fragment's context so it
                                    // can send the broadcast when it finishes.
                                    Context context = PokeboxFragment.this.context;

                                    @Override
                                    protected Void doInBackground(Void... voids) {

                                        database.deletePokeballGroup(group);

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);


                                        try {
                                            // Sent only after the delete has finished, so
                                            // receivers of this action see the group already gone;
                                            // any exception from sending is ignored.
                                            context.sendBroadcast(new Intent().setAction("UPDATE_POKEBALLS_FLOATING"));
                                        } catch (Exception e) {

                                        }

                                        // Drops the task's reference to the context once the
                                        // broadcast has been sent.
                                        context = null;

                                    }
                                }.execute();


                                // The toast appears right away, before the background delete has
                                // finished.
                                Toast.makeText(getActivity(), "Ball deleted", Toast.LENGTH_LONG).show();

                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();


                // Returning true consumes the long press.
                return true;
            }
        });




        // Four columns per row.
        layoutManager = new GridLayoutManager(getActivity(),4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads back what newInstance stored; the unchecked cast assumes the "pokemon" entry is an
        // ArrayList of Pokemon.
        mode = getArguments().getInt("mode");
        pokemonList = (ArrayList<Pokemon>)getArguments().getSerializable("pokemon");
        database = new PokemonDatabase(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_pokebox, container, false);

        insertLayout = (LinearLayout)rootView.findViewById(R.id.pokebox_linear_insert_layout);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.pokebox_recyclerview);
        addFab = (FloatingActionButton)rootView.findViewById(R.id.add_to_new_pokeball_fab);
        toolbar = ((Toolbar)rootView.findViewById(R.id.toolbar));
        toolbar.setTitle("Viewing Box");
        toolbarContainer = (LinearLayout)rootView.findViewById(R.id.toolbar_container);

        preferences = new PreferenceStore(getActivity());


        // 831092: adding a single Pokemon, 23819280: adding a batch
        if(mode == 831092 ||
                mode == 23819280) {
            // In both add modes the toolbar is hidden and the insert layout's top margin is set to
            // zero, so the header sits at the top of the screen.
            toolbarContainer.setVisibility(View.GONE);
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) insertLayout.getLayoutParams();

            params.topMargin = 0;

            insertLayout.setLayoutParams(params);
        }

        else {
            ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            // The options menu is turned on only in viewing mode, so onCreateOptionsMenu and the
            // sort items exist only there.
            setHasOptionsMenu(true);

        }


        if(mode == 831092) {
            View addSingleHeader = View.inflate(context, R.layout.fragments_add_single_header, null);
            // The header is inserted at index 0, above the existing children; because it is now
            // inside rootView, the findViewById calls below can find its views.
            insertLayout.addView(addSingleHeader,0);
            cardTitle = (TextView)rootView.findViewById(R.id.add_pokemon_card_title);
            cardImage = (ImageView)rootView.findViewById(R.id.add_pokemon_card_image);
            cardCp = (TextView)rootView.findViewById(R.id.add_pokemon_card_cp);
            cardHp = (TextView)rootView.findViewById(R.id.add_pokemon_card_hp);
            cardStardust = (TextView)rootView.findViewById(R.id.add_pokemon_card_stardust);
            cardIv = (TextView)rootView.findViewById(R.id.add_pokemon_card_IV);
            cardCancel = (ImageButton)rootView.findViewById(R.id.add_pokemon_card_cancel);

            // Single mode shows only the first element, so the list must hold at least one
            // Pokemon.
            Pokemon pokemon = pokemonList.get(0);

            // Capitalises the first letter and lowercases the rest, so "PIKACHU" becomes "Adding
            // Pikachu..."; an empty name would make substring(0,1) throw.
            String name = "Adding " +  pokemon.getName().substring(0,1).toUpperCase() + pokemon.getName().substring(1).toLowerCase() + "...";
            cardTitle.setText(name);

            loadSprite(pokemon.getSpeciesId(),cardImage);

            // A value of zero or below is shown as "nil" instead of a number; the same rule holds
            // for HP, stardust and IV below.
            if(pokemon.getCp() > 0) {
                cardCp.setText(""+pokemon.getCp());
            }
            else cardCp.setText("nil");

            if(pokemon.getHp() > 0) {
                cardHp.setText(""+pokemon.getHp());
            }

            else cardHp.setText("nil");

            if(pokemon.getStardust() > 0) {
                cardStardust.setText(""+pokemon.getStardust());
            }

            else cardStardust.setText("nil");

            if(pokemon.getIvPercent() > 0) {
                // The cast cuts off the fraction, so an IV of 82.9 is shown as "82%".
                cardIv.setText((int)pokemon.getIvPercent()+"%");
            }

            else cardIv.setText("nil");

            cardCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContract().onCancelClicked();
                }
            });
        }



        if(mode == 23819280) {
            View batchHeader = View.inflate(context, R.layout.fragments_add_batch_header, null);
            insertLayout.addView(batchHeader,0);

            batchNumber = (TextView)rootView.findViewById(R.id.add_pokemon_batch_number);
            batchFamilies = (TextView)rootView.findViewById(R.id.add_pokemon_batch_families);
            cardCancel = (ImageButton)rootView.findViewById(R.id.add_pokemon_card_cancel);

            // Collects distinct family names by checking the list before adding. For example,
            // three Pokemon from two families show "3 Pokemon" and "from 2 families".
            ArrayList<String> families = new ArrayList<>();
            for(Pokemon pokemon : pokemonList) {
                if(!families.contains(pokemon.getFamilyName())) {
                    families.add(pokemon.getFamilyName());
                }
            }

            batchNumber.setText(pokemonList.size() + " Pokemon");
            // Only a count of exactly one uses the singular; an empty list gives "from 0
            // families".
            if(families.size() == 1) {batchFamilies.setText("from " + families.size() + " family");}
            else batchFamilies.setText("from " + families.size() + " families");


            cardCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContract().onCancelClicked();
                }
            });

        }



        // Must run after recyclerView has been found above, because setupRecycler attaches the
        // layout manager and adapter to it.
        setupRecycler();

        addFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hands the whole argument list to the host, whatever the mode.
                getContract().onAddClicked(pokemonList);
            }
        });


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_pokebox, menu);


        // Key saved by onOptionsItemSelected; null means no sort has been chosen yet, and then no
        // item is checked.
        String currentSort = preferences.getString("POKEBOX_SORT_ORDER",null);
        if(currentSort != null) {


            // Each pair of keys checks its menu item, and the ASC key also sets ascending to true;
            // a DESC key leaves ascending unchanged.
            if (currentSort.equals("SORT_IV_ASC") || currentSort.equals("SORT_IV_DESC")) {
                toolbar.getMenu().findItem(R.id.sort_pokebox_IV).setChecked(true);
                if(currentSort.equals("SORT_IV_ASC")) {
                    ascending=true;
                }
            } else if (currentSort.equals("SORT_ALPHA_ASC") || currentSort.equals("SORT_ALPHA_DESC")) {
                toolbar.getMenu().findItem(R.id.sort_pokebox_alpha).setChecked(true);
                if(currentSort.equals("SORT_ALPHA_ASC")) {
                    ascending=true;
                }
            } else if (currentSort.equals("SORT_NUMERICAL_ASC") || currentSort.equals("SORT_NUMERICAL_DESC")) {
                toolbar.getMenu().findItem(R.id.sort_pokebox_numerical).setChecked(true);
                if(currentSort.equals("SORT_NUMERICAL_ASC")) {
                    ascending=true;
                }
            } else if (currentSort.equals("SORT_TIME_ASC") || currentSort.equals("SORT_TIME_DESC")) {
                toolbar.getMenu().findItem(R.id.sort_pokebox_time).setChecked(true);
                if(currentSort.equals("SORT_TIME_ASC")) {
                    ascending=true;
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        switch (item.getItemId()) {

            case R.id.sort_pokebox_IV:

                // IV starts descending. It flips to ascending only when the item is already
                // checked and the current order is descending. Example: first choice gives
                // descending, the second gives ascending, the third gives descending again.
                if(item.isChecked() && !ascending) {
                    Collections.sort(GroupList.getInstance(), new GroupList.AverageAscComparator());
                    ascending = true;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_IV_ASC");
                }
                else {
                    Collections.sort(GroupList.getInstance(), new GroupList.AverageDescComparator());
                    item.setChecked(true);
                    ascending = false;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_IV_DESC");
                }
                // The sort changes the GroupList in place, so the adapter only needs telling that
                // its data changed.
                adapter.notifyDataSetChanged();
                return true;

            case R.id.sort_pokebox_alpha:

                // Alpha starts ascending and reverses only when already checked and ascending;
                // numerical below follows the same rule.
                if(item.isChecked() && ascending) {
                    Collections.sort(GroupList.getInstance(), new GroupList.NameDescComparator());
                    ascending = false;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_ALPHA_DESC");
                }
                else {
                    Collections.sort(GroupList.getInstance(), new GroupList.NameAscComparator());
                    item.setChecked(true);
                    ascending = true;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_ALPHA_ASC");
                }
                adapter.notifyDataSetChanged();
                return true;

            case R.id.sort_pokebox_numerical:

                if(item.isChecked() && ascending) {
                    Collections.sort(GroupList.getInstance(), new GroupList.SpeciesIdDescComparator());
                    ascending = false;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_NUMERICAL_DESC");
                }
                else {
                    Collections.sort(GroupList.getInstance(), new GroupList.SpeciesIdAscComparator());
                    item.setChecked(true);
                    ascending = true;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_NUMERICAL_ASC");
                }
                adapter.notifyDataSetChanged();
                return true;

            case R.id.sort_pokebox_time:

                // Time uses the same toggle as IV, starting with id descending and switching to id
                // ascending on a second choice.
                if(item.isChecked() && !ascending) {
                    Collections.sort(GroupList.getInstance(), new GroupList.IdAscComparator());
                    ascending = true;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_TIME_ASC");
                }
                else {
                    Collections.sort(GroupList.getInstance(), new GroupList.IdDescComparator());
                    item.setChecked(true);
                    ascending = false;
                    preferences.putString("POKEBOX_SORT_ORDER", "SORT_TIME_DESC");
                }
                adapter.notifyDataSetChanged();
                return true;

        }


        // The parent sort item returns false so the system opens its submenu; any other unhandled
        // item redraws the grid and returns true.
        if (item.getItemId() == R.id.sort_pokebox) {
            return false;
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    public void refresh() {
        // Loads the adapter's data again; onResume does the same each time the fragment comes back
        // to the front.
        adapter.loadPokemons();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.loadPokemons();
    }

    /**
     * Callbacks the fragment makes through getContract(): a tapped grid position, the add button
     * and the cancel button on either add header.
     */
    public interface PokeboxListener {

        void onPokemonClicked(int position, ArrayList<Pokemon> pokemonList);
        void onAddClicked(ArrayList<Pokemon> pokemonList);
        void onCancelClicked();
    }
}
