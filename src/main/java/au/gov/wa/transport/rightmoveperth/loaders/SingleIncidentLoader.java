/*
 * Loads a single Incident document by its docid through the app's cellar. The docid comes from the
 * bundle that getArgs builds and the constructor reads. The cellar's get call decides whether the
 * document comes from local storage or the backend.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

/**
 * Loads one incident (or project or car park) by its docid, locally or from the backend.
 */
public class SingleIncidentLoader extends BasicLoader<Incident> {
    public static final int ID = R.id.loader_incident;
    private static final String DOCID = "docid";
    private final String docId;

    public static Bundle getArgs(String docId) {
        Bundle args = new Bundle();
        args.putString(DOCID, docId);
        return args;
    }

    public SingleIncidentLoader(Context context, Bundle args) {
        super(context, 120);
        docId = args.getString(DOCID);
    }

    @Override
    protected Incident safeLoadInBackground() {
        // The same lookup serves every docid given, whether it names an incident, a project or a
        // car park.
        return MoveCellar.getInstance(getContext()).get(Incident.class, docId);
    }
}
