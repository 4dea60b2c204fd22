// Stand-in for Google Drive Android API (com.google.android.gms.drive.MetadataBuffer): the listed files.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Iterator<Metadata> iterator() {
        return new ArrayList<Metadata>(items).iterator();
    }

    public void release() {
        items.clear();
    }
}
