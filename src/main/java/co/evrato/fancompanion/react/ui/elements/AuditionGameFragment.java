/*
 * Poll view for the "Bootcamp" component. After the usual results event it also sends per-source
 * results, but only when the poll has them.
 */
package co.evrato.fancompanion.react.ui.elements;

public class AuditionGameFragment extends PollFragment
{
    private static final String tag = AuditionGameFragment.class.getSimpleName();

    @Override
    public void onResults ()
    {
        super.onResults();

        if (mRegularPoll.getResultsPerSource() != null) {
            send(tag, "results-per-source", mRegularPoll.getResultsPerSource().toString());
        }
    }

    @Override
    protected String getMainComponentName() {
        return "Bootcamp";
    }
}
