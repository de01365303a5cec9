/*
 * Builds and runs a settings screen whose values live in PreferenceStore under string keys.
 * onCreateView binds the views, restores checkbox and slider state from the stored values, and
 * only then attaches listeners that write each change back. Settings that affect the floating
 * overlay go through restartFloatingHead, which broadcasts a stop and asks the host Listener to
 * start the overlay again after a delay. Sprite archives and OCR language files are fetched with
 * DownloadManager into the app's external files directory. A receiver registered in onResume and
 * removed in onPause reacts to finished downloads by unzipping sprites and repainting the status
 * indicators. Storage or location permission is checked before each file or location action, and
 * only the location request code is handled when results come back.
 */
package com.dalsania.ivcalcgo.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsania.imagepicker.ImagePickerDialog;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The host supplies the Listener through ContractFragment's getContract(), which this class uses
 * to start the overlay and to show the remove-ads screen.
 */
public class SettingsFragment extends ContractFragment<SettingsFragment.Listener>{
    private CheckBox overlayAdjustCheckBox;
    private CheckBox deleteAfterAddingCheckBox;
    private CheckBox websiteLocationCheckBox;
    private CheckBox deleteOriginalCheckBox;
    private SeekBar floatingSizeSeekBar;
    private SeekBar floatingAlphaSeekBar;
    private SeekBar overlayAlphaSeekBar;
    private TextView floatingSizeLabel;
    private TextView floatingAlphaLabel;
    private TextView overlayAlphaLabel;
    private TextView screenshotDirLabel;
    private TextView versionLabel;
    private TextView ocrEnButton;
    private TextView ocrEsButton;
    private TextView ocrFrButton;
    private TextView ocrItButton;
    private TextView ocrDeButton;
    private LinearLayout removeAdsLayout;
    private LinearLayout screenshotDirButton;
    private LinearLayout downloadSpritesButton;
    private LinearLayout nukeDatabaseButton;
    private ImageView spritesReadyIcon;
    /**
     * A new picker is created on each tap of the screenshot directory row and kept here so that
     * setScreenshotDirectory can dismiss it once a folder is chosen.
     */
    private ImagePickerDialog filePicker;
    private PreferenceStore prefStore;
    /**
     * Used only by the delete-database confirmation, which wipes every stored entry through
     * deleteAll.
     */
    private PokemonDatabase pokeboxDatabase;
    /**
     * Replaced with a new instance on every onResume and unregistered in onPause, so at most one
     * registration from this fragment is active while it is resumed.
     */
    private BroadcastReceiver downloadReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        overlayAdjustCheckBox = (CheckBox)view.findViewById(R.id.settings_adjust_overlay_checkbox);
        deleteOriginalCheckBox = (CheckBox)view.findViewById(R.id.settings_delete_original_screenshots_checkbox);
        deleteAfterAddingCheckBox = (CheckBox)view.findViewById(R.id.settings_delete_screenshots_after_adding_checkbox);
        removeAdsLayout = (LinearLayout)view.findViewById(R.id.settings_remove_ads);
        floatingSizeSeekBar = (SeekBar)view.findViewById(R.id.settings_seekbar_floatingicon_size);
        floatingSizeLabel = (TextView)view.findViewById(R.id.settings_text_floatingicon_size);
        floatingAlphaSeekBar = (SeekBar)view.findViewById(R.id.settings_seekbar_floatingicon_alpha);
        floatingAlphaLabel = (TextView)view.findViewById(R.id.settings_text_floatingicon_alpha);
        overlayAlphaSeekBar = (SeekBar)view.findViewById(R.id.settings_seekbar_overlay_alpha);
        overlayAlphaLabel = (TextView)view.findViewById(R.id.settings_text_overlay_alpha);
        screenshotDirButton = (LinearLayout)view.findViewById(R.id.settings_screenshot_dir);
        screenshotDirLabel = (TextView)view.findViewById(R.id.settings_screenshot_dir_text);
        nukeDatabaseButton = (LinearLayout)view.findViewById(R.id.nuke_database);
        downloadSpritesButton = (LinearLayout)view.findViewById(R.id.settings_download_sprites);
        spritesReadyIcon = (ImageView)view.findViewById(R.id.settings_download_sprites_successful);
        versionLabel = (TextView)view.findViewById(R.id.version_number);
        websiteLocationCheckBox = (CheckBox)view.findViewById(R.id.settings_website_location_checkbox);
        ocrEnButton = (TextView)view.findViewById(R.id.settings_download_ocr_en);
        ocrEsButton = (TextView)view.findViewById(R.id.settings_download_ocr_es);
        ocrFrButton = (TextView)view.findViewById(R.id.settings_download_ocr_fr);
        ocrItButton = (TextView)view.findViewById(R.id.settings_download_ocr_it);
        ocrDeButton = (TextView)view.findViewById(R.id.settings_download_ocr_de);



