/*
 * Read-only notification record holding its title, the type id and docid of the incident it
 * concerns, the docids of linked routes, and when it was sent. Getters read fields by key;
 * getIncidentId reads the docid from the nested incident entry.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Notification extends Bottle {

	public static final Parcelable.Creator<Notification> CREATOR = new SimpleCreator<Notification>(Notification.class);

	/**
	 * Same key string as Incident.INCIDENT_TYPE, so its value is a type id that
	 * IncidentType.fromId understands.
	 */
	public static final String INCIDENT_TYPE = "incident_type";
	private static final String TITLE = "title";
	private static final String INCIDENT = "incident";
	private static final String ROUTES = "route_docids";
	private static final String SENT = "sent_timestamp";

	public Notification(Map<Object, Object> data) {
		super(data);
	}

	public Notification(Parcel in) {
		super(in);
	}

	public String getTitle() {
		return getString(TITLE);
	}

	@Override
	public String getName() {
		return getTitle();
	}

	public String getIncidentId() {
		return getString(INCIDENT, "docid");
	}
	
	public String getIncidentType() {
		return getString(INCIDENT_TYPE);
	}

	public List<String> getRoutes() {
		return getList(String.class, ROUTES);
	}

	public Date getSent() {
		return getDate(SENT);
	}
}
