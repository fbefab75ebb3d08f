/*
 * Pairs a MediaItem with display data: a PlaybackState group, a weight and a position, all set
 * after creation through setters. Instances come only from of(), so the item is fixed at creation
 * while the other fields start as null, 0 and 0.
 */
package app.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import app.model2.MediaItem;

import contact.PlaybackState;

// Wraps an item together with a group, a weight and a position; equality depends on the item only
public class ViewItem {
    private PlaybackState group;
    private MediaItem item;
    private float weight;
    private int position;

    private ViewItem() { }

    private void setItem(MediaItem item) {
        this.item = item;
    }
    public static ViewItem of(MediaItem item) {
        ViewItem viewItem = new ViewItem();
        viewItem.setItem(item);
        return viewItem;
    }

    public PlaybackState getGroup() {
        return group;
    }

    public MediaItem getItem() {
        return item;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * Reports the item's media duration, or 0 when no item is set.
     */
    public long getTimestamp() {
        if (item != null)
            return item.getMediaDuration();
        else
            return 0;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewItem viewItem = (ViewItem)o;
        return new EqualsBuilder().append(item, viewItem.item).isEquals();
    }

    public void setGroup(PlaybackState group) {
        this.group = group;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Built from item alone, matching equals, so two wrappers around the same item hash alike
     * whatever their group, weight or position.
     */
    @Override
    public int hashCode() {
        final int initial = 17;  // prime
        final int multiplier = 37;  // prime
        return new HashCodeBuilder(initial, multiplier)
                .append(item).toHashCode();
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
