package co.evrato.fancompanion.model;

import co.evrato.fancompanion.lvis.AppSettings;

import uk.co.evrato.lvis.model.elements.base.Frame;

/**
 * The settings' promo as a grid element, so that it can sit in a GridCell beside the LViS
 * elements. Its custom fields are empty.
 */
public class Promo extends Frame {

    private final AppSettings.Promo promo;

    public Promo(AppSettings.Promo promo) {
        this.promo = promo;
    }

    public AppSettings.Promo getPromo() {
        return promo;
    }
}