        // The application context is passed so the store does not depend on the activity's
        // lifetime.
        prefStore = new PreferenceStore(getActivity().getApplicationContext());
        pokeboxDatabase = new PokemonDatabase(getActivity());

        // All saved states are restored before any listener is attached, so restoring does not
        // write preferences back or trigger restartFloatingHead; moving the listener setup above
        // these lines would restart the overlay each time the screen opens.
        overlayAdjustCheckBox.setChecked(prefStore.getBoolean("overlayadjusted",false));
        deleteOriginalCheckBox.setChecked(prefStore.getBoolean("DELETE_ORIGINAL_SCREENSHOT", false));
        deleteAfterAddingCheckBox.setChecked(prefStore.getBoolean("DELETE_AFTER_ADDING", false));
        // seek bars start at 30, so progress is stored with an offset of 30
        floatingSizeSeekBar.setMax(70);
        // Worked example: with no stored size the default 85 gives progress 55 on a 0..70 bar, and
        // the label shows 85; the usable size range is therefore 30 to 100.
        floatingSizeSeekBar.setProgress(prefStore.getInt("CHATHEAD_DEFAULT_SIZE", 85)-30);
        floatingSizeLabel.setText(String.valueOf(prefStore.getInt("CHATHEAD_DEFAULT_SIZE", 85)));
        floatingAlphaSeekBar.setMax(70);
        // The stored alpha is a float from 0.3 to 1.0 and is scaled to a percentage first: the
        // default 1f becomes 100, then progress 70, the bar's maximum, while the label shows 100.
        floatingAlphaSeekBar.setProgress((int)(prefStore.getFloat("CHATHEAD_DEFAULT_ALPHA",1f)*100)-30);
        floatingAlphaLabel.setText(String.valueOf((int)(prefStore.getFloat("CHATHEAD_DEFAULT_ALPHA",1f)*100)));
        overlayAlphaSeekBar.setMax(70);
        overlayAlphaSeekBar.setProgress((int)(prefStore.getFloat("OVERLAY_DEFAULT_ALPHA",1f)*100)-30);
        overlayAlphaLabel.setText(String.valueOf((int)(prefStore.getFloat("OVERLAY_DEFAULT_ALPHA",1f)*100)));
        // A null value means no folder has been chosen yet, which the label shows as "--".
        String directory = prefStore.getString("Screenshot_Directory",null);
        if(directory==null){
            screenshotDirLabel.setText("--");
        }
        else{
            screenshotDirLabel.setText(directory);
        }


