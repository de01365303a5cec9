/*
 * Hosts the app's screens behind a bottom navigation bar and receives every callback from the
 * fragments, the screenshot adapter and the image pickers. Choosing a navigation item is the only
 * way a tab screen is built, so code switches screens by calling setSelectedItemId. Adding Pokemon
 * to the box runs in steps: onAddScreenshots stores the pending list and opens the Pokebox; a
 * click on a group or on add files the list through addPending into the database; onCancelClicked
 * then clears it. ResultList and GroupList are loaded from the database at creation and reloaded
 * whenever an UPDATE_POKEBALLS broadcast arrives.
 */
package com.dalsania.ivcalcgo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalsania.imagepicker.ImagePickerDialog;
import com.dalsania.imagepicker.ImagePickerDialog2;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.fragments.PokeboxFragment;
import com.dalsania.ivcalcgo.fragments.PokedexFragment;
import com.dalsania.ivcalcgo.fragments.PokedexPageFragment;
import com.dalsania.ivcalcgo.fragments.ScreenshotFragment;
import com.dalsania.ivcalcgo.fragments.SettingsFragment;
import com.dalsania.ivcalcgo.screenshot.ScreenshotAdapter;
import com.dalsania.ivcalcgo.services.FloatingHead;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.PokemonGroup;
import com.dalsania.ivcalcgo.utilities.ResultList;

import java.io.File;
import java.util.ArrayList;

import billing.BillingStandIn;

/**
 * Hosts the four screens behind a bottom navigation and joins them: every fragment and picker
 * talks to it through its listener. While Pokemon from the results wait to be added to the box,
 * the Pokebox and Pokedex screens show them in their add mode.
 */
