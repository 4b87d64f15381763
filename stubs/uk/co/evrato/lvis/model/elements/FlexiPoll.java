// Stand-in for the maker's LViS SDK (not available): a vote element (content type "vote" or
// "composite-vote"); the app only tells it apart, so it adds nothing to BasePoll.
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.BasePoll;

public class FlexiPoll extends BasePoll {
}
