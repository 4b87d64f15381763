// Stand-in for the maker's LViS SDK (not available): a content item (article, gallery, video...).
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Frame;

public class Data extends Frame {
}
