/*
 * Feeds a RecyclerView of saved Pokémon groups, with one card per group showing its nickname and
 * species sprite. The constructor fixes the sprite folder and calls loadPokemons, which takes the
 * GroupList instance and reorders it through sortPokemons by the stored sort preference before
 * notifying the view. Binding reads groups by adapter position, so positions refer to the list
 * order after the last sort. Taps and long presses on a card go to listeners set from outside,
 * along with the card's layout position.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.PokemonGroup;

import java.io.File;
import java.util.Collections;

public class PokeboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private GroupList groups;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;
    private PreferenceStore prefs;
    /**
     * App-specific external files folder holding downloaded sprites, one PNG per species named by
     * Pokemon.getSpriteName.
     */
    private File spriteDir;


    public PokeboxAdapter(Context context){
        this.context=context;
        prefs=new PreferenceStore(context);
        spriteDir=new File(context.getExternalFilesDir(null), "pokemonsprites");
        loadPokemons();
    }

    /**
     * Reports clicks through the outer adapter's listener fields, so listeners set after holders
     * exist still take effect.
     */
    public class PokeboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView image;
        private final TextView nickname;

        PokeboxViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.pokeball_image);
            nickname = (TextView) view.findViewById(R.id.pokeball_nickname);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener!=null){
                // Parent is passed as null and id as 0, so listeners must rely only on the view
                // and the position.
                clickListener.onItemClick(null, v, getLayoutPosition(), 0L);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener !=null){
                longClickListener.onItemLongClick(null,v,getLayoutPosition(),0L);
            }
            // Returns true even when no listener is set, so every long press is consumed and never
            // also fires a click.
            return true;
        }
    }

    public PokeboxViewHolder createHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_pokebox_cardview, parent, false);

        return new PokeboxViewHolder(v);
    }

    /**
     * Takes the list from GroupList.getInstance(), then sorts it in place and refreshes the whole
     * view through sortPokemons.
     */
    public void loadPokemons() {
        groups= GroupList.getInstance();
        sortPokemons();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.clickListener=listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
        this.longClickListener=listener;
    }

    public void bindViewHolder(PokeboxViewHolder holder, int position){
        PokemonGroup group = groups.get(position);
        holder.nickname.setText(group.getNickname());

        // The sprite path depends only on species, so two groups of the same species share one
        // file.
        File image=new File(spriteDir, Pokemon.getSpriteName(group.getSpeciesId())+".png");

        // Checked on every bind, so a permission granted while the screen is open takes effect on
        // the next bind.
        int permissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE);


        if (permissionCheck == PackageManager.PERMISSION_GRANTED && image.exists()){
            // Load the downloaded sprite from external storage
            Glide.with(context).load(image).centerCrop().crossFade().into(holder.image);
        }else{
            // Used when storage can't be read or when no sprite file exists for the species.
            holder.image.setImageResource(R.drawable.xxx1);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    }



    /**
     * Sorts groups in place with the comparator matching the POKEBOX_SORT_ORDER preference. A
     * missing or unrecognised value leaves the current order unchanged. notifyDataSetChanged runs
     * in every case, so the view refreshes even when nothing was sorted.
     */
    public void sortPokemons() {
        String sortOrder=prefs.getString("POKEBOX_SORT_ORDER",null);
        if (sortOrder!=null) {
            switch (sortOrder){
                case "SORT_ALPHA_ASC":
                    Collections.sort(groups, new GroupList.NameAscComparator());
                    break;
                case "SORT_ALPHA_DESC":
                    Collections.sort(groups, new GroupList.NameDescComparator());
                    break;
                case "SORT_NUMERICAL_ASC":
                    Collections.sort(groups, new GroupList.SpeciesIdAscComparator());
                    break;
                case "SORT_NUMERICAL_DESC":
                    Collections.sort(groups, new GroupList.SpeciesIdDescComparator());
                    break;
                case "SORT_IV_ASC":
                    Collections.sort(groups, new GroupList.AverageAscComparator());
                    break;
                case "SORT_IV_DESC":
                    Collections.sort(groups, new GroupList.AverageDescComparator());
                    break;
                case "SORT_TIME_ASC":
                    Collections.sort(groups, new GroupList.IdAscComparator());
                    break;
                case "SORT_TIME_DESC":
                    Collections.sort(groups, new GroupList.IdDescComparator());
                    break;
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PokeboxViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
