/*
 * Holds the address of an answer's picture in one public field.
 */
package co.evrato.fancompanion.model;

public class Answer {

    public String answersPicURL;
}
