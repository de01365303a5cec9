/*
 * Shows the species list in a vertical RecyclerView and reports the species the user taps.
 * onCreateView inflates the layout, sets the toolbar title, builds a PokedexAdapter and forwards
 * each row click to the host's onSpeciesClicked through getContract().
 */
package com.dalsania.ivcalcgo.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.screenshot.PokedexAdapter;

public class PokedexFragment extends ContractFragment<PokedexFragment.PokedexListener> {




    /**
     * The arguments bundle is empty.
     */
    public static PokedexFragment newInstance() {

        PokedexFragment fragment = new PokedexFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    RecyclerView pokedexList;
    PokedexAdapter adapter;
    Toolbar toolbar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_pokedex, container, false);
        pokedexList = (RecyclerView)rootView.findViewById(R.id.pokedex_recyclerview);
        adapter = new PokedexAdapter(getActivity());

        toolbar = ((Toolbar)rootView.findViewById(R.id.toolbar));
        toolbar.setTitle("Pokedex");


        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The species id comes from the tapped row's tag, not from the position; the cast
                // assumes the adapter has tagged every row with an Integer.
                int clickedSpeciesId = (int)view.getTag();
                getContract().onSpeciesClicked(clickedSpeciesId);

            }
        });


        pokedexList.setLayoutManager(new LinearLayoutManager(context));
        pokedexList.setAdapter(adapter);


        return rootView;
    }





    public interface PokedexListener {

        /**
         * The value passed is the species id taken from the view tag.
         */
        void onSpeciesClicked(int speciesId);
    }
}
