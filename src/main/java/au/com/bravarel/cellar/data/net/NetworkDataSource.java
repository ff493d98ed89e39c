/*
 * Reads bottles from a remote Cellar service through NetworkHelper, turning JSON results into
 * Bottle objects. Every read is skipped while the available flag is false, and any failed read
 * calls updateAvailability, so one failure while offline switches the source off until a later
 * updateAvailability call finds a connected network. Streamed results come as JSONArrayStreams
 * that each method closes in a finally block. Failures are logged and reported as null or false
 * rather than thrown.
 */
package au.com.bravarel.cellar.data.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.data.AbstractDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper.RemoteCellarException;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.JSONArrayStream;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

public class NetworkDataSource extends AbstractDataSource {
	/**
	 * Starts true so the first calls try the network without checking connectivity; only
	 * updateAvailability changes it.
	 */
	private boolean available = true;
	private final NetworkHelper helper;
	private final ConnectivityManager cm;
	
	public NetworkDataSource(Context context, final NetworkHelper networkHelper) {
		this.helper = networkHelper;
		this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public NetworkDataSource(Context context, final URI apiEndpoint, final String apiEnvironment, final String cellarKey, final String cellarSecret) {
		this(
				context,
				new NetworkHelper(
						apiEndpoint, 
						apiEnvironment, 
						cellarKey, 
						cellarSecret
				)
		);
	}
	
	public NetworkHelper getHelper() {
		return this.helper;
	}
	
	/**
	 * True only when an active network exists and is both available and connected; no active
	 * network gives false.
	 */
	public boolean updateAvailability() {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		available = ((netInfo != null) && netInfo.isAvailable() && netInfo.isConnected());
		return available;
	}
	
	public void close() {
		helper.close();
	}

	@Override
	public Bottle get(String id) {
		Bottle b = null;
		if (available) {
			JSONObject params = new JSONObject();
			params.put(CellarRPC.PARAM_DOCID, id);
			try {
				b = new Bottle(helper.getJSON(CellarRPC.GET_DOCUMENT, params, null));
			} catch (RemoteCellarException e) {
				Log.i(CL.getLogTag(), "Could not get document " + id, e);
				updateAvailability();
			}
		}
		return b;
	}
	
	@Override
	public List<Bottle> getAll(Collection<String> ids) {
		List<Bottle> outList = null;
		if ((ids == null) || (ids.size() <= 0)) {
			outList = Collections.emptyList();
		} else if (available) {
			List<String> idList;
			// A List is passed on as it is; any other collection is copied so the params always
			// hold a list.
			if (ids instanceof List<?>) {
				idList = (List<String>) ids;
			} else {
				idList = new ArrayList<String>(ids);
			}
			
			JSONObject params = new JSONObject();
			params.put(CellarRPC.PARAM_DOCIDS, idList);
			JSONArrayStream in = null;
			try {
				in = helper.getJSONStream(CellarRPC.LIST_DOCUMENTS_BY_DOCIDS, params, null);
				
				// A null stream leaves outList null, the same result as a failure.
				if (in != null) {
					outList = new ArrayList<Bottle>(ids.size());
					JSONObject o;
					while (in.hasNext()) {
						o = in.next();
						if (o.get(CellarRPC.ERROR_NAME) != null) {
							// The cast to Long matches how json-simple parses integer numbers.
							Long error = (Long) o.get(CellarRPC.ERROR_NAME);
							String message = (String) o.get(CellarRPC.ERROR_MESSAGE);
							Log.i(CL.getLogTag(), String.format("Error %d: %s", error, message));
						} else {
							outList.add(new Bottle(o));
						}
					}
				}
			} catch (RemoteCellarException | IllegalStateException e) {
				// Any partly filled list is dropped so callers never get an incomplete result.
				outList = null;
				Log.i(CL.getLogTag(), "Could not get documents", e);
				updateAvailability();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						// XXX ignore
					}
				}
			}
		}
		return outList;
	}
	
	@Override
	public boolean find(Collection<String> types, IPredicate query, ISummaryList<?> outList) {
		boolean gotResult = false;
		if (available) {
			JSONObject params = new JSONObject();
			params.put(CellarRPC.PARAM_PREDICATE, query.toJSON());
			params.put(CellarRPC.PARAM_TYPES, new ArrayList<String>(types));
			params.put(CellarRPC.PARAM_EXPORT, CellarRPC.EXPORT_SHORT);

			JSONArrayStream in = null;
			try {
				in = helper.getJSONStream(CellarRPC.FIND, params, null);

				while (in.hasNext()) {
					outList.add(in.next());
				}
				gotResult = true;
			} catch (RemoteCellarException | IllegalStateException e) {
				Log.i(CL.getLogTag(), "Could not get documents", e);
				updateAvailability();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						// XXX Ignore
					}
				}
			}
		}
		return gotResult;
	}

	@Override
	public List<Bottle> find(Collection<String> types, IPredicate query) {
		List<Bottle> outList = null;
		if (available) {
			JSONObject params = new JSONObject();
			params.put(CellarRPC.PARAM_PREDICATE, query.toJSON());
			params.put(CellarRPC.PARAM_TYPES, new ArrayList<String>(types));

			JSONArrayStream in = null;
			try {
				in = helper.getJSONStream(CellarRPC.FIND, params, null);
				outList = new ArrayList<Bottle>();

				while (in.hasNext()) {
					outList.add(new Bottle(in.next()));
				}
			} catch (RemoteCellarException | IllegalStateException e) {
				outList = null;
				Log.i(CL.getLogTag(), "Could not get documents", e);
				updateAvailability();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						// XXX Ignore
					}
				}
			}
		}
		return outList;
	}
	
    @Override
	public boolean isRemote() {
		return true;
	}

	/**
     * Get a list of types.
     * @return a collection of types, or null if none could be fetched
     */
	@Override
	public Collection<String> getTypes() {
		List<String> outList = null;
		if (available) {
			try {
				JSONObject in = helper.getJSON(CellarRPC.LIST_ALL_TYPES, null, null);
				if (in != null) {
					// The type names are read from the response under KEY_LIST; a value that is
					// not a list leaves the result null, and each element is turned into text with
					// toString.
					Object list = in.get(NetworkHelper.KEY_LIST);
					if (list instanceof List<?>) {
						outList = new ArrayList<String>(((List<Object>) list).size());
						for (Object o : (List<Object>) list) {
							outList.add(o.toString());
						}
					}
				}
			} catch (RemoteCellarException e) {
				Log.i(CL.getLogTag(), "Could not get documents", e);
				updateAvailability();
			}			
		}
		return outList;
	}
}