        removeAdsLayout.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // The row has no logic of its own; the host decides
                                                   // how the remove-ads screen is shown.
                                                   getContract().showRemoveAds();
                                               }
                                           }
        );



        overlayAdjustCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                             @Override
                                                             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                 // Every toggle, on or off, is saved and then
                                                                 // followed by a full overlay restart, so the change
                                                                 // takes effect without reopening the overlay.
                                                                 prefStore.putBoolean("overlayadjusted", isChecked);
                                                                 restartFloatingHead();
                                                                 Toast.makeText(getActivity(), "Overlay adjustment toggled", Toast.LENGTH_SHORT).show();
                                                             }
                                                         }
        );

        deleteOriginalCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                              @Override
                                                              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                  // This flag and the one below are only saved; they
                                                                  // do not restart the overlay.
                                                                  prefStore.putBoolean("DELETE_ORIGINAL_SCREENSHOT", isChecked);
                                                              }
                                                          }
        );

        deleteAfterAddingCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                                 @Override
                                                                 public void onCheckedChanged(CompoundButton buttonView,
                                                                                              boolean isChecked) {
                                                                     prefStore.putBoolean("DELETE_AFTER_ADDING", isChecked);
                                                                 }
                                                             }
        );


        floatingSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                           @Override
                                                           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                               // While dragging, only the label changes; the
                                                               // preference and the overlay restart wait for
                                                               // onStopTrackingTouch, so a drag causes one restart
                                                               // instead of one per step.
                                                               floatingSizeLabel.setText(String.valueOf(progress+30));
                                                           }

                                                           @Override
                                                           public void onStartTrackingTouch(SeekBar seekBar) {

                                                           }

                                                           @Override
                                                           public void onStopTrackingTouch(SeekBar seekBar) {
                                                               // The 30 offset is added back before saving;
                                                               // progress 55 stores a size of 85.
                                                               int size = seekBar.getProgress()+30;
                                                               prefStore.putInt("CHATHEAD_DEFAULT_SIZE", size);
                                                               restartFloatingHead();
                                                           }
                                                       }

        );

        floatingAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                            @Override
                                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                                floatingAlphaLabel.setText(String.valueOf(progress+30));
                                                            }

                                                            @Override
                                                            public void onStartTrackingTouch(SeekBar seekBar) {

                                                            }

                                                            @Override
                                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                                                // The cast to float before the division keeps the
                                                                // fraction; progress 45 gives (45 + 30) / 100 =
                                                                // 0.75f, whereas integer division would give 0.
                                                                float alpha = ((float)seekBar.getProgress() + 30)/100;
                                                                prefStore.putFloat("CHATHEAD_DEFAULT_ALPHA", alpha);
                                                                restartFloatingHead();
                                                            }
                                                        }
        );

        overlayAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                           @Override
                                                           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                               overlayAlphaLabel.setText(String.valueOf(progress + 30));
                                                           }

                                                           @Override
                                                           public void onStartTrackingTouch(SeekBar seekBar) {

                                                           }

                                                           @Override
                                                           public void onStopTrackingTouch(SeekBar seekBar) {
                                                               // Same mapping as the floating alpha bar: progress
                                                               // 0..70 stores 0.3f..1.0f.
                                                               float alpha = ((float) seekBar.getProgress()+30)/100;
                                                               prefStore.putFloat("OVERLAY_DEFAULT_ALPHA", alpha);
                                                               restartFloatingHead();
                                                           }
                                                       }

        );

        screenshotDirButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {

                                                       // Without read permission the tap only asks for it
                                                       // (code 11) and opens nothing, so the user has to
                                                       // tap again after granting, because
                                                       // onRequestPermissionsResult ignores code 11.
                                                       if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                                               == PackageManager.PERMISSION_GRANTED) {
                                                           if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                   != PackageManager.PERMISSION_GRANTED) {
                                                               // The write request does not block this handler; the
                                                               // picker below opens in the same tap while the
                                                               // permission prompt is pending.
                                                               requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                                                           }

                                                           FragmentManager fm = getActivity().getSupportFragmentManager();

                                                           // The picker is stored in filePicker so the
                                                           // selection callback can close it.
                                                           filePicker = ImagePickerDialog.newInstance(231312, 5980181, null);
                                                           filePicker.show(fm, "this");

                                                       }else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                                                   }
                                               }
        );

        nukeDatabaseButton.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      // A confirmation step guards the delete, because the
                                                      // database wipe cannot be undone.
                                                      AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                                      dialog.setTitle("Delete Pokebox Database").setMessage("This will erase all your saved " +
                                                              "Pokemon.\n!!This is irreversible!!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                      // The database is emptied first, then two broadcasts
                                                                      // tell listening parts of the app to refresh their
                                                                      // counts.
                                                                      pokeboxDatabase.deleteAll();
                                                                      // Each broadcast has its own try block, so a failure
                                                                      // sending the first one does not stop the second.
                                                                      try {
                                                                          context.sendBroadcast(new Intent().setAction("UPDATE_POKEBALLS_FLOATING"));
                                                                      } catch (Exception e) {
                                                                      }
                                                                      try {
                                                                          context.sendBroadcast(new Intent().setAction("UPDATE_POKEBALLS"));
                                                                      } catch (Exception e) {
                                                                      }

                                                                  }
                                                              }
                                                      ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {

                                                          }
                                                      });

                                                      // Cancel has an empty handler; the builder's default
                                                      // behaviour closes the dialog without changing
                                                      // anything.
                                                      dialog.create().show();

                                                  }
                                              }
        );

        downloadSpritesButton.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         // Same permission flow as the screenshot folder row:
                                                         // no read permission means only a request (code 11)
                                                         // and no dialog on this tap.
                                                         if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                                                 == PackageManager.PERMISSION_GRANTED) {
                                                             if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                     != PackageManager.PERMISSION_GRANTED) {
                                                                 requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                                                             }

                                                             AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                                             dialog.setTitle("Download Pokemon Pictures").setMessage("Do you want to download Pokemon pictures?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                         @Override
                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                             // Only enqueues the download; unzipping and the
                                                                             // ready icon are handled later by the receiver
                                                                             // registered in onResume.
                                                                             downloadSprites();

                                                                         }
                                                                     }
                                                             ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(DialogInterface dialog, int which) {

                                                                 }
                                                             });

                                                             dialog.create().show();
                                                         }else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                                                     }
                                                 }
        );
        // Each button is bound to one file name under tessdata; updateOcrStatus checks the same
        // five names, so adding a language means changing both places.
        setupLanguageButton(ocrEnButton, "eng.traineddata");
        setupLanguageButton(ocrEsButton, "spa.traineddata");
        setupLanguageButton(ocrFrButton, "fra.traineddata");
        setupLanguageButton(ocrItButton, "ita.traineddata");
        setupLanguageButton(ocrDeButton, "ger.traineddata");


        versionLabel.setText("1.9.3.3");
        // The saved state is restored before the click listener is attached; setChecked does not
        // fire an OnClickListener anyway.
        websiteLocationCheckBox.setChecked(prefStore.getBoolean("LOCATION_STATUS", false));
        websiteLocationCheckBox.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                                                   != PackageManager.PERMISSION_GRANTED) {
                                                               // The checkbox keeps its toggled state for now;
                                                               // onRequestPermissionsResult sets the final state
                                                               // and saves the preference only when the permission
                                                               // is granted.
                                                               requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 20);
                                                           }else{
                                                               // By the time onClick runs, the CheckBox has already
                                                               // toggled itself, so its state is the user's choice.
                                                               prefStore.putBoolean("LOCATION_STATUS", websiteLocationCheckBox.isChecked());



                                                           }
                                                       }
                                                   }
        );

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 20 (location) gets a response; codes 11 and 12 from the storage requests go to
        // default, so those buttons must be tapped again after granting.
        switch (requestCode) {
            case 20: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first element.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the preference is forced to true, whatever the checkbox showed when
                    // the request started.
                    websiteLocationCheckBox.setChecked(true);
                    prefStore.putBoolean("LOCATION_STATUS", true);

                }else{
                    // On denial the checkbox is unticked and the stored preference is left as it
                    // was.
                    websiteLocationCheckBox.setChecked(false);
                }
                break;
            }
            default: break;
        }
    }


    /**
     * Precondition: filePicker must have been created by the screenshot directory row, since it is
     * dismissed here without a null check.
     */
    public void setScreenshotDirectory(File file){
        // The full path string is stored, and the label is updated to match the value that
        // onCreateView will restore next time.
        prefStore.putString("Screenshot_Directory", file.getPath());
        screenshotDirLabel.setText(file.getPath());
        Toast.makeText(getActivity(), "Screenshot directory set", Toast.LENGTH_SHORT).show();
        filePicker.dismiss();

    }

    public void downloadSprites() {
        // The download is handed to the system DownloadManager, so it continues outside this
        // fragment and is reported by a broadcast when it completes.
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse("https://www.download-host.example/pokemonsprites.zip"));
        // The folder is created first so the download destination under the external files
        // directory exists.
        File dir = new File(context.getExternalFilesDir(null).getPath()
                +File.separator + "pokemonsprites");
        dir.mkdirs();

        // The destination is pokemonsprites/pokemonsprites.zip inside the app's external files
        // directory, the same file that unzipSprites opens and deletes.
        request.setDescription("Downloading sprites")
                .setTitle("Downloading...")
                .setDestinationInExternalFilesDir(getActivity(), null,
                        "/pokemonsprites/pokemonsprites.zip");
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE);

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id returned by enqueue is not kept; completion is detected by the receiver
        // registered in onResume.
        manager.enqueue(request);
        Toast.makeText(getActivity(), "Downloading file...", Toast.LENGTH_SHORT).show();

    }


    /**
     * The file name is final so the anonymous click and dialog handlers below can capture it.
     */
    private void setupLanguageButton(TextView button, final String language) {
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Without read permission the tap only requests it (code
                                          // 11); no dialog appears until the user taps again.
                                          if(android.support.v4.app.ActivityCompat.checkSelfPermission
                                                  (getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                              requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                                          }else{
                                              if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                      != PackageManager.PERMISSION_GRANTED) {
                                                  requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                                              }

                                              // This path matches the destination used by
                                              // downloadLanguageFile and the files checked by
                                              // updateOcrStatus.
                                              final File file = new File(getActivity().getExternalFilesDir(null).getPath()
                                                      +File.separator+"tessdata"+File.separator +
                                                      language);
                                              // The button works as a toggle: an existing file
                                              // offers deletion, a missing one offers a download.
                                              if(file.exists()){
                                                  AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                                  dialog.setTitle("Delete").setMessage("Do you want to delete this language file?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  // After a delete the colours are repainted at once,
                                                                  // because no download broadcast will arrive to do
                                                                  // it.
                                                                  file.delete();
                                                                  updateOcrStatus();
                                                              }
                                                          }
                                                  ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {

                                                      }
                                                  });
                                                  dialog.create().show();
                                              }else{
                                                  AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                                  dialog.setTitle("Download").setMessage("Download this language file?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  // After a download the colours change only when the
                                                                  // completion broadcast reaches the receiver.
                                                                  downloadLanguageFile(language);
                                                              }
                                                          }
                                                  ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {

                                                      }
                                                  });
                                                  dialog.create().show();
                                              }

                                          }
                                      }
                                  }
        );
    }

    /**
     * The file name is appended to a fixed base address and reused unchanged as the local file
     * name under tessdata.
     */
    public void downloadLanguageFile(String language) {
        String url = "https://www.download-host.example/tessdata/" + language;
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        File dir = new File(context.getExternalFilesDir(null).getPath()
                +File.separator + "tessdata");
        // Creates tessdata before enqueueing so the destination directory exists.
        dir.mkdirs();

        request.setDescription("Downloading recognition files")
                .setTitle("Downloading...")
                .setDestinationInExternalFilesDir(getActivity(), null,
                        "/tessdata/"+language);
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE);

        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(getActivity(), "Downloading file...", Toast.LENGTH_SHORT).show();

    }

    /**
     * Green means the language file is present and red means it is absent; existence is the only
     * test, so a partly written file still shows green.
     */
    private void updateOcrStatus(){

        // Each of the five files is checked on its own, so any mix of installed languages is shown
        // correctly.
        if(new File(getActivity().getExternalFilesDir(null).getPath()+File.separator+
                "tessdata"+File.separator +
                "eng.traineddata").exists()){
            ocrEnButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green));

        }else{
            ocrEnButton.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        }

        if(new File(getActivity().getExternalFilesDir(null).getPath()+File.separator+
                "tessdata"+File.separator +
                "ita.traineddata").exists()){
            ocrItButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green));

        }else{
            ocrItButton.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        }

        if(new File(getActivity().getExternalFilesDir(null).getPath()+File.separator+
                "tessdata"+File.separator +
                "fra.traineddata").exists()){
            ocrFrButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green));

        }else{
            ocrFrButton.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        }

        if(new File(getActivity().getExternalFilesDir(null).getPath()+File.separator+
                "tessdata"+File.separator +
                "spa.traineddata").exists()){
            ocrEsButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green));

        }else{
            ocrEsButton.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        }

        if(new File(getActivity().getExternalFilesDir(null).getPath()+File.separator+
                "tessdata"+File.separator +
                "ger.traineddata").exists()){
            ocrDeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green));

        }else{
            ocrDeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        }
    }



    /**
     * Restarts the overlay so new size, alpha or adjustment settings take effect.
     */
    private void restartFloatingHead() {
        // The three bars are disabled first so no further slider change can start a second restart
        // while this one is pending.
        floatingSizeSeekBar.setEnabled(false);
        floatingAlphaSeekBar.setEnabled(false);
        overlayAlphaSeekBar.setEnabled(false);
        // The stop is sent as a broadcast to the overlay; the start comes later through the host
        // Listener.
        context.sendBroadcast(new Intent().setAction("STOP_FLOATING_HEAD"));
        // give the floating head time to stop before starting it again
        new Handler().postDelayed(new Runnable() {
            // A field initializer runs when the Runnable is built, so the Listener is looked up
            // now rather than when run fires 600 ms later.
            Listener listener = getContract();
            @Override
            public void run() {
                // The bars are re-enabled only after startOverlay returns normally; any exception
                // from it is swallowed.
                try {
                listener.startOverlay();
                floatingSizeSeekBar.setEnabled(true);
                floatingAlphaSeekBar.setEnabled(true);
                overlayAlphaSeekBar.setEnabled(true);
                }catch (Exception ignored){}
                // The reference is cleared after the single run so the Runnable no longer holds
                // the host.
                listener = null;
            }
        }, 600);

    }

    /**
     * Unpacks a downloaded pokemonsprites.zip into the sprites folder, then deletes the zip.
     */
    private void unzipSprites() {
        // Uses the same folder and zip name that downloadSprites writes to.
        File dir = new File(getActivity().getExternalFilesDir(null), "pokemonsprites");
        File zip = new File(dir, "pokemonsprites.zip");
        // If the zip does not exist, for example after a language download completes, opening it
        // throws FileNotFoundException, which is an IOException, so the call does nothing.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // getNextEntry returns null after the last entry, which ends the loop; directory
            // entries are skipped.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    // Only the last path segment of each entry name is kept, so nested entries are
                    // written directly into the sprites folder and entries with the same name
                    // overwrite each other.
                    try (FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()))) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the current entry, which ends this loop
                        // and moves to the next entry.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
            // The zip is deleted only after every entry has been extracted; an IOException midway
            // leaves it in place.
            zip.delete();
        } catch (IOException ignored) {
        }
    }

    private void updateSpritesStatus(){

        // The presence of this one file is taken as the sign that all sprites are ready.
        if(new File(getActivity().getExternalFilesDir(null).getPath()+File.separator+
                "pokemonsprites"+File.separator +
                "xxx1.png").exists()){
            spritesReadyIcon.setVisibility(View.VISIBLE);
            // Debug log only; it does not affect the displayed status.
            Log.d("SettingsFragment", "refreshPokemonDownloads: ");
        }else{
            spritesReadyIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // super.onResume runs first, as the fragment lifecycle requires.
        super.onResume();
        // The receiver is registered on every onResume() call and removed in onPause(). It refreshes the status
        // for any completed download, because it does not check the download id.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // File work runs only with read permission; without it the broadcast is ignored
                // and the status stays as it was.
                if(android.support.v4.app.ActivityCompat.
                        checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    // Unzipping runs before the status refresh so the ready icon reflects the
                    // files just extracted.
                    unzipSprites();
                    updateOcrStatus();
                    updateSpritesStatus();
                }
            }
        };
        // Registered only while resumed; a download that finishes while the screen is paused is
        // not unzipped until another completion broadcast arrives.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The status is refreshed on every resume, so files added or removed while away are shown
        // correctly.
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            updateOcrStatus();
            updateSpritesStatus();
        }else{
            // Without permission the files cannot be checked, so the sprite icon is hidden and the
            // OCR colours keep their layout defaults.
            spritesReadyIcon.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The unregister is wrapped in a try so that an exception from unregisterReceiver does not
        // escape onPause().
        try {
            // Pairs with the registration in onResume.
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignored){
    }

    }

    /**
     * The hosting activity implements this; startOverlay is called by restartFloatingHead and
     * showRemoveAds by the remove-ads row.
     */
    public interface Listener{
        void startOverlay();
        void showRemoveAds();
    }

}
