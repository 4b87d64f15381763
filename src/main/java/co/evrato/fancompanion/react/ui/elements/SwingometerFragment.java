/*
 * Poll view for the "Swing" component. After the usual results event it also sends per-source
 * results when the poll has them. Once the parent has registered and replayed state, it sets the
 * poll's force-reveal.
 */
package co.evrato.fancompanion.react.ui.elements;

public class SwingometerFragment extends PollFragment
{
    private static final String tag = SwingometerFragment.class.getSimpleName();

    @Override
    public void onResults()
    {
        super.onResults();

        if (mRegularPoll.getResultsPerSource() != null) {
            send(tag, "results-per-source", mRegularPoll.getResultsPerSource().toString());
        }
    }

    @Override
    public void onJsRendered()
    {
        super.onJsRendered();

        if (mRegularPoll != null) {
            mRegularPoll.setForceReveal();
        }
    }

    @Override
    protected String getMainComponentName() {
        return "Swing";
    }
}
