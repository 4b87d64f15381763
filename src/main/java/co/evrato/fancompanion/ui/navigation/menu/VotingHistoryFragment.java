/*
 * Shows a screen with a button that opens a problem-report child fragment and a list of log
 * entries taken once from TectonicLogManager. onViewCreated sizes the buttons for tablets, wires
 * the report button, stores the log array in the logs field and attaches the adapter. The adapter
 * reads that array in reverse index order and renders each JSON object as "Key: value" lines
 * through formatEntry and capitalizeKey. closeReportProblemFragment removes the child fragment
 * that the report button stored in childFragment.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;

import com.tectonicinteractive.android.sdk.TectonicLogManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingHistoryFragment extends Fragment
{
  /**
   * Assigned in onViewCreated and read by the adapter's getCount and getItem, so the adapter must
   * not be queried before that assignment.
   */
  private JSONArray logs;
  /**
   * Holds the report fragment currently shown so closeReportProblemFragment can remove that exact
   * instance; null when none is shown.
   */
  private Fragment childFragment;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_voting_history, container, false);
  }
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    Button reportButton = view.findViewById(R.id.button_report);
    Button restoreButton = view.findViewById(R.id.button_restore_purchase);
    // On tablets both buttons get the same fixed width from one dimension and the root gets a
    // tablet background; the casts assume both buttons sit inside a RelativeLayout.
    if (RMApplication.isTablet) {
      RelativeLayout.LayoutParams params;
      params = (RelativeLayout.LayoutParams) reportButton.getLayoutParams();
      params.width = getResources().getDimensionPixelSize(R.dimen.tablet_medium_ad_width);
      reportButton.setLayoutParams(params);
      params = (RelativeLayout.LayoutParams) restoreButton.getLayoutParams();
      params.width = getResources().getDimensionPixelSize(R.dimen.tablet_medium_ad_width);
      restoreButton.setLayoutParams(params);
      view.setBackgroundResource(R.drawable.app_bg_tablet);
    }

    reportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Each click creates a fresh fragment that replaces whatever is in the container, and the
        // field is overwritten with it.
        childFragment = new ReportProblemFragment();
        getChildFragmentManager().beginTransaction()
            .replace(R.id.child_fragment_container, childFragment,
                     ReportProblemFragment.class.getSimpleName()).commitAllowingStateLoss();
      }
    });
    reportButton.setText(AppSettings.getString("report_a_problem_button"));

    /*
      voting debug list
     */
    ListView historyList = view.findViewById(R.id.history_list);
    // Fetched only here, so entries logged afterwards appear only when the view is created again.
    logs = TectonicLogManager.getInstance().getLogs();
    // Set after logs is assigned, because getCount dereferences logs as soon as the list asks for
    // it.
    historyList.setAdapter(adapter);


    // Let the root view take the focus.
    view.setFocusableInTouchMode(true);
    view.requestFocus();
  }


  /**
   * Builds one "Key: value" line per key in the order JSONObject.keys returns them; for
   * {"vote":"A","error":"false"} the result is "Vote: A". Exceptions propagate to getView, which
   * shows a fallback text instead.
   */
  private String formatEntry (JSONObject jsonObject) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (Iterator iter = jsonObject.keys(); iter.hasNext(); ) {
      String key = (String)iter.next();
      String value = jsonObject.getString(key);

      // an "error" entry is shown only when it is not "false"
      if (!key.equals("error") || (key.equals("error") && !value.equals("false"))) {
        sb.append(capitalizeKey(key)).append(": ").append(value).append("\n");
      }
    }
    // Drops the final newline; an object with no shown keys yields an empty string.
    if (sb.toString().endsWith("\n")) {
      sb.setLength(sb.length() - 1);
    }

    return sb.toString();
  }

  /**
   * Cached in each row's tag so a recycled row reuses its TextView without another findViewById.
   */
  static class ViewHolder {
    private TextView logText;
  }

  private BaseAdapter adapter = new BaseAdapter() {
    @Override
    public int getCount()
    {
      return logs.length();
    }

    @Override
    public Object getItem(int position)
    {
      try {
        // Positions are mirrored: with 5 logs, position 0 reads index 4 and position 4 reads index
        // 0. A JSONException yields null, which getView skips.
        return logs.getJSONObject(getCount() - 1 - position);
      }
      catch (JSONException e) {
        return null;
      }
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null) {
        convertView = View.inflate(getActivity(), R.layout.voting_history_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.logText = convertView.findViewById(R.id.log_row);
        convertView.setTag(holder);
      }

      JSONObject item = (JSONObject) getItem(position);
      ViewHolder holder = (ViewHolder) convertView.getTag();

      // A null item leaves the row's text as it already was.
      if (item != null) {
        try {
          holder.logText.setText(formatEntry(item));
        }
        catch (Exception e) {
          holder.logText.setText("Can't read this log entry" + (e != null ? "\n" + e.getMessage() : ""));
        }
      }

      return convertView;
    }
  };

  private String capitalizeKey(String key)
  {
    if (TextUtils.isEmpty(key))
      return key;
    // Upper-cases only the first character, so "vote" becomes "Vote" and "myKey" becomes "MyKey".
    return key.substring(0, 1).toUpperCase() + key.substring(1);
  }

  public void closeReportProblemFragment()
  {
    if (childFragment != null) {
      // Clearing the field afterwards makes repeated calls do nothing.
      getChildFragmentManager().beginTransaction().remove(childFragment).commit();
      childFragment = null;
    }

  }
}
