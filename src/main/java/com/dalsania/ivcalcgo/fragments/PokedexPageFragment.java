/*
 * Shows one species' dex page: its evolution chain split into up to three tiers with candy costs,
 * a locale-dependent title, the sprite, types with a matching header color, quick and charge
 * moves, and the weaknesses and resistances worked out from the type chart. newInstance stores the
 * species number, a mode and a list of Pokemon in the arguments. onCreateView reads them back,
 * binds every view, then calls refreshView, which fills the page. setPokemonNumber calls
 * refreshView again on the same views to show another species. Two mode values add a header card
 * for single or batch adding, and evolution taps and cancel taps go to the listener returned by
 * getContract.
 */
package com.dalsania.ivcalcgo.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.MoveRepository;
import com.dalsania.ivcalcgo.utilities.Move;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.TypeTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The type parameter makes getContract return a PokedexPageListener, so the click handlers below
 * can call its two callbacks directly.
 */
public class PokedexPageFragment extends ContractFragment<PokedexPageFragment.PokedexPageListener> {

    /**
     * Created in onCreateView before the first refreshView, which calls loadMoves on it.
     */
    private MoveRepository moveRepository;
    /**
     * Pattern "0.0#" keeps one to two decimals, so 0.5 prints "0.5", 0.25 prints "0.25" and 2
     * prints "2.0".
     */
    private DecimalFormat multiplierFormat;
    /**
     * Pattern "000" zero-pads to three digits, so 7 prints "007" and 150 prints "150".
     */
    private DecimalFormat numberFormat;

    private FrameLayout mainLayout;
    private TextView titleText;
    private ImageView pokemonImage;
    private TypeTextView type1View;
    private TypeTextView type2View;
    private View headerColorView;

    // Moves and type effectiveness
    private LinearLayout quickMovesLayout;
    private LinearLayout chargeMovesLayout;
    private LinearLayout weakToLayout;
    private LinearLayout resistToLayout;

    // Evolution tiers
    private LinearLayout tier1InsertLayout;
    private RelativeLayout tier2ArrowLayout;
    private TextView tier2CandyText;
    private LinearLayout tier2Layout;
    private LinearLayout tier2InsertLayout;
    private RelativeLayout tier3ArrowLayout;
    private TextView tier3CandyText;
    private LinearLayout tier3Layout;
    private LinearLayout tier3InsertLayout;

    /**
     * The species refreshView draws; only setPokemonNumber and onCreateView change it.
     */
    int pokemonNumber;
    /**
     * Compared against two fixed values in onCreateView; any other value shows the plain page with
     * no add header.
     */
    private int mode;
    /**
     * Single add mode reads only element 0; batch mode walks every element.
     */
    private ArrayList<Pokemon> pokemonToAdd;

    // Add Mode Views
    private TextView batchNumberText;
    private TextView batchFamiliesText;
    private ImageView addCardImage;
    private TextView addCardTitle;
    private TextView addCardCp;
    private TextView addCardHp;
    private TextView addCardStardust;
    private TextView addCardIv;
    private ImageButton cancelButton;

    /**
     * The keys written here must match the ones onCreateView reads back, or it gets default zero
     * values and a null list.
     */
    public static PokedexPageFragment newInstance(int pokemonNumber, int mode, ArrayList<Pokemon> pokemonToAdd) {
        PokedexPageFragment frag = new PokedexPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POKEMON_NUMBER", pokemonNumber);
        bundle.putInt("MODE", mode);
        bundle.putSerializable("POKEMONTOADD", pokemonToAdd);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Expects a PNG named by Pokemon.getSpriteName inside "pokemonsprites" under the app's
     * external files directory. If read permission is missing or the file does not exist, the
     * bundled drawable is shown instead; otherwise Glide loads the file with center crop and a
     * cross-fade. Uses the inherited context field.
     */
    private void loadSprite(int pokemonNumber, ImageView imageView){
        File folder = new File(context.getExternalFilesDir(null), "pokemonsprites");
        File file = new File(folder, Pokemon.getSpriteName(pokemonNumber) + ".png");

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || !file.exists()){
            imageView.setImageResource(R.drawable.xxx1);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            Glide.with(context).load(file)
                    .centerCrop().crossFade()
                    .into(imageView);
        }
    }


