/*
 * Lets listeners be added and removed so they hear when the object is modified.
 */
package au.gov.wa.transport.rightmoveperth.util;

public interface Observable {

	public interface ModifiedListener {

		public boolean onModified(Observable modified);

	}

	public void addModifiedListener(ModifiedListener listener);

	public boolean removeModifiedListener(ModifiedListener listener);
}
