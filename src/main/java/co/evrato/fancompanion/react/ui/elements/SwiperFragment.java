/*
 * Poll view with all PollFragment behaviour, launching the "Swipe" component.
 */
package co.evrato.fancompanion.react.ui.elements;

public class SwiperFragment extends PollFragment
{
    private static final String tag = SwiperFragment.class.getSimpleName();

    @Override
    protected String getMainComponentName() {
        return "Swipe";
    }
}