    /**
     * This runs again through setPokemonNumber on views that are already built. Every container is
     * cleared and the tiers, arrows and candy texts are made visible again first, or a previous
     * species' cards and hidden states would remain.
     */
    private void refreshView(){
        tier1InsertLayout.removeAllViews();
        tier2InsertLayout.removeAllViews();
        tier3InsertLayout.removeAllViews();
        tier2Layout.setVisibility(View.VISIBLE);
        tier3Layout.setVisibility(View.VISIBLE);
        tier2ArrowLayout.setVisibility(View.VISIBLE);
        tier2CandyText.setVisibility(View.VISIBLE);
        tier3ArrowLayout.setVisibility(View.VISIBLE);
        tier3CandyText.setVisibility(View.VISIBLE);
        chargeMovesLayout.removeAllViews();
        quickMovesLayout.removeAllViews();
        weakToLayout.removeAllViews();
        resistToLayout.removeAllViews();
        type2View.setVisibility(View.VISIBLE);

        // LOAD ALL RELATED EVOLUTIONS
        String mainlineEvolutionGroup = Pokemon.getEvolutionGroup(pokemonNumber);
        // Parallel lists: the same index gives a species number, its tier and its candy value.
        // Scanning from index 1 makes each array index a species number, and the current species
        // is included because it shares its own group.
        ArrayList<Integer> relatedEvolutions = new ArrayList<>();
        ArrayList<Integer> relatedEvoTiers = new ArrayList<>();
        ArrayList<Integer> relatedEvoCandy = new ArrayList<>();
        for (int i=1; i< Pokemon.getEvolutionGroups().length; i++){
            if (Pokemon.getEvolutionGroups()[i].equals(mainlineEvolutionGroup)){
                relatedEvolutions.add(i);
                relatedEvoTiers.add(Pokemon.getEvolutionTiers()[i]);
                relatedEvoCandy.add(Pokemon.getEvolutionCandy()[i]);
            }
        }

        // INITIALISE AND INSERT RELATED EVOLUTIONS VIEW
        for (int i=0; i<relatedEvoTiers.size(); i++){
            View cardView = View.inflate(context, R.layout.adhoc_evolution_cardview, null);
            // Final so the anonymous click listener can capture it.
            final int evolutionNumber = relatedEvolutions.get(i);
            ImageView imageView = (ImageView) cardView.findViewById(R.id.fragment_pokedex_evolution_card_image);
            loadSprite(evolutionNumber, imageView);

            // French and German locales get the localized names; every other language falls back
            // to English.
            if (Locale.getDefault().getLanguage().equals("fr"))
                ((TextView) cardView.findViewById(R.id.fragment_pokedex_evolution_card_text)).setText(Pokemon.getFrenchName(evolutionNumber));
            else if (Locale.getDefault().getLanguage().equals("de"))
                ((TextView) cardView.findViewById(R.id.fragment_pokedex_evolution_card_text)).setText(Pokemon.getGermanName(evolutionNumber));
            else ((TextView) cardView.findViewById(R.id.fragment_pokedex_evolution_card_text)).setText(Pokemon.getEnglishName(evolutionNumber));
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host decides what to do with the tapped species, for example calling
                    // setPokemonNumber on this fragment.
                    getContract().onEvolutionClicked(evolutionNumber);
                }
            });

            switch (relatedEvoTiers.get(i)){
                // This addView overload takes an index, not layout params; MATCH_PARENT is -1, and
                // index -1 appends the card at the end, so cards keep scan order.
                case 1: tier1InsertLayout.addView(cardView,ViewGroup.LayoutParams.MATCH_PARENT);
                    tier2CandyText.setText(relatedEvoCandy.get(i) + " Candy");
                    break;
                case 2: tier2InsertLayout.addView(cardView,ViewGroup.LayoutParams.MATCH_PARENT);
                    tier3CandyText.setText(relatedEvoCandy.get(i) + " Candy");
                    break;
                case 3: tier3InsertLayout.addView(cardView,ViewGroup.LayoutParams.MATCH_PARENT);
                    break;
                default: break;
            }
        }

        // Tiers with no species are hidden along with their arrows. The start of refreshView makes
        // them visible again, so a longer chain shown later reappears.
        if (!relatedEvoTiers.contains(3)){
            tier3Layout.setVisibility(View.GONE);
            tier3ArrowLayout.setVisibility(View.GONE);
        }if (!relatedEvoTiers.contains(2)){
            tier2Layout.setVisibility(View.GONE);
            tier2ArrowLayout.setVisibility(View.GONE);
        }

        // LOAD NAME
        if (Locale.getDefault().getLanguage().equals("fr"))
            titleText.setText("#" + numberFormat.format(pokemonNumber) + "\n" + Pokemon.getFrenchName(pokemonNumber));
        else if (Locale.getDefault().getLanguage().equals("de"))
            titleText.setText("#" + numberFormat.format(pokemonNumber) + "\n" + Pokemon.getGermanName(pokemonNumber));
        else titleText.setText("#" + numberFormat.format(pokemonNumber) + "\n" + Pokemon.getEnglishName(pokemonNumber));
        // LOAD POKEMON SPRITE FROM APP DATA FOLDER
        loadSprite(pokemonNumber, pokemonImage);

        // LOAD TYPES
        int[] types =  Pokemon.getTypes(pokemonNumber);

        // Only the first type picks the header color. A single-typed species passes -1 with sizes
        // 1f to the second view, which is still visible from the reset above.
        type1View.setType(types[0], 4f, 13f);
        setHeaderColor(types[0]);
        if (types.length > 1)
            type2View.setType(types[1], 4f, 13f);
        else
            type2View.setType(-1, 1f, 1f);

        // LOAD MOVES
        ArrayList<Move>[] movesList = moveRepository.loadMoves(pokemonNumber);
        // loadMoves returns quick moves at index 0 and charge moves at index 1.
        ArrayList<Move> quickMoves = movesList[0];
        ArrayList<Move> chargeMoves = movesList[1];
        for (Move move : quickMoves){
            View cardView = View.inflate(context, R.layout.adhoc_pokedex_move_cardview, null);
            ((TextView) cardView.findViewById(R.id.move_name)).setText(move.getName());
            ((TypeTextView) cardView.findViewById(R.id.move_type)).setType(move.getType(), 4f, 14f);
            ((TextView) cardView.findViewById(R.id.move_power)).setText(String.valueOf(move.getPower()));
            quickMovesLayout.addView(cardView, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        for (Move move : chargeMoves){
            View cardView = View.inflate(context, R.layout.adhoc_pokedex_move_cardview, null);
            ((TextView) cardView.findViewById(R.id.move_name)).setText(move.getName());
            ((TypeTextView) cardView.findViewById(R.id.move_type)).setType(move.getType(), 4f, 14f);
            ((TextView) cardView.findViewById(R.id.move_power)).setText(String.valueOf(move.getPower()));
            chargeMovesLayout.addView(cardView,ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // LOAD TYPE VULN/RESIST
        double[] vulnMultipliers = new double[18];
        Arrays.fill(vulnMultipliers, 1.0);
        for (int i=0; i<Pokemon.getTypes(pokemonNumber).length; i++){
            for (int j=0; j<Pokemon.getTypeChart()[Pokemon.getTypes(pokemonNumber)[i]].length; j++)
                vulnMultipliers[j] *= Pokemon.getTypeChart()[Pokemon.getTypes(pokemonNumber)[i]][j];
        }
        // Products below 1 go to the resist list, above 1 to the weak list, and exactly 1 is shown
        // in neither.
        for (int i=0; i<vulnMultipliers.length; i++){
            if (vulnMultipliers[i] < 1) {
                View cardView = View.inflate(context, R.layout.adhoc_pokedex_vulnresist, null);
                ((TypeTextView) cardView.findViewById(R.id.move_type_damage)).setType(i, 4f, 14f);
                ((TextView) cardView.findViewById(R.id.damage_multiplier)).setText(multiplierFormat.format(vulnMultipliers[i]) + " x");
                resistToLayout.addView(cardView, ViewGroup.LayoutParams.MATCH_PARENT);
            }else if (vulnMultipliers[i] > 1) {
                View cardView = View.inflate(context, R.layout.adhoc_pokedex_vulnresist, null);
                ((TypeTextView) cardView.findViewById(R.id.move_type_damage)).setType(i, 4f, 14f);
                ((TextView) cardView.findViewById(R.id.damage_multiplier)).setText(multiplierFormat.format(vulnMultipliers[i]) + " x");
                weakToLayout.addView(cardView, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Maps type indexes 0 to 17 to color resources. Any other value leaves the background
     * unchanged, so a refresh would keep the earlier species' color.
     */
    private void setHeaderColor(int type){
        switch (type){
            case 0: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_normal));
                break;
            case 1: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_fire));
                break;
            case 2: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_water));
                break;
            case 3: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_electric));
                break;
            case 4: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_grass));
                break;
            case 5: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_ice));
                break;
            case 6: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_fighting));
                break;
            case 7: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_poison));
                break;
            case 8: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_ground));
                break;
            case 9: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_flying));
                break;
            case 10: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_psychic));
                break;
            case 11: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_bug));
                break;
            case 12: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_rock));
                break;
            case 13: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_ghost));
                break;
            case 14: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_dragon));
                break;
            case 15: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_dark));
                break;
            case 16: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_steel));
                break;
            case 17: headerColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.type_fairy));
                break;
        }
    }

    /**
     * Arguments, formats and the repository must exist and every view must be bound before
     * refreshView runs, since it uses all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pokedex_page, container, false);
        pokemonNumber = getArguments().getInt("POKEMON_NUMBER");
        mode = getArguments().getInt("MODE");
        pokemonToAdd = (ArrayList<Pokemon>) getArguments().getSerializable("POKEMONTOADD");

        moveRepository = new MoveRepository(getActivity());
        multiplierFormat = new DecimalFormat("0.0#");
        numberFormat =  new DecimalFormat("000");

        mainLayout = (FrameLayout) rootView.findViewById(R.id.fragment_pokedex_page_main_layout);
        titleText = (TextView) rootView.findViewById(R.id.fragment_pokedex_individual_title);
        pokemonImage = (ImageView) rootView.findViewById(R.id.fragment_pokedex_individual_pokemon_image);
        type1View = (TypeTextView) rootView.findViewById(R.id.fragment_pokedex_type1);
        type2View = (TypeTextView) rootView.findViewById(R.id.fragment_pokedex_type2);

        // Moves and type effectiveness
        quickMovesLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_quick_moves);
        chargeMovesLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_charge_moves);
        weakToLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_weakto);
        resistToLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_resistto);

        // Evolution tiers
        tier1InsertLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_tier1_insert);
        tier2ArrowLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_pokedex_tier2_arrow);
        tier2CandyText = (TextView) rootView.findViewById(R.id.fragment_pokedex_tier2_candy);
        tier2Layout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_tier2);
        tier2InsertLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_tier2_insert);
        tier3ArrowLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_pokedex_tier3_arrow);
        tier3CandyText = (TextView) rootView.findViewById(R.id.fragment_pokedex_tier3_candy);
        tier3Layout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_tier3);
        tier3InsertLayout = (LinearLayout) rootView.findViewById(R.id.fragment_pokedex_tier3_insert);

        headerColorView = rootView.findViewById(R.id.fragment_pokedex_header_color);

        refreshView();

        // Single pokemon add mode
        if (mode == 831092){
            View headerView = View.inflate(context, R.layout.fragments_add_single_header, null);

            mainLayout.addView(headerView, 0);
            addCardTitle = (TextView) rootView.findViewById(R.id.add_pokemon_card_title);
            addCardImage = (ImageView) rootView.findViewById(R.id.add_pokemon_card_image);
            addCardCp = (TextView) rootView.findViewById(R.id.add_pokemon_card_cp);
            addCardHp = (TextView) rootView.findViewById(R.id.add_pokemon_card_hp);
            addCardStardust = (TextView) rootView.findViewById(R.id.add_pokemon_card_stardust);
            addCardIv = (TextView) rootView.findViewById(R.id.add_pokemon_card_IV);
            cancelButton = (ImageButton) rootView.findViewById(R.id.add_pokemon_card_cancel);

            // Needs a non-empty list and a name of at least one character; the name is recased so
            // "PIKACHU" becomes "Pikachu".
            Pokemon pokemonAdd = pokemonToAdd.get(0);
            addCardTitle.setText("Adding " + pokemonAdd.getName().substring(0,1).toUpperCase() +
                    pokemonAdd.getName().substring(1).toLowerCase() + "...");
            loadSprite(pokemonAdd.getSpeciesId(), addCardImage);

            // Zero or negative values print "nil" for CP, HP, stardust and IV.
            if (pokemonAdd.getCp() > 0)
                addCardCp.setText("" + pokemonAdd.getCp());
            else
                addCardCp.setText("nil");

            if (pokemonAdd.getHp() > 0)
                addCardHp.setText("" + pokemonAdd.getHp());
            else
                addCardHp.setText("nil");

            if (pokemonAdd.getStardust() > 0)
                addCardStardust.setText("" + pokemonAdd.getStardust());
            else
                addCardStardust.setText("nil");

            // The cast truncates, so 86.7 shows as "86%".
            if (pokemonAdd.getIvPercent() > 0)
                addCardIv.setText((int) pokemonAdd.getIvPercent() + "%");
            else
                addCardIv.setText("nil");

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling is left entirely to the host through the listener.
                    getContract().onCancelClicked();
                }
            });
        }
        // Batch add mode
        if (mode == 23819280){
            View headerView = View.inflate(context, R.layout.fragments_add_batch_header, null);

            mainLayout.addView(headerView, 0);
            batchNumberText = (TextView) rootView.findViewById(R.id.add_pokemon_batch_number);
            batchFamiliesText = (TextView) rootView.findViewById(R.id.add_pokemon_batch_families);
            // Uses the same cancel id as the single header, so both layouts must define it.
            cancelButton = (ImageButton) rootView.findViewById(R.id.add_pokemon_card_cancel);

            ArrayList<String> families = new ArrayList<>();
            // Keeps first-seen family names without duplicates. Families A, A, B across three
            // Pokemon give "3 Pokemon" and "from 2 families".
            for (Pokemon pokemon : pokemonToAdd){
                if (!families.contains(pokemon.getFamilyName()))
                    families.add(pokemon.getFamilyName());
            }

            batchNumberText.setText(pokemonToAdd.size() + " Pokemon");
            // Uses the singular "family" only for exactly one; zero families, from an empty list,
            // reads "from 0 families".
            if (families.size() == 1)
                batchFamiliesText.setText("from " +  families.size() + " family");
            else
                batchFamiliesText.setText("from " + families.size() + " families");

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContract().onCancelClicked();
                }
            });

        }


        return rootView;
    }

    /**
     * Implemented by the host and reached through getContract. Evolution taps pass a species
     * number; cancel comes from either add header.
     */
    public interface PokedexPageListener {
        void onEvolutionClicked(int pokemonNumber);
        void onCancelClicked();
    }

    /**
     * Must be called only after onCreateView has bound the views, since refreshView uses them. The
     * add-mode header is left as it is.
     */
    public void setPokemonNumber(int pokemonNumber) {
        this.pokemonNumber = pokemonNumber;
        refreshView();
    }

}
