/*
 * Lists every Pokédex entry in a RecyclerView, one row per dex number. Each row shows a sprite, a
 * zero-padded number, a name chosen by device language, and one or two type badges. Adapter
 * position p stands for dex number p + 1 throughout, which is why every lookup adds one and the
 * row count excludes index 0 of the name table. Whether sprites may be read from storage is
 * decided once, in the constructor.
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
import com.dalsania.ivcalcgo.utilities.Pokemon;
import com.dalsania.ivcalcgo.utilities.TypeTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class PokedexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private File spriteDir;
    private AdapterView.OnItemClickListener clickListener;
    boolean storageGranted;
    private DecimalFormat idFormat;

    public PokedexAdapter(Context context) {
        this.context = context;
        spriteDir = new File(context.getExternalFilesDir(null), "pokemonsprites");
        // Computed once, so a storage permission granted later has no effect until a new adapter
        // is created.
        storageGranted = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Pads numbers to three digits, e.g. 7 becomes 007 while 151 stays 151.
        idFormat=new DecimalFormat("000");
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.clickListener = listener;

    }

    public class PokedexViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image;
        private TextView name;
        private TypeTextView type1View;
        private TypeTextView type2View;
        private View rootView;

        public PokedexViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.fragment_pokedex_recyclerview_image);
            name = (TextView) view.findViewById(R.id.fragment_pokedex_recyclerview_text);
            type1View=(TypeTextView) view.findViewById(R.id.fragment_pokedex_recyclerview_type1);
            type2View=(TypeTextView) view.findViewById(R.id.fragment_pokedex_recyclerview_type2);
            rootView=view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
                clickListener.onItemClick(null, v, getLayoutPosition(), 0L);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PokedexViewHolder) holder, position);
    }

    public PokedexViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fragment_pokedex, parent, false);

        return new PokedexViewHolder(v);
    }

    public void bindViewHolder(PokedexViewHolder holder, int position) {

        // Position 0 maps to dex number 1, so the file for position 24 is named after number 25.
        File image = new File(spriteDir, Pokemon.getSpriteName(position + 1)+".png");
        if (storageGranted && image.exists()) {
            // Load the downloaded sprite from external storage
            Glide.with(context).load(image).centerCrop().crossFade().into(holder.image);

        } else {
            holder.image.setImageResource(R.drawable.xxx1);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // French and German devices use their own name tables, indexed by dex number like the
        // default table, and any other language gets the default names. For position 0 the text is
        // #001 followed by the name at index 1.
        if (Locale.getDefault().getLanguage().equals("fr")){
            holder.name.setText("#"+idFormat.format(position+1) +" "+ Pokemon.getFrenchNames()[position + 1]);
        }else if (Locale.getDefault().getLanguage().equals("de")){
            holder.name.setText("#"+idFormat.format(position+1) +" "+ Pokemon.getGermanNames()[position + 1]);
        }else{
            holder.name.setText("#"+idFormat.format(position+1) +" "+ Pokemon.getNames()[position + 1]);
        }

        int[] types = Pokemon.getTypes(position + 1);
        holder.type1View.setType(types[0],3,13);
        // Single-type species hide the second badge. Both branches set visibility because recycled
        // holders keep the previous row's setting.
        if (types.length>1) {
            holder.type2View.setVisibility(View.VISIBLE);
            holder.type2View.setType(types[1],3,13);
        }else{
            holder.type2View.setVisibility(View.GONE);
        }
        // The tag holds the dex number. The clicked view handed to the listener is this root, so
        // the listener can read the number from it.
        holder.rootView.setTag(position + 1);
    }

    @Override
    public int getItemCount() {
        // Index 0 of the name table is unused; entries start at dex number 1
        return Pokemon.getNames().length-1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
