/*
 * Pages a fixed array of contestants, building one VoteContestantFragment per entry from the
 * contestant's image URL as given. It keeps the adapter's default item position, so pages already
 * built are kept rather than recreated when the data set changes.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import co.evrato.fancompanion.model.Contestant;

public class VoteContestantAdapter extends FragmentStatePagerAdapter {

    private Contestant[] contestants;

    /**
     * Visible only inside this package; the array must be non-null because getCount reads its
     * length.
     */
    VoteContestantAdapter(FragmentManager fm, Contestant[] contestants) {
        super(fm);
        this.contestants = contestants;
    }

    @Override
    public int getCount() {
        return contestants.length;
    }

    @Override
    public Fragment getItem(int i) {
        return VoteContestantFragment.newInstance(contestants[i].getImageUrl());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + position;
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

}
