package co.evrato.fancompanion.ui.misc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;

/**
 * The filter panel over the latest grid: "all" (no tag) and the contestants shown in the filter.
 * Picking one goes to HomeActivity.setTag, which filters the grid and closes the panel; the close
 * view calls HomeActivity.onCloseFilter from the layout.
 */
public class FilterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        LinearLayout items = view.findViewById(R.id.filter_items);

        addItem(inflater, items, AppSettings.getString("default_contestant_filter_label"), null);
        for (AppSettings.Contestant contestant : AppSettings.getContestants()) {
            if (contestant.show_in_filter) {
                addItem(inflater, items, contestant.name, contestant.tag);
            }
        }
        return view;
    }

    private void addItem(LayoutInflater inflater, LinearLayout items, String name, final String tag) {
        TextView item = (TextView) inflater.inflate(R.layout.view_filter_item, items, false);
        item.setText(name);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).setTag(tag);
            }
        });
        items.addView(item);
    }
}
