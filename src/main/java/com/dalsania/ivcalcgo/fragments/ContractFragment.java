/*
 * Fragment base class that exposes its host, cast to T, through getContract between onAttach and
 * onDetach, and keeps the attaching context in a public field.
 */
package com.dalsania.ivcalcgo.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

public class ContractFragment<T> extends Fragment {

    public Context context;


    // Host activity, viewed as the contract type; set on attach, cleared on detach
    private T contract;

    public T getContract() {
        return contract;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            contract = (T) context;
        } catch (ClassCastException e) {
            throw new IllegalStateException("Activity does not implement Contract");
        }

        try {
            this.context = context;
        } catch (Exception e) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, getContract returns null and the fragment no longer references the host.
        contract = null;
    }
}
