package au.com.bravarel.cellar;

import au.com.bravarel.cellar.types.Bottle;

import java.util.List;
import java.util.Map;

/* A list of bottle summaries that can also accept raw bottle maps and report the ids it holds.
 */
public interface ISummaryList<T extends Bottle.Summary> extends List<T>{
    /**
     * Adds a summary built from a raw bottle map; returns true if it was accepted.
     */
    public boolean add(Map<Object, Object> map);
    public List<String> getAllIds();
}