public class MainActivity extends AppCompatActivity implements ScreenshotFragment.OnSettingsRequestListener,
        PokeboxFragment.PokeboxListener, PokedexFragment.PokedexListener, PokedexPageFragment.PokedexPageListener,
        SettingsFragment.Listener, ScreenshotAdapter.BatchActionListener, ImagePickerDialog.OnDirectoryPickedListener,
        ImagePickerDialog2.Callback {

    /**
     * Selecting an item on this bar calls showScreen, so every tab change goes through its
     * listener.
     */
    private BottomNavigationView navigation;
    private PokemonDatabase database;
    private PreferenceStore preferences;

    // Pokemon waiting to be added to the box, with their add mode and results list positions
    private ArrayList<Pokemon> pendingPokemons;
    private ArrayList<Integer> pendingIndices;
    private int addMode;

    /**
     * Reloads both shared lists from the database when UPDATE_POKEBALLS arrives. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver pokeballsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultList.setInstance(database.getScreenshotCombos());
            GroupList.setInstance(database.getPokeballs());
            // Only a Pokebox screen that is showing is refreshed at once.
            if (currentFragment() instanceof PokeboxFragment) {
                ((PokeboxFragment) currentFragment()).refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        database = new PokemonDatabase(this);
        preferences = new PreferenceStore(this);
        // Both lists must be loaded before any screen is selected below, because the Pokebox and
        // onPokemonClicked read GroupList.
        ResultList.setInstance(database.getScreenshotCombos());
        GroupList.setInstance(database.getPokeballs());
        registerReceiver(pokeballsReceiver, new IntentFilter("UPDATE_POKEBALLS"));
        startOverlay();

        navigation = (BottomNavigationView) findViewById(R.id.main_bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showScreen(item.getItemId());
                return true;
            }
        });
        // After recreation the fragment manager restores the shown fragment, so a screen is only
        // chosen on a fresh start.
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(launchesSettings(getIntent()) ? R.id.navigation_settings : R.id.navigation_screenshots);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any other new intent leaves the current screen as it is.
        if (launchesSettings(intent)) {
            navigation.setSelectedItemId(R.id.navigation_settings);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pokeballsReceiver);
        super.onDestroy();
    }

    /**
     * Calling equals on the literal makes a missing extra give false instead of throwing.
     */
    private static boolean launchesSettings(Intent intent) {
        return "LAUNCH_SETTINGS".equals(intent.getStringExtra("MAINA_ACTIVITY_EXTRA"));
    }

    private void showScreen(int itemId) {
        // Popping with a null name and INCLUSIVE clears every page pushed by showPage, so each tab
        // starts with an empty back stack.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment;
        if (itemId == R.id.navigation_pokebox) {
            // The add mode is passed only while Pokemon are pending; otherwise the Pokebox gets 0
            // and a null list.
            fragment = PokeboxFragment.newInstance(pendingPokemons == null ? 0 : addMode, pendingPokemons);
        } else if (itemId == R.id.navigation_pokedex) {
            fragment = PokedexFragment.newInstance();
        } else if (itemId == R.id.navigation_settings) {
            fragment = new SettingsFragment();
        } else {
            fragment = new ScreenshotFragment();
        }
        // commitNow makes the new fragment current before this returns, so currentFragment()
        // already finds it.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment).commitNow();
    }

    /**
     * Pages are pushed onto the back stack, so Back returns to the tab beneath them.
     */
    private void showPage(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment)
                .addToBackStack(null).commit();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Override
    public void onSettingsRequested() {
        navigation.setSelectedItemId(R.id.navigation_settings);
    }

    @Override
    public void onImagesPicked(int requestCode, ArrayList<File> files) {
        ((ScreenshotFragment) currentFragment()).processScreenshots(files);
    }

    @Override
    public void onFolderChanged(File file) {
        // A null folder is stored as a null path.
        preferences.putString("Screenshot_Directory", file == null ? null : file.getPath());
    }

    @Override
    public void onDirectoryPicked(File dir) {
        ((SettingsFragment) currentFragment()).setScreenshotDirectory(dir);
    }

    @Override
    public void onAddScreenshots(ArrayList<Pokemon> pokemons, ArrayList<Integer> indices) {
        pendingPokemons = pokemons;
        pendingIndices = indices;
        // One value is used when a single Pokemon is pending and the other for several. Both
        // screens in add mode receive it.
        addMode = pokemons.size() == 1 ? 831092 : 23819280;
        // Selecting the Pokebox builds it with the pending list just stored.
        navigation.setSelectedItemId(R.id.navigation_pokebox);
    }

    @Override
    public void onPokemonClicked(int position, ArrayList<Pokemon> pokemonList) {
        // The position indexes GroupList directly, so the Pokebox list must keep GroupList's
        // order.
        PokemonGroup group = GroupList.getInstance().get(position);
        if (pendingPokemons == null) {
            showPage(PokedexPageFragment.newInstance(group.getSpeciesId(), 0, null));
            return;
        }
        // The new members are numbered after the highest list number in the group. For members 0,
        // 1 and 4 they start at 5; an empty group starts at 0.
        long nextListNumber = 0;
        for (Pokemon member : group) {
            nextListNumber = Math.max(nextListNumber, member.listNumber + 1);
        }
        group.addMembers(pendingPokemons);
        addPending(group.getGroupId(), nextListNumber);
    }

    @Override
    public void onAddClicked(ArrayList<Pokemon> pokemonList) {
        // With nothing pending, the add button goes to the screenshots screen.
        if (pendingPokemons == null) {
            navigation.setSelectedItemId(R.id.navigation_screenshots);
            return;
        }
        // A new ball takes one more than the highest group id, and at least 1. Ids 1 and 3 give 4;
        // an empty list gives 1.
        long ballNumber = 1;
        for (PokemonGroup group : GroupList.getInstance()) {
            ballNumber = Math.max(ballNumber, group.getGroupId() + 1);
        }
        PokemonGroup group = new PokemonGroup(pendingPokemons.get(0), ballNumber, this);
        // The first pending Pokemon founds the group and the rest join it. The sublist is copied
        // into a new list before being handed over.
        group.addMembers(new ArrayList<>(pendingPokemons.subList(1, pendingPokemons.size())));
        GroupList.getInstance().add(group);
        addPending(ballNumber, 0);
    }

    /**
     * Numbers the pending Pokemon consecutively from firstListNumber, so three Pokemon starting at
     * 5 get 5, 6 and 7. The two lists stay parallel to pendingPokemons for the insert.
     */
    private void addPending(long ballNumber, long firstListNumber) {
        ArrayList<Long> ballNumbers = new ArrayList<>();
        ArrayList<Long> listNumbers = new ArrayList<>();
        for (Pokemon pokemon : pendingPokemons) {
            pokemon.listNumber = firstListNumber + listNumbers.size();
            ballNumbers.add(ballNumber);
            listNumbers.add(pokemon.listNumber);
        }
        database.insertPokemons(pendingPokemons, ballNumbers, listNumbers);
        // pendingIndices are the result list positions of the added Pokemon, and those screenshots
        // are deleted when the setting is on.
        if (preferences.getBoolean("DELETE_AFTER_ADDING", false)) {
            new ScreenshotAdapter(this, null).deleteSelected(pendingIndices);
        }
        Toast.makeText(this, pendingPokemons.size() + " Pokemon added", Toast.LENGTH_SHORT).show();
        // Clearing the pending state also reopens the Pokebox, now without add mode.
        onCancelClicked();
    }

    @Override
    public void onCancelClicked() {
        // These are cleared before the Pokebox is reselected, so the new fragment is built with
        // mode 0 and no list.
        pendingPokemons = null;
        pendingIndices = null;
        navigation.setSelectedItemId(R.id.navigation_pokebox);
    }

    @Override
    public void onSpeciesClicked(int speciesId) {
        showPage(PokedexPageFragment.newInstance(speciesId, pendingPokemons == null ? 0 : addMode, pendingPokemons));
    }

    @Override
    public void onEvolutionClicked(int pokemonNumber) {
        ((PokedexPageFragment) currentFragment()).setPokemonNumber(pokemonNumber);
    }

    @Override
    public void startOverlay() {
        // Called on every activity creation. A service that is already running is not created a
        // second time.
        startService(new Intent(this, FloatingHead.class));
    }

    @Override
    public void showRemoveAds() {
        // Only reports the purchase state of "remove_ads" in a toast.
        Toast.makeText(this, BillingStandIn.isPurchased("remove_ads") ? "Ads removed" : "Remove ads is not purchased",
                Toast.LENGTH_SHORT).show();
    }
}
