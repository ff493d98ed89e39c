package au.com.bravarel.cellar;

import au.com.bravarel.cellar.types.Bottle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ArrayList of summaries where add rejects any summary whose id has been added before.
 */
public class SummaryList extends ArrayList<Bottle.Summary> implements ISummaryList<Bottle.Summary>{
    private static final long serialVersionUID = 1L;
    private Set<String> current = new HashSet<String>();
    public SummaryList(){
        super();
    }
    public SummaryList(int capacity){
        super(capacity);
    }
    public SummaryList(Collection<? extends Bottle.Summary> collection){
        super(collection.size());
        addAll(collection);
    }
    @Override
    public void add(int location, Bottle.Summary object){
        // A duplicate id is dropped with no error, and because this returns void the caller cannot
        // tell.
        if (!current.contains(object.id)) {
            super.add(location, object);
            current.add(object.id);
        }
        // else silently reject the item.
    }
    @Override
    public boolean add(Bottle.Summary object){
        // A duplicate id returns false instead of throwing.
        if (!current.contains(object.id)) {
            // only if this is actually accepted do we update current.
            boolean added = super.add(object);
            if(added){
                current.add(object.id);
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean addAll(Collection<? extends Bottle.Summary> collection){
        // Each summary goes through add, so ids already held are rejected here too.
        boolean changed = false;
        for (Bottle.Summary summary : collection) {
            changed |= add(summary);
        }
        return changed;
    }
    @Override
    public boolean addAll(int location, Collection<? extends Bottle.Summary> collection){
        int before = size();
        for (Bottle.Summary summary : collection) {
            add(location + size() - before, summary);
        }
        return size() != before;
    }
    @Override
    public boolean add(Map<Object,Object> map){
        boolean result = false;
        // Any failure while building the bottle or its summary, including a bad map, yields false.
        try{
            result = add(new Bottle.Summary(new Bottle(map)));
        }
        catch(Exception e){
            // maps that cannot be turned into a bottle are ignored
        }
        return result;
    }
    /**
     * Returns a list of all the ids of bottles in this list.
     * @return a list of ids.
     */
    @Override
    public List<String> getAllIds(){
        return getAllIds(this);
    }
    /**
     * Returns a list of all the ids of bottles in the parameter list.
     * @param list A list of summaries.
     * @return a list of ids.
     */
    public static List<String> getAllIds(List<? extends Bottle.Summary> list){
        // Ids come out in the list's order.
        List<String> ids = new ArrayList<String>(list.size());
        for (Bottle.Summary summary : list) {
            ids.add(summary.id);
        }
        return ids;
    }
    /**
     * Sorts the list by the type, defaulting to natural ordering
     */
    public void sortByType() {
        sortByType(this);
    }
    /**
     * Sorts the list by the type, defaulting to natural ordering
     * @param list
     */
    public static void sortByType(List<? extends Bottle.Summary> list) {
        // The sort is stable, so equal types keep their relative order. A null type throws
        // NullPointerException.
        Collections.sort(list, new Comparator<Bottle.Summary>() {
            @Override public int compare(Bottle.Summary object1, Bottle.Summary object2) {
                return object1.type.compareTo(object2.type);
            }
        });
    }
    /**
     * Sorts the list by the name, ignoring case
     */
    public void sortByName() {
        sortByName(this);
    }
    /**
     * Sorts the list by the name, ignoring case
     * @param list
     */
    public static void sortByName(List<? extends Bottle.Summary> list) {
        // The sort is stable, so names equal ignoring case keep their order. A null name throws
        // NullPointerException.
        Collections.sort(list, new Comparator<Bottle.Summary>() {
            @Override public int compare(Bottle.Summary object1, Bottle.Summary object2) {
                return object1.name.compareToIgnoreCase(object2.name);
            }
        });
    }
}
