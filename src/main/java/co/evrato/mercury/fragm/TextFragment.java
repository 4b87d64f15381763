/*
 * Builds a fragment whose only view is the inflated TextView, filled with the text from its
 * arguments.
 */
package co.evrato.mercury.fragm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evrato.mercury.R;

/**
 * Shows one text, centred.
 */
public class TextFragment extends Fragment {
    private static final String ARG_TEXT = "text";

    /**
     * The text lives in the arguments Bundle, not a field, so a fragment recreated by the
     * FragmentManager shows it again. A null text shows nothing.
     */
    public static TextFragment newInstance(String text) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        TextFragment fragment = new TextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root has to be a TextView, or this cast fails.
        TextView view = (TextView) inflater.inflate(R.layout.fragment_text, container, false);
        view.setText(getArguments().getString(ARG_TEXT));
        return view;
    }
}
