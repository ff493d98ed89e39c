/*
 * Holds one place prediction read from a JSON reply and turns an HTTP response into a list of
 * them. parse checks for HTTP 200 and lets Gson fill the private response wrapper from the body.
 * It keeps the predictions only when the reply's status field is "OK"; the failures it handles all
 * give an empty list. Each prediction can be passed around in a Parcel. It also serves as a route
 * end point through its description, which is its display name and its toString as well.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.model.Routable;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class LocationPrediction implements Routable, Parcelable {

    public static final Parcelable.Creator<LocationPrediction> CREATOR = new SimpleCreator<>(LocationPrediction.class);

    /**
     * Gson fills these fields by reflection, so their names must match the JSON keys "status" and
     * "predictions".
     */
    private static class LocationPredictionResponse {
        private String status;
        private LocationPrediction[] predictions;

        public boolean isOk() {
            return "OK".equals(status);
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Status: %s, \tpredictions: %s", status, Arrays.toString(predictions));
        }

        public List<LocationPrediction> getPredictions() {
            // A missing predictions array stays null here so parse can swap in an empty list;
            // otherwise the array is wrapped read-only by Arrays.asList, without copying.
            return (predictions == null) ? null : Collections.unmodifiableList(Arrays.asList(predictions));
        }

    }

    private String description;
    private String id;
    private String reference;
    private String[] types;

    public LocationPrediction(String loc) {
        throw new RuntimeException("Creating dummy location in non-debug build!");
    }

    /**
     * Reads the fields in the order writeToParcel writes them: description, id, reference, then
     * the types array. Changing one order without the other mixes the fields up.
     */
    public LocationPrediction(Parcel parcel) {
        description = parcel.readString();
        id = parcel.readString();
        reference = parcel.readString();
        types = parcel.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(id);
        dest.writeString(reference);
        dest.writeStringArray(types);
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public boolean isType(String type) {
        // A null types array answers false for every type instead of failing.
        return types == null ? false : Arrays.asList(types).contains(type);
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationPrediction that = (LocationPrediction) o;

        if (!description.equals(that.description)) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (reference != null ? !reference.equals(that.reference) : that.reference != null) return false;
        if (!Arrays.equals(types, that.types)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, in the same order, so equal
        // predictions share a hash.
        int result = description.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (types != null ? Arrays.hashCode(types) : 0);
        return result;
    }

    public static List<LocationPrediction> parse(HttpResponse response, Gson gson) {
        List<LocationPrediction> pred = null;

        // Any status other than 200 skips reading the body and falls through to the empty list.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStreamReader responseReader = null;
            // A read failure is caught and ignored, leaving pred null so the caller still gets an
            // empty list.
            try {
                responseReader = new InputStreamReader(response.getEntity().getContent());
                LocationPredictionResponse parsed = gson.fromJson(responseReader, LocationPredictionResponse.class);
                if (parsed.isOk()) {
                    pred = parsed.getPredictions();
                }
            } catch (IOException e) {
                // can't fix this
            } finally {
                // The reader is closed whether parsing succeeded or not; an error while closing is
                // ignored.
                if (responseReader != null) {
                    try {
                        responseReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // A non-200 reply, a status other than "OK", a missing predictions array or a read error
        // all end here as an immutable empty list rather than null.
        if (pred == null) {
            pred = Collections.emptyList();
        }

        return pred;
    }

    @Override
    public String getDisplayName(Context context) {
        return description;
    }

    @Override
    public RouteLocation getRouteLocation() {
        // The route end point is built from the description text alone; id and reference are not
        // passed on.
        return new RouteLocation(description);
    }
}
