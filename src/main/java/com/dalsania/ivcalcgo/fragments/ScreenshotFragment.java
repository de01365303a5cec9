/*
 * Lets the user pick screenshots, runs text recognition on them and shows each screenshot's result
 * as rows in a sortable list, while also storing those rows in a database. The choose-images
 * button first requires that at least one language data file exists under the app's tessdata
 * folder, that a language is selected in the spinner and that read-storage permission is granted;
 * only then does it open the image picker. processScreenshots hands a list of files to the
 * ScreenshotOcr singleton and turns each screenshot's result list into parent, child, single or
 * failed rows. Those rows are added to the shared ResultList singleton, written to the database
 * and the adapter is notified. The language choice and trainer level are kept in PreferenceStore,
 * and the sort menu reorders ResultList in place.
 */
package com.dalsania.ivcalcgo.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsania.imagepicker.ImagePickerDialog2;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.screenshot.ScreenshotAdapter;
import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.ResultList;
import com.dalsania.ivcalcgo.utilities.ScreenshotOcr;
import com.dalsania.ivcalcgo.utilities.tutorial.ScreenshotTutorial;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Lets the user pick screenshots, runs OCR on them in the background and lists the results.
 */

public class ScreenshotFragment extends ContractFragment<ScreenshotFragment.OnSettingsRequestListener> {

    private ImagePickerDialog2 imagePicker;
    DecimalFormat decimalFormat;
    private Button chooseImagesButton;
    private EditText trainerLevelInput;
    private TextView trainerLevelText;
    private Spinner languageSpinner;
    /**
     * Folder for the language data files, under the app's external files directory; the click
     * handler and loadLanguages both check it for the same five file names.
     */
    private File tessDataDir;
    private PreferenceStore settings;
    private RecyclerView resultsRecycler;
    private ScreenshotAdapter resultsAdapter;
    private ProgressDialog progressDialog;
    /**
     * True when the current sort is ascending, so the reverse menu item knows which direction to
     * switch to next; each sort item sets it to match the order it just applied.
     */
    private boolean sortReversed;
    private FrameLayout resultsFrame;
    /**
     * Receives every row built in processScreenshots through a single batch insert call per OCR
     * run.
     */
    private PokemonDatabase screenshotStore;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences and the database are created before the listeners and
        // setupTrainerLevel/setupResultsList run, since those read them.
        View v = inflater.inflate(R.layout.fragment_screenshot, container, false);
        settings = new PreferenceStore(getActivity().getApplicationContext());
        decimalFormat = new DecimalFormat("0.0");
        screenshotStore = new PokemonDatabase(getActivity());

        resultsRecycler = (RecyclerView) v.findViewById(R.id.fragment_screenshot_results_recyclerview);
        trainerLevelInput = (EditText) v.findViewById(R.id.fragment_screenshot_trainer_input);
        trainerLevelText = (TextView) v.findViewById(R.id.fragment_screenshot_trainer_input_text);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        resultsFrame = (FrameLayout) v.findViewById(R.id.fragment_screenshot_frame_layout);

