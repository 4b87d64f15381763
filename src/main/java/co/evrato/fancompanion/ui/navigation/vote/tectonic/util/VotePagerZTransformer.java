/*
 * Scales pages on both axes by 0.5 + |(|position| - 1)| / 2, so the centred page is full size
 * (1.0) and a neighbour at ±1 is half size. On Lollipop and later, pages strictly within one step
 * of centre are pulled toward it by 40% of their width on tablets or 20% on phones. Their
 * translationZ is set to the scale, so the larger page draws on top.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic.util;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.evrato.fancompanion.RMApplication;

public class VotePagerZTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float currentPosition = Math.abs(position);
        float additional = Math.abs(currentPosition - 1f) / 2f;
        float currentScale = 0.5f + additional;
        page.setScaleX(currentScale);
        page.setScaleY(currentScale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (RMApplication.isTablet) {
                if (position > -1 && position < 1) {
                    page.setTranslationX(-position * page.getWidth() * 0.4f);
                } else {
                    page.setTranslationX(0f);
                }
                page.setTranslationZ(currentScale);
            } else {
                if (position > -1 && position < 1) {
                    page.setTranslationX(-position * page.getWidth() * 0.2f);
                } else {
                    page.setTranslationX(0f);
                }
                page.setTranslationZ(currentScale);
            }
        }
    }
}
