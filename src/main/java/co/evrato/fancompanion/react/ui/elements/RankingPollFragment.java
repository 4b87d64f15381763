/*
 * Poll view that reuses every PollFragment behaviour and only launches the "RankingPoll"
 * component.
 */
package co.evrato.fancompanion.react.ui.elements;

public class RankingPollFragment extends PollFragment
{
    private static final String tag = RankingPollFragment.class.getSimpleName();

    @Override
    protected String getMainComponentName() {
        return "RankingPoll";
    }
}