        // getExternalFilesDir(null) is used directly, so this line throws if external storage is
        // unavailable.
        tessDataDir = new File(getActivity().getExternalFilesDir(null).getPath() + File.separator + "tessdata");

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        //Screenshot button
        chooseImagesButton = (Button) v.findViewById(R.id.fragment_screenshot_choose_images);
        chooseImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is only offered if at least one of the five language data files is
                // present; otherwise the user is sent to Settings to download one.
                if (!(new File(tessDataDir, "eng.traineddata").exists())
                        && !(new File(tessDataDir, "spa.traineddata").exists())
                        && !(new File(tessDataDir, "ita.traineddata").exists())
                        && !(new File(tessDataDir, "fra.traineddata").exists())
                        && !(new File(tessDataDir, "ger.traineddata").exists())
                        ) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Download text recognition file")
                            .setMessage("You need to download a language file in Settings.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The host supplied through ContractFragment handles the
                                    // request; Cancel just closes the dialog.
                                    getContract().onSettingsRequested();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    // languageSpinner is assigned further down in onCreateView, but clicks only
                    // happen after it has been set. "Select language" is the placeholder that
                    // loadLanguages always appends, so choosing it counts as no selection.
                    if (languageSpinner.getSelectedItem()!=null && !languageSpinner.getSelectedItem().toString().equals("Select language") && !languageSpinner.getSelectedItem().toString().equals("")) {
                        // When read permission is missing, the permission is requested and the
                        // picker is not opened on this tap, so the user must tap again after
                        // granting it.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            //Get permission to external storage
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                        } else {
                            // Write permission is requested if missing, but the picker below is
                            // still opened without waiting for the answer.
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                            }

                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            // A directory saved under Screenshot_Directory is passed to the
                            // picker; with no saved value, null is passed instead.
                            String scDirectory = settings.getString("Screenshot_Directory", null);
                            if (scDirectory==null) {
                                imagePicker = ImagePickerDialog2.newInstance(831931, 5980181, null);
                            } else {
                                imagePicker = ImagePickerDialog2.newInstance(831931, 5980181, new File(scDirectory));
                            }
                            imagePicker.show(fm, "this");
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Select language")
                                .setMessage("You must select a language above.");
                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                }
            }
        });


        // loadLanguages, called from onResume, fills this spinner's adapter, so it holds no items
        // until the fragment resumes.
        languageSpinner = (Spinner) v.findViewById(R.id.fragment_screenshot_language);

        setupTrainerLevel();
        setupResultsList();
        //Tutorial
        if (settings.getBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", true)) {
            // The tutorial overlay is shown only once: the flag is cleared as soon as it is added,
            // and tapping the overlay removes it from the results frame.
            final ScreenshotTutorial tutorial = new ScreenshotTutorial(getActivity());
            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultsFrame.removeView(tutorial.getView());
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            resultsFrame.addView(tutorial.getView(), params);
            settings.putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
        }
        return v;
    }

    /**
     * Shows a progress dialog, registers a listener on the ScreenshotOcr singleton and starts OCR
     * on the given files. The listener is replaced on each call, so only the latest call's
     * callbacks update this fragment.
     */
    public void processScreenshots(final ArrayList<File> screenshots) {
        Log.d("ScreenshotFragment", "setScreenshotSelections: ");

        //setup the Dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Hold on a sec...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The start time is kept in a one-element array so the anonymous listener can read it in
        // onComplete to log how long the run took.
        final long[] timer = new long[] { System.currentTimeMillis() };
        ScreenshotOcr tessOCR = ScreenshotOcr.getInstance(context);

        //Setup listener for to do stuff on OCR finish, then start ocr by sending array of screenshots
        tessOCR.setListener(new ScreenshotOcr.OcrListener() {
            @Override
            public void onProgress(int index) {
                // Progress updates are dropped once the dialog has been dismissed. Example: the
                // third of five files shows "Processing 3/5".
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage("Processing " + index + "/" + screenshots.size());
                }
            }

            @Override
            public void onComplete(ArrayList<ArrayList<CalcEntry>> resultCombos) {
                //Called when OCR finishes
                //Adds the entries to the results list and saves them to the database

                ArrayList<CalcEntry> entriesToDB = new ArrayList<>();
                Log.d("ScreenshotFragment", "setScreenshotSelections: 1");

                //loop through each screenshot result
                for (ArrayList<CalcEntry> combo : resultCombos) {
                    // One id per screenshot, kept in screenshotId of every entry made from it, so a
                    // parent and its possibilities can be matched up later.
                    long screenshotId = UUID.randomUUID().getMostSignificantBits();
                    // Each inner list holds the results for one screenshot. An empty list matches
                    // none of the branches below, so it adds no rows.
                    Log.d("ScreenshotFragment", "setScreenshotSelections: 2");

                    //if multiple possibilities, a parent entry is added followed by one entry per possibility
                    if (combo.size() > 1) {

                        //for the recyclerview (results list), create new CalcEntry (only first, parent)
                        CalcEntry info = combo.get(0); //get first only
                        // The parent is rebuilt from the first possibility's stats with level -1
                        // and trainer level 0. It does not reuse that entry, which is still added
                        // below as a child.
                        CalcEntry calcEntry = recognizeScreenshot(info.pokemon.getName(),
                                info.pokemon.getCp(),
                                info.pokemon.getHp(),
                                info.pokemon.getStardust(),
                                -1,
                                0,
                                info.screenshotCopyPath,
                                info.screenshotOriginalPath,
                                info.timestamp
                        );
                        // The parent gets its own comboId but shares screenshotId with its
                        // children, so the group can be matched up by screenshotId.
                        calcEntry.comboId = UUID.randomUUID().getMostSignificantBits();
                        calcEntry.screenshotId = screenshotId;
                        calcEntry.setState(2);
                        // Parent rows go to index 0 of ResultList, so the rows from later
                        // screenshots end up above earlier ones, whatever sort was chosen before.
                        ResultList.getInstance().add(0, calcEntry); // add to results list
                        entriesToDB.add(calcEntry);

                        //for the recyclerview (results list), create a new CalcEntry for each possibility
                        for (CalcEntry entry : combo) {
                            entry.comboId = UUID.randomUUID().getMostSignificantBits();
                            entry.screenshotId = screenshotId;
                            entry.setState(3);
                            // Every child is inserted at index 1, just under the parent, so the
                            // children end up in reverse order. For possibilities A, B, C the list
                            // starts P, C, B, A.
                            ResultList.getInstance().add(1, entry);
                            entriesToDB.add(entry);
                        }
                    }
                    else if (combo.size() == 1 && combo.get(0).pokemon != null) {
                        // only one recognized result
                        CalcEntry entry = combo.get(0);
                        entry.comboId = UUID.randomUUID().getMostSignificantBits();
                        entry.screenshotId = screenshotId;
                        // A single entry whose pokemon is non-null is a recognised result and gets
                        // state 1; the next branch handles a null pokemon with state 4.
                        entry.setState(1);
                        ResultList.getInstance().add(0, entry);
                        entriesToDB.add(entry);
                    }
                    else if (combo.size() == 1 && combo.get(0).pokemon == null) {
                        // failed recognition
                        CalcEntry entry = combo.get(0);
                        entry.comboId = UUID.randomUUID().getMostSignificantBits();
                        entry.screenshotId = screenshotId;
                        // A failed recognition is still listed and stored, so its screenshot paths
                        // stay available.
                        entry.setState(4);
                        ResultList.getInstance().add(0, entry);
                        entriesToDB.add(entry);
                    }
                }
                Log.d("ScreenshotFragment", "setScreenshotSelections: 3");

                // insert all results into database
                screenshotStore.insertScreenshotCombos(entriesToDB);

                // notify recycler
                resultsAdapter.notifyDataSetChanged();
                Log.d("ScreenshotFragment", "setScreenshotSelections: 4");
                // The elapsed time is measured from the start of processScreenshots, so it
                // includes time spent in OCR and in building and storing the rows.
                Log.d("ScreenshotFragment", "onOCRFinish: Took " + (System.currentTimeMillis() - timer[0]) + " millisecs for " + resultCombos.size() + " screenshots.");

                //Dismiss progress dialog
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }).ocrFiles(screenshots);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadLanguages();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_screenshot, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Identify which item has been clicked
        switch (item.getItemId()) {
            // Each sort item sorts ResultList in place with the matching comparator and checks
            // that menu item. The shared notifyDataSetChanged after the switch then redraws the
            // list.
            case R.id.sort_screenshots_IV:
                //Sort by IV
                Collections.sort(ResultList.getInstance(), new ResultList.ValueDescComparator());
                item.setChecked(true);
                // IV, CP, HP and time sorts are descending, so the flag is false; ID and name
                // sorts are ascending and set it to true.
                sortReversed = false;
                break;

            case R.id.sort_screenshots_numerical:
                //Sort by ID
                Collections.sort(ResultList.getInstance(), new ResultList.IdAscComparator());
                item.setChecked(true);
                sortReversed = true;
                break;

            case R.id.sort_screenshots_alpha:
                //Sort by Name
                Collections.sort(ResultList.getInstance(), new ResultList.NameAscComparator());
                item.setChecked(true);
                sortReversed = true;
                break;

            case R.id.sort_screenshots_CP:
                //Sort by CP
                Collections.sort(ResultList.getInstance(), new ResultList.CpDescComparator());
                item.setChecked(true);
                sortReversed = false;
                break;

            case R.id.sort_screenshots_HP:
                //Sort by HP
                Collections.sort(ResultList.getInstance(), new ResultList.HpDescComparator());
                item.setChecked(true);
                sortReversed = false;
                break;

            case R.id.sort_screenshots_time:
                //Sort by Time
                Collections.sort(ResultList.getInstance(), new ResultList.TimestampDescComparator());
                item.setChecked(true);
                sortReversed = false;
                break;
            // Reapplies the key of the currently checked sort item in the other direction.
            // Example: after sorting by CP (descending, flag false), the first reverse sorts CP
            // ascending and sets the flag to true; the next reverse sorts descending again. If no
            // sort item is checked, only the flag is flipped.
            case R.id.sort_screenshots_reverse:
                //Sort in reverse order
                if (toolbar.getMenu().findItem(R.id.sort_screenshots_IV).isChecked()) {
                    if (sortReversed) {
                        Collections.sort(ResultList.getInstance(), new ResultList.ValueDescComparator());
                    } else {
                        Collections.sort(ResultList.getInstance(), new ResultList.ValueAscComparator());
                    }
                }
                if (toolbar.getMenu().findItem(R.id.sort_screenshots_alpha).isChecked()) {
                    if (sortReversed) {
                        Collections.sort(ResultList.getInstance(), new ResultList.NameDescComparator());
                    } else {
                        Collections.sort(ResultList.getInstance(), new ResultList.NameAscComparator());
                    }
                }
                if (toolbar.getMenu().findItem(R.id.sort_screenshots_numerical).isChecked()) {
                    if (sortReversed) {
                        Collections.sort(ResultList.getInstance(), new ResultList.IdDescComparator());
                    } else {
                        Collections.sort(ResultList.getInstance(), new ResultList.IdAscComparator());
                    }
                }
                if (toolbar.getMenu().findItem(R.id.sort_screenshots_CP).isChecked()) {
                    if (sortReversed) {
                        Collections.sort(ResultList.getInstance(), new ResultList.CpDescComparator());
                    } else {
                        Collections.sort(ResultList.getInstance(), new ResultList.CpAscComparator());
                    }
                }
                if (toolbar.getMenu().findItem(R.id.sort_screenshots_HP).isChecked()) {
                    if (sortReversed) {
                        Collections.sort(ResultList.getInstance(), new ResultList.HpDescComparator());
                    } else {
                        Collections.sort(ResultList.getInstance(), new ResultList.HpAscComparator());
                    }
                }
                if (toolbar.getMenu().findItem(R.id.sort_screenshots_time).isChecked()) {
                    if (sortReversed) {
                        Collections.sort(ResultList.getInstance(), new ResultList.TimestampDescComparator());
                    } else {
                        Collections.sort(ResultList.getInstance(), new ResultList.TimestampAscComparator());
                    }
                }
                // After the flip the flag again matches the order that was just applied, so
                // repeated taps keep alternating between the two directions.
                sortReversed = !sortReversed;
                resultsAdapter.notifyDataSetChanged();
                return true;
            case R.id.sort_screenshots:
                // Returning false leaves this item, the sort submenu, to normal menu handling
                // instead of consuming it here.
                return false;
            default:
                break;
        }
        resultsAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Builds a Pokemon from the recognised name and stats and wraps it in a CalcEntry. If the name
     * gives no match, other candidate names are tried. A constructor exception is only logged, so
     * the returned entry can carry a null pokemon.
     */
    public CalcEntry recognizeScreenshot(String possName, int cp, int hp, int dust, int level, int trainerLevel,
                                             String screenshotCopyPath, String screenshotOriginalPath, long timestamp) {
        Pokemon pokemon=null;
        try {
            pokemon = new Pokemon(possName, hp, cp, dust, false, level, Appraisal.empty());
            // The Pokemon gets the current time, while the CalcEntry further down gets the
            // timestamp passed in by the caller.
            pokemon.timestamp = System.currentTimeMillis();
        }
        catch (Exception e) {
            Log.d("ScreenshotFragment", "useOCR: " + e.getMessage());
        }
        // With zero matches, each possible id is turned into a name in the stored screenshot
        // language and tried in turn. The loop stops at the first name that gives at least one
        // match.
        if (pokemon!=null && pokemon.getMatchCount() == 0) {
            for (int i : pokemon.getPossibleIds()) {
                String name;
                // Only "fra" and "ger" have their own name lookups; every other stored value,
                // including the placeholder "blah", falls back to English names.
                if (settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "eng").equals("fra")) {
                    name = Pokemon.getFrenchName(i);
                } else if (settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "eng").equals("ger")) {
                    name = Pokemon.getGermanName(i);
                } else {
                    name =  Pokemon.getEnglishName(i);
                }
                try {
                    pokemon = new Pokemon(name, hp, cp, dust, false, level, Appraisal.empty());
                    pokemon.timestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.d("ScreenshotFragment", "useOCR: " + e.getMessage());
                }
                // If a retry throws, pokemon keeps the previous attempt, so after the loop it
                // holds either the first matching candidate or the last one that was built.
                if (pokemon!=null && pokemon.getMatchCount() > 0) break;
            }
        }
        // level and trainerLevel are used as given; processScreenshots passes -1 and 0 when it
        // builds a parent row.
        return new CalcEntry(trainerLevel, pokemon, screenshotCopyPath, screenshotOriginalPath, timestamp);

    }

    /**
     * Rebuilds the spinner on each resume from the language data files present on disk, so files
     * downloaded in Settings show up on return.
     */
    private void loadLanguages() {
        try {
            ArrayList<String> options = new ArrayList<>();
            if (new File(tessDataDir, "eng.traineddata").exists()) {
                options.add("ENG");
            }
            if (new File(tessDataDir, "spa.traineddata").exists()) {
                options.add("SPA");

            }
            if (new File(tessDataDir, "fra.traineddata").exists()) {
                options.add("FRA");

            }
            if (new File(tessDataDir, "ita.traineddata").exists()) {
                options.add("ITA");

            }
            if (new File(tessDataDir, "ger.traineddata").exists()) {
                options.add("GER");

            }

            // The placeholder always comes last. Example: with only eng and fra files the list is
            // ENG, FRA, Select language; with none it is just the placeholder.
            options.add("Select language");
            ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, options);
            languageSpinner.setAdapter(languageAdapter);

            // The saved language is stored in lowercase, so it is compared ignoring case. If it
            // matches nothing, including the placeholder "blah", selection stays -1.
            int selection = -1;
            for (int i = 0; i < options.size(); i++) {
                Log.d("ScreenshotFragment", "onItemSelected: this"+ settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "nothing"));

                // Reading the preference with a default of "blah" keeps an unset preference from
                // matching any option.
                if (settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "blah").equalsIgnoreCase(options.get(i))) {
                    selection = i;
                }
            }
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!languageSpinner.getItemAtPosition(position).toString().equals("Select language") &&
                            !languageSpinner.getItemAtPosition(position).toString().equals("")) {
                        // The option is saved in lowercase, for example "FRA" becomes "fra", which
                        // is the form recognizeScreenshot compares against.
                        settings.putString("SCREENSHOT_DEFAULT_LANGUAGE", languageSpinner.getItemAtPosition(position).toString().toLowerCase());
                        Log.d("ScreenshotFragment", "onItemSelected: there"+ settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "nothing"));
                    } else {
                        // Picking the placeholder saves "blah", which matches no option in
                        // loadLanguages and sends recognizeScreenshot's name lookup to English.
                        settings.putString("SCREENSHOT_DEFAULT_LANGUAGE", "blah");
                    }
                }//End on item selected

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });//End set item select listener

            // Without a saved match, index 0 is selected: the first available language, or the
            // placeholder if no files exist.
            if (selection > -1) {
                languageSpinner.setSelection(selection);
            } else {
                languageSpinner.setSelection(0);
            }

        } catch (Exception e) {
        }
    }

    //Setup the trainer level field
    private void setupTrainerLevel() {
        // A stored level of 0 means unknown and shows "Trainer Level ?" instead of a number. The
        // edit field starts hidden, and the text and field swap places while editing.
        trainerLevelText.setText("Trainer Level : " + settings.getInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", 0));
        if (settings.getInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", 0)==0) {
            trainerLevelText.setText("Trainer Level ?");
        }
        trainerLevelInput.setVisibility(View.INVISIBLE);

        trainerLevelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label replaces it with the field, pre-filled with the stored level
                // and fully selected so typing replaces it, and asks for the soft keyboard.
                trainerLevelInput.setVisibility(View.VISIBLE);
                trainerLevelInput.setText(""+ settings.getInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", 0));
                trainerLevelText.setVisibility(View.INVISIBLE);
                trainerLevelInput.requestFocus();
                trainerLevelInput.selectAll();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput((trainerLevelInput), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        trainerLevelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Done action only hides the keyboard and clears focus; the value is saved by
                // the focus listener below when focus is lost.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()==null? null:getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Clearing focus is what triggers the focus listener's save-and-hide path.
                    trainerLevelInput.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        trainerLevelInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    trainerLevelText.setVisibility(View.VISIBLE);
                    // Text that does not parse as an integer, such as an empty field, is treated
                    // as 0.
                    int newLevel = 0;
                    try {
                        newLevel = Integer.parseInt(trainerLevelInput.getText().toString());
                    } catch (Exception e) {
                    }

                    // Only levels 1 to 40 are saved and shown; 0 clears the level to unknown. Any
                    // other value, for example 55 or -3, changes nothing stored or shown, and the
                    // field is still hidden.
                    if (newLevel > 0 && newLevel <= 40) {
                        settings.putInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", newLevel);
                        trainerLevelText.setText("Trainer Level : " + String.valueOf(newLevel));
                    } else if (newLevel == 0) {
                        settings.putInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", 0);
                        trainerLevelText.setText("Trainer Level ?");
                    }
                    trainerLevelInput.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The adapter gets the toolbar as well as the activity, and the list uses a vertical linear
     * layout.
     */
    private void setupResultsList() {
        LinearLayoutManager rLayoutManager = new LinearLayoutManager(getActivity());
        resultsAdapter = new ScreenshotAdapter(getActivity(), toolbar);
        resultsRecycler.setLayoutManager(rLayoutManager);
        resultsRecycler.setAdapter(resultsAdapter);
    }

    /**
     * Implemented by the host through ContractFragment; it is called when the user accepts the
     * prompt to download a language file.
     */
    public interface OnSettingsRequestListener {
        void onSettingsRequested();
    }

}
