/*
 * Pairs an envelope category name and a shown flag with the EnvelopeCategoryView that renders it.
 */
package org.cyvelix.adventistgiving.models;

public class EnvelopeDisplayableItem {
    public String name;
    public EnvelopeCategoryView categoryView;
    public boolean isShown = false;

    public EnvelopeDisplayableItem(String name,boolean isShown,EnvelopeCategoryView categoryView)
    {
        this.name = name;
        this.isShown = isShown;
        this.categoryView = categoryView;
    }
}
