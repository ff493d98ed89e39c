/*
 * Remembers which incidents the user has opened, as a string set in the preferences. The set is
 * loaded once when the manager is built, then read and extended in memory under this object's
 * lock. Each new id is written back straight away.
 */
package au.gov.wa.transport.rightmoveperth.data;

import android.content.Context;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the documents the user has opened, kept in the preferences.
 */
public class ReadDocumentManager {
    private static final String READ = "read_documents";

    private final Set<String> read;

    public ReadDocumentManager(Context context) {
        // Copied, because a set returned by getStringSet must not be changed in place.
        read = new HashSet<>(MoveCellar.getInstance(context).getPreferences()
                .getStringSet(READ, Collections.<String>emptySet()));
    }

    public synchronized boolean isRead(String docId) {
        return read.contains(docId);
    }

    public synchronized void markRead(Context context, Incident incident) {
        // add is false for an id already held, so opening the same incident again does not write
        // to the preferences.
        if (read.add(incident.getId())) {
            // Stores a copy, not the live set. apply writes in the background without blocking the
            // caller.
            MoveCellar.getInstance(context).getPreferences().edit().putStringSet(READ, new HashSet<>(read)).apply();
        }
    }
}
