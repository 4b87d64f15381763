// Stand-in for the maker's LViS SDK (not available): a quiz question with a known answer.
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Quiz;

public class Trivia extends Quiz {
}
