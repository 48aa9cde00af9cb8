/*
 * Pairs a title string with an integer identifier in two public fields, with no behaviour beyond
 * the constructor.
 */
package org.cyvelix.adventistgiving.models;

public class TitleAndFileID {
    public String title;
    public int fileIdentifier;

    public TitleAndFileID(String title, int fileIdentifier) {
        this.title = title;
        this.fileIdentifier = fileIdentifier;
    }
}
