/*
 * Plain data holder for a contestant: public id, name, extra text, out and vote-eligibility flags,
 * display order, and an accessor-only image URL.
 */
package co.evrato.fancompanion.model;

public class Contestant
{
    public int id;

    public String name;
    public String extra;

    public boolean out;
    public boolean eligibleForVote;

    public int displayOrder;

    private String imageUrl;

    public void setImageUrl (String url) { imageUrl = url; }
    public String getImageUrl () {
        return imageUrl;
    }

    public void setName (String name) {
        this.name = name;
    }
}
