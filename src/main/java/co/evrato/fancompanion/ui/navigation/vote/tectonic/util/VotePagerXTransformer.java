/*
 * Narrows pages by distance from centre with scaleX = 0.48 + |(|position| - 1)| / 2: 0.98 at
 * position 0, 0.48 at ±1.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class VotePagerXTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float currentPosition = Math.abs(position);
        float additional = Math.abs(currentPosition - 1f) / 2f;
        float currentScale = 0.48f + additional;
        page.setScaleX(currentScale);
    }
}
