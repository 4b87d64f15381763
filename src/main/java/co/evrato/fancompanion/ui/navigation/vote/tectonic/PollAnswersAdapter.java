/*
 * Supplies one pager page per poll answer, each a VoteContestantFragment showing that answer's
 * picture after UrlTools.fixUrl rewrites its URL. Because getItemPosition returns POSITION_NONE,
 * every notifyDataSetChanged makes the pager drop its pages and rebuild them from the current
 * list.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import co.evrato.fancompanion.model.Answer;
import co.evrato.mercury.tools.UrlTools;

import java.util.List;

public class PollAnswersAdapter extends FragmentStatePagerAdapter {
    /**
     * Stored as passed in and read on every getCount and getItem call, so it must not be null.
     */
    private List<Answer> answers;

    public PollAnswersAdapter(FragmentManager fm, List<Answer> answers) {
        super(fm);
        this.answers = answers;
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public Fragment getItem(int position) {
        return VoteContestantFragment.newInstance(UrlTools.fixUrl(answers.get(position).answersPicURL));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + position;
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are recreated whenever the data set changes
        return POSITION_NONE;
    }

}
