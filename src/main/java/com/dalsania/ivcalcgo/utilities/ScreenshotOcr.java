/*
 * Reads a game screenshot's HP, CP, stardust and name with Tesseract OCR and turns them into
 * CalcEntry candidates. ocrFile measures a uniform bottom band and crops fixed screen fractions
 * scaled by that ratio. It cleans each OCR string and then probes level markers for near-white
 * pixels, passing each hit to lookupPokemon. recognize runs one file on the calling thread.
 * ocrFiles starts one OcrTask per file, and the tasks share the counters, results and language
 * fields until sendResultsToFragment sees every file finished. setListener has to come before
 * ocrFiles, because the listener is called without a null check.
 */
package com.dalsania.ivcalcgo.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class ScreenshotOcr {
    private Context context;
    private String language;
    private PreferenceStore settings;

    /**
     * totalCount counts every file passed to ocrFiles, including nulls. finishedCount counts files
     * whose entries are in results, plus skipped nulls. startedCount counts tasks past Tesseract
     * setup and is raised from worker threads under a lock.
     */
    private int totalCount;
    private int finishedCount;
    private int startedCount;
    /**
     * One inner list per completed file, appended in completion order rather than input order;
     * null input files add nothing.
     */
    private ArrayList<ArrayList<CalcEntry>> results;
    private File screenshotDir;

    /**
     * onProgress receives startedCount at the time of each publish; onComplete receives the shared
     * results list once all files are counted.
     */
    public interface OcrListener{
        void onProgress(int numsent);
        void onComplete(ArrayList<ArrayList<CalcEntry>> entries);

    }

    private OcrListener listener;

    /**
     * Builds the Screenshots folder under the app's external files directory; the preference is
     * written only on the call that actually creates the folder, so an existing folder leaves the
     * setting untouched.
     */
    private ScreenshotOcr(Context context){
        this.context = context;
        this.settings = new PreferenceStore(context);



        screenshotDir = new File(context.getExternalFilesDir(null) + File.separator + "Screenshots");
        if(!screenshotDir.exists()){
            if(screenshotDir.mkdirs()){
                //if the directory is newly created, then set it as the default save location for screenshots
                settings.putString("SCREENSHOT_COPY_FOLDER", screenshotDir.getPath());
            }
        }
    }

    /**
     * Each call builds a fresh instance with its own counters and listener; nothing is shared
     * between instances.
     */
    public static ScreenshotOcr getInstance(Context context){
        return new ScreenshotOcr(context);

    }

    /**
     * Gives every task its own new thread, so all files in a batch are processed at once instead
     * of one after another.
     */
    class PerTaskExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            Thread t = new Thread(command);
            t.start();
        }
    }

    /**
     * Synchronous path: no progress is published, no counter changes and no JPEG copy is written,
     * though the result still names the copy path. A null file, an unreadable image or any
     * Exception from ocrFile gives null.
     */
    public OcrResult recognize(File screenshot, int trainerLevel){
        language = settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "blah");
        if (screenshot != null){
            try{
                return ocrFile(screenshot, true, trainerLevel, null);
            }
            catch (Exception e){
                return null;
            }
        }
        else return null;
    }

    /**
     * Resets the batch state, so a second call while tasks from the first are still running would
     * mix their counts and results.
     */
    public void ocrFiles(ArrayList<File> files){
        finishedCount = 0;
        startedCount = 0;
        totalCount = files.size();
        results = new ArrayList<>();
        language = settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "blah");
        Log.d("OCR", "useOCR: " + language);
        PerTaskExecutor executor = new PerTaskExecutor();
        for(File file : files){
            // Null entries are counted as finished without starting a task, so totalCount can
            // still be reached.
            if(file == null){
                finishedCount++;
                continue;
            }
            new OcrTask().executeOnExecutor(executor, file);
        }
        // With no task started, every file is already counted as finished.
        sendResultsToFragment();
    }

    /**
     * Uses one Tesseract instance per call for all four text regions, so each setImage replaces
     * the previous image. task is only used when synchronous is false.
     */
    private OcrResult ocrFile(File screenshot, boolean synchronous, int level, OcrTask task){
        try {


            String filepath = screenshot.getPath();
            TessBaseAPI baseApi = new TessBaseAPI();
            // "blah" is the default when no language preference is stored; in that case init is
            // skipped and the API is used uninitialised.
            if (!language.equals("blah")) {
                baseApi.init(context.getExternalFilesDir(null).getPath(), language, 0);
            }
            // Restricts recognition to letters, digits, slash and the gender signs, with French
            // adding its accented letters; other language codes get no whitelist.
            switch (language){
                case "eng":
                    baseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/♀♂");
                    break;
                case "spa":
                    baseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/♀♂");
                    break;
                case "fra":
                    baseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÀàÂâÆæÇçÉéÈèÊêËëÎîÏïÔôŒœÙùÛûÜüŸÿ0123456789/♀♂");
                    break;
                case "ita":
                    baseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/♀♂");
                    break;
                case "ger":
                    baseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/♀♂");
                    break;
            }
            Log.d("OCR", "useOCR: init");

            // Counted under this instance's lock because several task threads run ocrFile at once;
            // the publish then hands the count to the listener on the UI thread.
            if(!synchronous){
                synchronized (this) {
                    startedCount +=1;
                }
                task.requestProgress();
            }

            BitmapRegionDecoder decoder;
            try{
                // A file the decoder cannot open ends the Tesseract instance and returns null,
                // which processFile turns into a blank entry.
                decoder =  BitmapRegionDecoder.newInstance(filepath, false);
                if (decoder == null){
                    baseApi.end();
                    return null;
                }
            }
            catch (Exception e){
                baseApi.end();
                return null;
            }

            int height = decoder.getHeight();
            int width = decoder.getWidth();

            boolean hasNavBar ;
            double navBarRatio = 1;

            // Get height bitmap of the screenshot bottom
            Bitmap NavBarStrip = decoder.decodeRegion(new Rect(0, (height/6)*5, width, height), null);
            // Samples three rows (2, 12 and 22 pixels above the bottom) in two columns of the
            // bottom sixth: x = 2 and x = strip height minus 10.
            int sample1 = NavBarStrip.getPixel(2, NavBarStrip.getHeight() - 2);
            int sample2 = NavBarStrip.getPixel(2, NavBarStrip.getHeight() - 12);
            int sample3 = NavBarStrip.getPixel(2, NavBarStrip.getHeight() - 22);
            int sample4 = NavBarStrip.getPixel(NavBarStrip.getHeight() - 10, NavBarStrip.getHeight() - 2);
            int sample5 = NavBarStrip.getPixel(NavBarStrip.getHeight() - 10, NavBarStrip.getHeight() - 12);
            int sample6 = NavBarStrip.getPixel(NavBarStrip.getHeight() - 10, NavBarStrip.getHeight() - 22);

            // The bottom counts as a nav bar only if all six samples are within tolerance 5 of
            // each other, i.e. a uniform band. With tolerance 5 the limit is 75 summed squared
            // channel differences.
            hasNavBar = colorsClose(sample1, sample2, 5) && colorsClose(sample1, sample3, 5) &&
                    colorsClose(sample4, sample5, 5) && colorsClose(sample4, sample6, 5) &&
                    colorsClose(sample1, sample4, 5);


            Log.d("OCR", "Has Nav Bar " + hasNavBar);
            // Walks up each column two rows at a time and stops at the first pair of pixels two
            // rows apart that differ beyond tolerance 8; that row marks the top of the band.
            if(hasNavBar){
                int point1 = NavBarStrip.getHeight();
                int point2 = NavBarStrip.getHeight();
                for(int y = point1 -1; y >= 2; y-=2 ){
                    if(!colorsClose(NavBarStrip.getPixel(5, y), NavBarStrip.getPixel(5, y-2), 8)){

                        point1 = y;
                        break;

                    }
                }
                for(int z = point2 - 1; z >= 2; z-=2){


                    if(!colorsClose(NavBarStrip.getPixel(NavBarStrip.getWidth() - 9, z), NavBarStrip.getPixel(NavBarStrip.getWidth() - 9, z-2), 8)){
                        point2 = z;
                        break;
                    }
                }

                // Both columns must find the same edge. With height 1920 the strip is 320 tall; an
                // edge at row 200 gives a 120-pixel band and a ratio of 1 − 120/1920 = 0.9375.
                // That ratio shrinks every crop's vertical position.
                if(point1 == point2){
                    navBarRatio = 1 - ((double) (NavBarStrip.getHeight() - point1)/height);
                }
                else{
                    navBarRatio = 1;
                }
                Log.d("OCR", "useOCR: has Nav Bar " + hasNavBar + " p1 " + point1 + " p2 " + point2 + navBarRatio);


            }
            NavBarStrip.recycle();

            /*
            Get the HP String
            */

            Bitmap HPBitmap = decoder.decodeRegion(new Rect((int) ((double) width*0.34),
                    (int) Math.round(0.52344*height*navBarRatio),
                    (int) ((double) width*0.66),
                    (int) Math.round(0.55744*height*navBarRatio)), null).copy(Bitmap.Config.ARGB_8888, true);

            // The crop above covers 34–66% of the width and 52.344–55.744% of the scaled height.
            // For 1080×1920 with ratio 1 that is x 367–712 and y 1005–1070. It is enlarged 1.5×
            // before OCR.
            String HPStr = "";
            try{
                HPBitmap = scaleBitmap(HPBitmap, HPBitmap.getWidth() * 1.5f, HPBitmap.getHeight() * 1.5f);

                baseApi.setImage(HPBitmap);
            }
            catch(Exception e){
                baseApi.clear();
            }
            // If setImage failed, the API was cleared first, and the null check below turns a
            // missing result into an empty string.
            HPStr = baseApi.getUTF8Text();
            Log.d("OCR", "useOCR HPStr : " + HPStr);
            if (HPStr == null){
                HPStr = "";
            }
            HPBitmap.recycle();
            HPBitmap = null;

            int HP = -1;
            // For Spanish and Italian the "PS" label is removed and S read as 3 only when "PS"
            // appears; other languages treat every S as 3.
            if(language.equals("spa") || language.equals("ita")) {
                if(HPStr.contains("PS")) {
                    HPStr = HPStr.replace("PS", "").replace("S","3");
                }
            }
            else{
                HPStr = HPStr.replace("S", "3");
            }


            // The number after the first slash is taken. "52/52" gives 52; text without a slash,
            // or ending in a slash (split drops the empty tail, so index 1 throws), leaves HP at
            // -1.
            if (HPStr.contains("/")){

                try{
                    HP = Integer.parseInt(HPStr.split("/")[1].replace("Z", "2")
                            .replace("B", "8").replace("O", "0").replace("l", "1")
                            .replaceAll("[^0-9]", ""));

                }

                catch (Exception e){

                }

            }
            Log.d("OCR", "useOCR HP : " + HP);

            /*
            Get the cp string
            */
            Bitmap cpBitmap = decoder.decodeRegion(new Rect(
                    (int) ((double) width*0.29),
                    (int) Math.round(0.0625*height*navBarRatio),
                    (int) ((double) width*0.65),
                    (int) Math.round(0.11289*height*navBarRatio)), null).copy(Bitmap.Config.ARGB_8888, true);

            String cpstr;
            // The crop was copied as a mutable ARGB_8888 bitmap because replaceBackground writes
            // pixels back into it.
            try{

                // keep only the near-white text, then enlarge it for OCR
                replaceBackground(cpBitmap, Color.WHITE, Color.BLACK, 4);
                cpBitmap = scaleBitmap(cpBitmap, cpBitmap.getWidth() * 2.0f, cpBitmap.getHeight() * 2.0f);
                baseApi.setImage(cpBitmap);
            }
            catch(Exception e){
                baseApi.clear();
            }

            cpstr = baseApi.getUTF8Text();
            Log.d("OCR", "useOCR cpStr: " + cpstr);
            if (cpstr == null){
                cpstr = "";
            }
            else{
                // Common letter misreads are mapped to digits and everything else is stripped, so
                // cpstr holds only digits and may be empty.
                cpstr = cpstr
                        .replace("Z", "2")
                        .replace("S", "3")
                        .replace("O", "0")
                        .replace("l", "1")
                        .replaceAll("[^0-9]","");
            }
            cpBitmap.recycle();
            cpBitmap = null;

            // Besides the full number, up to two shorter readings are kept, without the first one
            // or two digits. "71234" gives cp 71234, altcp 1234 and altcp2 234; "12" gives only cp
            // 12.
            int cp = -1;
            int altcp = -1;
            int altcp2 = -1;

            try{
                cp = Integer.parseInt(cpstr);
            }
            catch (Exception e){}

            if(cpstr.length() >= 3){
                try{
                    altcp = Integer.parseInt(cpstr.substring(1));
                }
                catch (Exception e){
                    // cpstr is all digits, so a substring can only fail to parse by overflowing
                    // int; cp is then discarded as well.
                    cp = -1;
                }
            }

            if(cpstr.length() >= 4){
                try{
                    altcp2 = Integer.parseInt(cpstr.substring(2));
                }
                catch (Exception e){
                    cp = -1;
                }
            }

            Log.d("OCR", "useOCR altCP strings: " + cpstr +" " + cp + " " + altcp + " " + altcp2);

            /*
            Get the dust string
            */

            Bitmap dustBitmap = decoder.decodeRegion(new Rect(
                    (int) Math.round((double) width*(0.5+(0.05*navBarRatio))),
                    (int) Math.round(0.79414*height*navBarRatio),
                    (int) Math.round((double) width*(0.5+(0.183333*navBarRatio))),
                    (int) Math.round(0.82734*height*navBarRatio)
            ), null).copy(Bitmap.Config.ARGB_8888, true);
            // The crop's horizontal offsets from the centre are also scaled by the ratio. For
            // 1080×1920 with ratio 1 it spans x 594–738 and y 1525–1588, and it is not enlarged.
            String dustStr;
            try{

                baseApi.setImage(dustBitmap);
            }
            catch(Exception e){
                baseApi.clear();
            }
            dustStr = baseApi.getUTF8Text();
            dustBitmap.recycle();
            dustBitmap = null;
            int dust = -1;
            try {
                // A null OCR result makes replace throw, which the catch absorbs, leaving dust at
                // -1, as an empty digit string does.
                dust = Integer.parseInt(
                        dustStr
                                .replace("Z", "2")
                                .replace("O", "0")
                                .replace("l", "1")
                                .replaceAll("[^0-9]",""));

            }
            catch(Exception E){

            }
            Log.d("OCR", "useOCR: " + dustStr);
            /*
            Get the pokemon name string
            */


            Bitmap nameBitmap = decoder.decodeRegion(new Rect(
                    (int) Math.round((double) width / 2),
                    (int) Math.round(0.72890*height*navBarRatio),
                    (int) Math.round((double) width*0.9),
                    (int) Math.round(0.75312*height*navBarRatio)),
                    null).copy(Bitmap.Config.ARGB_8888, true);


            // The name crop covers the right half up to 90% of the width and 72.89–75.312% of the
            // scaled height, and is enlarged 2×.
            String nameStr;
            try{
                nameBitmap = scaleBitmap(nameBitmap, nameBitmap.getWidth() * 2.0f, nameBitmap.getHeight() * 2.0f);
                baseApi.setImage(nameBitmap);
            }
            catch(Exception e){
                baseApi.clear();
            }
            nameStr = baseApi.getUTF8Text();
            Log.d("OCR", "useOCR nameStr: " + nameStr);
            if (nameStr == null){
                nameStr = "";
            }
            nameBitmap.recycle();
            nameBitmap = null;

            // For English, digits misread inside a name become letters, and whitespace and the
            // word "candy" in any case are removed.
            String pokemonName = nameStr
                    .replace("0", "O")
                    .replace("8", "B")
                    .replace("2", "Z")
                    .replace("1", "I")
                    .replace("l", "I")
                    .replace("5", "S")
                    .replaceAll("\\s+","")
                    .replaceAll("(?i)candy","");
            // These languages rebuild the name from the raw OCR text, so the digit-to-letter fixes
            // above are not applied to them; German also drops every non-word character.
            switch(language){
                case "spa":
                    pokemonName = nameStr.replaceAll("\\s+","")
                            .replaceAll("(?i)caramelos","");
                    break;
                case "fra":
                    pokemonName = nameStr.replaceAll("\\s+","")
                            .replaceAll("(?i)bonbons","");
                    break;
                case "ita":
                    pokemonName = nameStr.replaceAll("\\s+","")
                            .replaceAll("(?i)caramelle","");
                    break;
                case "ger":
                    pokemonName = nameStr.replaceAll("\\s+","")
                            .replaceAll("(?i)bonbon","")
                            .replaceAll("\\W","");
                    break;
            }

            // Names containing punctuation are replaced outright with their full spelling, since
            // OCR output has had spaces stripped.
            if (pokemonName.toLowerCase().contains("farfet")){
                pokemonName = "Farfetch'd";
            }
            if (pokemonName.toLowerCase().contains("mime")){
                if (language.equals("fra")) {
                    pokemonName = "M. Mime";
                }
                else {
                    pokemonName = "Mr. Mime";
                }
            }


            // A bounds-only decode reads the image height without allocating pixels.
            BitmapFactory.Options optionsForHeightWidth = new BitmapFactory.Options();
            optionsForHeightWidth.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, optionsForHeightWidth);
            int origheight = optionsForHeightWidth.outHeight;

            //now decode into smaller bitmap to save time
            BitmapFactory.Options optionsdecode = new BitmapFactory.Options();

            // Images 1600 pixels tall or more are decoded at half size in each dimension, so a
            // 1080×1920 image becomes 540×960.
            if(origheight < 1600){
                optionsdecode.inSampleSize = 1;

            }
            else{
                optionsdecode.inSampleSize = 2;

            }
            Bitmap photo = BitmapFactory.decodeFile(filepath,optionsdecode);

            // After a real decode the options hold the sampled size, which matches photo, so
            // marker coordinates fit getPixel.
            int width2 = optionsdecode.outWidth;
            int height2 = optionsdecode.outHeight;



            // if the name has nidora and is white, then nidoranF. else nidoranM
            if(pokemonName.toLowerCase().contains("nidora")){
                // The Nidoran forms share a name; the colour of a central patch of the photo
                // decides between them.
                if(isLightImage(photo)){
                    pokemonName = "NidoranF";
                }
                else{
                    pokemonName = "NidoranM";
                }

            }

            Log.d("OCR", "useOCR pokemonName: " + pokemonName);

            // The copy path is built in both modes, but the file is only written on the
            // asynchronous path.
            File photocopy = new File(screenshotDir, screenshot.getName()+".jpg" );

            // The saved copy is the possibly downsampled photo at JPEG quality 65; write or close
            // failures are only logged.
            if(!synchronous){

                FileOutputStream photocopyOutputStream = null;
                Log.d("OCR", "useOCR: startsavingphoto");
                try {
                    photocopyOutputStream = new FileOutputStream(photocopy);

                    photo.compress(Bitmap.CompressFormat.JPEG, 65, photocopyOutputStream);
                } catch (Exception e) {
                    Log.d("OCR", "useOCR photocopy: " + e.getMessage());
                }
                finally{
                    if(photocopyOutputStream != null){
                        try {
                            photocopyOutputStream.close();
                        } catch (IOException e) {
                            Log.d("OCR", "useOCR photocopy: " + e.getMessage());
                        }
                    }
                }
                Log.d("OCR", "useOCR: finishsavingphoto");
            }



            // One timestamp is shared by every entry from this screenshot and by the OcrResult.
            long start = System.currentTimeMillis();
            ArrayList<CalcEntry> screenshotResults = new ArrayList<>();

            // Markers depend on the dust value's curve, the nav-bar ratio and the sampled image
            // size.
            ArrayList<AngleMarker> markers = AngleMarker.createForLevels(Pokemon.getCurve(dust), navBarRatio, width2, height2);
            for(AngleMarker marker : markers){
                Log.d("OCR", "useOCR: " + marker.level + " " + marker.pokemonLevel + pokemonName);
                // Limit markers skip this log line, since their next and far points are not
                // checked in createEntry.
                if(!marker.isLimit) {
                    Log.d("OCR", "useOCR: " + isNearWhite(photo.getPixel(marker.startX, marker.startY)) + isNearWhite(photo.getPixel(marker.nextX, marker.nextY)) + isNearWhite(photo.getPixel(marker.farX, marker.farY)) + "");
                }
                CalcEntry createdEntry = createEntry(photo, marker, level, pokemonName, HP, cp, dust, photocopy, screenshot, start);
                if(createdEntry != null){

                    screenshotResults.add(createdEntry);
                }
            }

            // Passes run in the order cp, altcp, altcp2, and each runs only if all earlier passes
            // produced no entry, so the first CP reading that matches wins.
            if(screenshotResults.size() == 0 && altcp != -1){
                // retry with the CP read without its first digit
                for(AngleMarker marker : markers){
                    CalcEntry createdEntry = createEntry(photo, marker, level, pokemonName, HP, altcp, dust, photocopy, screenshot, start);
                    if(createdEntry != null){

                        screenshotResults.add(createdEntry);
                    }
                }
            }

            if(screenshotResults.size() == 0 && altcp2 != -1){
                // retry with the CP read without its first two digits
                for(AngleMarker marker : markers){
                    CalcEntry createdEntry = createEntry(photo, marker, level, pokemonName, HP, altcp2, dust, photocopy, screenshot, start);
                    if(createdEntry != null){

                        screenshotResults.add(createdEntry);
                    }
                }
            }

            photo.recycle();
            photo = null;
            decoder.recycle();
            baseApi.end();
            baseApi = null;
            // The level reported in OcrResult comes from the dust table; if that lookup fails for
            // any reason, including dust -1, it stays at 1.
            int pokelevel = 1;
            try{
                pokelevel = (Integer) Pokemon.getStats(dust).get(1);
            }
            catch (Exception e){

            }


            // cp and both alternates are returned as read, whichever of them produced the entries.
            return new OcrResult(pokemonName, pokelevel, cp, altcp, altcp2, HP, dust, screenshotResults, screenshot, photocopy, start);

        }
        catch(Throwable e){
            throw e;
        }
    }



    /**
     * Returns an entry only when the marker's arc point shows the level indicator and the lookup
     * finds at least one match. Otherwise it returns null.
     */
    private CalcEntry createEntry(Bitmap photo, AngleMarker marker, int level, String pokemonName, int HP, int cP, int dust, File screenshotCopy, File screenshotRef, long savetime){

        int levelIndex = 1;

        String copyPath = "";
        if(screenshotCopy != null){
            copyPath = screenshotCopy.getPath();
        }

        String imagePath = "";

        if(screenshotRef != null){
            imagePath = screenshotRef.getPath();
        }



        // A positive trainer level restricts checks to markers of that level; zero or negative
        // accepts markers of any level.
        if(level > 0 && level == marker.level){

            CalcEntry result = null;

            // A start point that is not near white rejects the marker.
            if(!(isNearWhite(photo.getPixel(marker.startX, marker.startY)))){

            }
            else if(marker.isLimit || ((isNearWhite(photo.getPixel(marker.nextX, marker.nextY)) && !(isNearWhite(photo.getPixel(marker.farX, marker.farY)))))){

                // Converts the marker's level to an index: a pokemonLevel of 20 gives 39.
                levelIndex = (int) (((marker.pokemonLevel) * 2) - 1);
                result = lookupPokemon(pokemonName, HP, cP, dust, levelIndex, marker.level, copyPath,
                        imagePath, savetime);

                // lookupPokemon never returns null, so the filter is on its Pokemon and match
                // count.
                if(result.pokemon == null || result.pokemon.getMatchCount() <= 0){
                    result = null;

                }
            }

            return result;

        }
        else if(level <= 0){

            // Same start, next and far test as above: accepted on a limit marker, or when next is
            // near white and far is not.
            CalcEntry result = null;
            if(!(isNearWhite(photo.getPixel(marker.startX, marker.startY)))){
            }
            else if(marker.isLimit || ((isNearWhite(photo.getPixel(marker.nextX, marker.nextY)) && !(isNearWhite(photo.getPixel(marker.farX, marker.farY)))))){
                levelIndex = (int) (((marker.pokemonLevel) * 2) - 1);


                result = lookupPokemon(pokemonName, HP, cP, dust, levelIndex, marker.level,
                        copyPath, imagePath, savetime);
                if(result.pokemon == null || result.pokemon.getMatchCount() <= 0){
                    result = null;
                }
            }
            return result;
        }
            // Reached only when a positive trainer level differs from this marker's level.
            return null;

    }

    /**
     * Returns a new bitmap and leaves the input as it is. Filtering is off, so pixels are repeated
     * rather than blended.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The factors are target over source size: a 200×40 crop scaled to 300×60 gives 1.5 on
        // both axes.
        matrix.postScale(newWidth / width, newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * @param CP may be -1
     * @param dust may be -1
     */
    public CalcEntry lookupPokemon(String name, int HP, int CP, int dust, int levelIndex, int trainerLevel, String copyPath, String originalPath, long time){
        // Tries the OCR name first. If it yields zero matches, tries the names of the related ids
        // one by one in the configured language.
        String TAG = "OCR";
        Pokemon entry = null;
        // If the constructor throws, entry stays null, the retry is skipped and the returned
        // CalcEntry holds no Pokemon.
        try {
            entry = new Pokemon(name, HP, CP, dust, false, levelIndex, Appraisal.empty(), copyPath);
            entry.timestamp = System.currentTimeMillis();
        }catch(Exception e){

            Log.d(TAG, "useOCR: "+e.getMessage());
        }
        // Only a Pokemon that was built but matched nothing is retried.
        if(entry != null && entry.getMatchCount() == 0){
            //We failed. Now check all forms of this pokemon.

            final ArrayList<Integer> names = new ArrayList<>();

            for(int i: entry.getPossibleIds()){
                names.add(i);
            }

            // When the species has more than one form, the first index whose key matches and whose
            // form flag is 1 is added as a candidate.
            if (entry.getFormCount() != 1){
                final String key = entry.getKey();
                int formIndex = 0;
                for (int q = 0; q < Pokemon.getNames().length; q++){
                    if (Pokemon.getKeyAt(q).equals(key)){
                        if(Pokemon.getFormFlags()[q] == 1){

                            formIndex = q;
                            break;
                        }
                    }

                }
                // Index 0 is used as the "not found" marker, so a form at index 0 is never added.
                if (formIndex != 0){
                    names.add(formIndex);
                }
            }
            for(int i: names){

                String newname;
                // French and German get localised names; every other language, Spanish and Italian
                // included, uses English names. The default here is "eng", not "blah".
                if(settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "eng").equals("fra")){
                    newname = Pokemon.getFrenchName(i);

                }
                else if(settings.getString("SCREENSHOT_DEFAULT_LANGUAGE", "eng").equals("ger")){
                    newname = Pokemon.getGermanName(i);

                }
                else{
                    newname = Pokemon.getEnglishName(i);
                }
                try {
                    entry = new Pokemon(newname, HP, CP, dust, false, levelIndex, Appraisal.empty(), copyPath);
                    entry.timestamp = System.currentTimeMillis();

                }catch(Exception e){

                    Log.d(TAG, "useOCR: "+e.getMessage());
                }
                // Stops at the first candidate that matches. Otherwise entry ends as the last
                // attempt, or stays as the earlier one if that constructor threw.
                if(entry != null && entry.getMatchCount() > 0){
                    break;
                }
            }
        }


        // Even without a match this returns an entry, possibly with a null Pokemon. Callers check
        // pokemon and the match count.
        return new CalcEntry(
                trainerLevel,
                entry,
                copyPath,
                originalPath,
                time);
    }

    /**
     * Carries one file through ocrFile on its worker thread and delivers its entry list on the UI
     * thread.
     */
    class OcrTask extends AsyncTask<File, Void, ArrayList<CalcEntry>>{

        int trainerLevel;
        @Override
        protected void onPreExecute() {
            // Read when the task is started, before the worker runs; the default 0 lets
            // createEntry accept markers of every level.
            trainerLevel = settings.getInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", 0);


        }

        @Override
        protected ArrayList<CalcEntry> doInBackground(File... files) {

            return processFile(files);


        }

        /**
         * Guarantees a non-empty list for every started file, so each file shows up in results.
         */
        protected ArrayList<CalcEntry> processFile(File... files){


            File screenshot = files[0];

            OcrResult ocrResult = ocrFile(screenshot, false, trainerLevel, this);
            // A file the decoder cannot open gives null; it gets the blank entry below, with the
            // copy path that no copy was written to.
            if(ocrResult == null){
                ocrResult = new OcrResult(null, 1, -1, -1, -1, -1, -1, new ArrayList<CalcEntry>(), screenshot, new File(screenshotDir, screenshot.getName()+".jpg"), System.currentTimeMillis());
            }

            // The blank entry has trainer level 0 and a null Pokemon and marks a screenshot that
            // produced no match.
            if(ocrResult.entries.size() == 0){
                //add a blank calcentry item

                CalcEntry e = new CalcEntry(0, null, ocrResult.savedCopy.getPath(), screenshot.getPath(), ocrResult.timestamp);
                ocrResult.entries.add(e);
            }

            return ocrResult.entries;
        }

        protected void reportProgress(Void... progress){
            // Runs on the UI thread and reads startedCount without the lock that the worker
            // threads use to write it.
            listener.onProgress(startedCount);

        }
        protected void onResults(ArrayList<CalcEntry> entries){
            // Called from onPostExecute, so counting and appending happen on the UI thread one
            // task at a time.
            finishedCount++;
            results.add(entries);
            sendResultsToFragment();

            Log.d("Progress", "doInBackground: Done ");
        }

        /**
         * Exposes publishProgress, which AsyncTask keeps protected, to ocrFile, which holds only a
         * reference to the task.
         */
        public void requestProgress(){
            publishProgress();
        }

        @Override
        protected void onPostExecute(ArrayList<CalcEntry> entries) {
            onResults(entries);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

    }

    /**
     * Returns this so a caller can chain getInstance, setListener and ocrFiles.
     */
    public ScreenshotOcr setListener(OcrListener listener){
        this.listener = listener;
        return this;
    }

    /**
     * level is the level derived from dust, not the trainer level. cpAltA and cpAltB are the CP
     * read without one and two leading digits.
     */
    public class OcrResult{
        public File savedCopy;
        public File screenshot;
        public ArrayList<CalcEntry> entries;
        public String pokemonName, name;
        public int cp, level, dust, hp, cpAltA, cpAltB;
        public long timestamp;

        /**
         * Sets only name; every other field keeps its default.
         */
        public OcrResult(String name){
            this.name = name;
        }

        /**
         * Leaves name null; the Pokemon's name goes in pokemonName.
         */
        public OcrResult(String pokemonName, int level,  int cp, int cpAltA, int cpAltB, int hp, int dust, ArrayList<CalcEntry> entries, File screenshot, File savedCopy, long timestamp){
            this.pokemonName = pokemonName;
            this.level = level;
            this.cp = cp;
            this.cpAltA = cpAltA;
            this.cpAltB = cpAltB;
            this.hp = hp;
            this.dust = dust;
            this.entries = entries;
            this.screenshot = screenshot;
            this.savedCopy = savedCopy;
            this.timestamp = timestamp;
        }
    }


    /**
     * Called once per finished task and once at the end of ocrFiles; it reports only when the
     * finished count equals the batch size.
     */
    private void sendResultsToFragment(){
        Log.d("OCR", "sendToScreenshotFragment: 1");
        if (finishedCount == totalCount){
           Log.d("OCR", "sendToScreenshotFragment: 2");
            listener.onComplete(results);
        }
    }

    /**
     * Replaces, in place, every pixel farther than the tolerance from backgroundColor, so input
     * must be mutable.
     */
    private void replaceBackground(Bitmap input, int backgroundColor, int replacementColor, int tolerance){
        int[] pixels = new int[input.getHeight() * input.getWidth()];
        int w = input.getWidth();
        int h = input.getHeight();
        input.getPixels(pixels, 0, w, 0, 0, w, h);


        // Tolerance 4 gives 48. It is compared below with a plain Euclidean distance, not a
        // squared one as in colorsClose.
        int calculatedtolerance = (int) Math.pow(tolerance, 2) * 3;

        for (int i = 0; i < pixels.length; i++){
            int red = Color.red(pixels[i]);
            int green = Color.green(pixels[i]);
            int blue = Color.blue(pixels[i]);

            // A pixel of (230,230,230) is about 43.3 from white and is kept. (220,220,220) is
            // about 60.6 away and becomes the replacement colour.
            if(Math.sqrt(Math.pow(Color.red(backgroundColor) - red, 2) + Math.pow(Color.green(backgroundColor) -  green, 2) + Math.pow(Color.blue(backgroundColor) - blue, 2)) > calculatedtolerance){
                pixels[i] = replacementColor;
            }
        }
        // The edited pixels are written back to the input bitmap itself.
        input.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Averages green and blue over a patch starting a third across and a quarter down, a third of
     * the width wide and a fifth of the height tall.
     */
    private boolean isLightImage(Bitmap input){



            // The patch is a separate bitmap, recycled as soon as its pixels are copied out.
            Bitmap rectangle = Bitmap.createBitmap(input, input.getWidth()/3, Math.round(input.getHeight()/4), Math.round(input.getWidth()/3), Math.round(input.getHeight()/5));
            int[] pixels = new int[rectangle.getHeight() * rectangle.getWidth()];
            rectangle.getPixels(pixels, 0, rectangle.getWidth(), 0 ,0, rectangle.getWidth(), rectangle.getHeight());
            rectangle.recycle();
            int greentotal = 0;
            int bluetotal = 0;

            for(int p : pixels){
                greentotal += Color.green(p);
                bluetotal += Color.blue(p);
            }
            int blueavg = bluetotal / pixels.length;
            int greenavg = greentotal / pixels.length;

            // Either an average blue of at least 175 or an average green of at least 130 counts as
            // light; red is ignored.
            if(blueavg >= 175){

                return true;
            }
            else if(greenavg >= 130) {
                return true;
            }
            else{
                return false;
            }


        }


    /**
     * The squared distance from white must be at most 2700: 30 below 255 in every channel gives
     * exactly 2700 and passes, and 31 below gives 2883 and fails.
     */
    public boolean isNearWhite(int color){
        if((int) (Math.pow(255 - Color.red(color),2) + Math.pow(255 - Color.blue(color),2) + Math.pow(255 - Color.green(color),2)) <= 2700){
            return true;
        }
        return false;
    }


    /**
     * Colours are close when the summed squared channel differences are at most 3·tolerance².
     * With tolerance 8 the limit is 192.
     */
    public boolean colorsClose(int color1, int color2, int tolerance){
        // For tolerance 8, channels differing by 8 each sum to 192 and pass, while differences of
        // 9 each give 243 and fail.
        return (int) (Math.pow(Color.red(color2) - Color.red(color1),2) + Math.pow(Color.green(color2) - Color.green(color1),2) + Math.pow(Color.blue(color2) - Color.blue(color1),2)) <= Math.pow(tolerance,2) * 3;
    }
}
