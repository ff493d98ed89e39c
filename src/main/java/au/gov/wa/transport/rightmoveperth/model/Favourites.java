/*
 * Keeps the set of favourite car park ids in shared preferences behind one process-wide instance.
 * getInstance returns null until init has run. The constructor copies the stored set, and each add
 * or remove rewrites the whole set and commits it at once.
 */
package au.gov.wa.transport.rightmoveperth.model;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.model.cellar.CarPark;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Favourites {
    static Favourites sInstance = null;
    Context mContext;

    HashSet<String> mCarParks;
    static String CARPARKS = "carparks";

    public static void init(Context context){
        sInstance = new Favourites(context);
    }

    public static Favourites getInstance(){
        return sInstance;
    }

    protected Favourites(Context context){
        mContext = context;
        SharedPreferences settings = MoveCellar.getInstance(mContext).getPreferences();

        Set<String> carparks = settings.getStringSet(CARPARKS, null);

        // Stores a fresh HashSet, which add and remove then change, instead of the set the
        // preferences returned.
        mCarParks = (carparks == null) ? new HashSet<String>() : new HashSet<>(carparks);
    }

    public void save(){
        SharedPreferences settings = MoveCellar.getInstance(mContext).getPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putStringSet(CARPARKS, mCarParks);

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void add(CarPark carPark){
        mCarParks.add(carPark.getId());
        save();
    }

    public void remove(CarPark carPark){
        mCarParks.remove(carPark.getId());
        save();
    }

    public boolean contains(CarPark carPark){
        return mCarParks.contains(carPark.getId());
    }

    /**
     * Removes in place every car park in the given list whose id is not a favourite.
     */
    public void filter(List<CarPark> carparks){
        Iterator<CarPark> iter = carparks.iterator();
        while(iter.hasNext()){
            CarPark p = iter.next();
            if(contains(p) == false) iter.remove();
        }
    }

    public Set<String> getCarParks(){
        // Returns the backing set itself, not a copy.
        return mCarParks;
    }
}
