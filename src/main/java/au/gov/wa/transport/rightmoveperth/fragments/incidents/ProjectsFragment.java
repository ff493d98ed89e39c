/*
 * Lists projects and shows them on the map. After layout, ProjectLoader loads bottles, but only
 * when attached to a MainActivity. Project entries become ProjectMenuItems in the ListMenu and
 * also go into an IncidentCollection for the map. This bypasses displayIncidents, so there is no
 * time filtering, sorting or section titles. Selecting a project pushes a ViewIncidentFragment for
 * it. ProjectMenuItem is Parcelable and carries its Project, so menu items can be saved and
 * restored with the project attached.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.loaders.ProjectLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.Project;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;

import java.util.ArrayList;
import java.util.List;

public class ProjectsFragment extends IncidentListFragment implements
    LoaderManager.LoaderCallbacks<List<Bottle>> {
  public ProjectsFragment() {
    super();
  }

  @Override
  public void wasLaidOut() {
    super.wasLaidOut();
    BasicLoader.startLoader(getLoaderManager(), R.id.loader_projects, null, this, false);
  }

  @Override
  public Loader<List<Bottle>> onCreateLoader(int id, Bundle args) {
    Activity activity = getActivity();
    // Null is returned unless the activity is a MainActivity and the id is the projects loader id.
    return !(activity instanceof MainActivity) || id != R.id.loader_projects ? null :
        new ProjectLoader(activity);
  }

  @Override
  public void onLoadFinished(Loader<List<Bottle>> bottleLoader, List<Bottle> bottles) {
    switch (bottleLoader.getId()) {
      case R.id.loader_projects:
        if (bottles != null) {
          // Menu rows and map entries keep the loader's order; bottles that are not Project are
          // skipped.
          List<TwoLineMenuItem> menuItems = new ArrayList<>(bottles.size());
          List<Project> projects = new ArrayList<>(bottles.size());
          for (Bottle bottle : bottles) {
            if (bottle instanceof Project) {
              menuItems.add(new ProjectMenuItem((Project)bottle));
              projects.add((Project)bottle);
            }
          }
          ((ListMenu)getMenu()).replace(menuItems);
          // The menu must already be a ListMenu at this point, because the cast above does not
          // check, unlike displayIncidents.
          setMapContent(new IncidentCollection(projects));
        } else {
          // A null result empties the map but leaves the current menu rows as they were.
          setMapContent(new DisplayableCollection(0));
        }
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<List<Bottle>> bottleLoader) {
  }

  @Override
  public void onMenuItemSelected(Context context, View v, Menu m, MenuItem menuItem) {
    if (menuItem instanceof ProjectMenuItem) {
      Project project = ((ProjectMenuItem)menuItem).getProject();
      // The fragment tag combines the class name with the project id, giving each project a
      // distinct tag.
      getCallbacks().pushFragment(this, ViewIncidentFragment.createInstance(project),
                                  ViewIncidentFragment.class.getName() + project.getId());
    } else {
      super.onMenuItemSelected(context, v, m, menuItem);
    }
  }

  /**
   * Two-line row showing the project's title and tagline, plus its menu icon when the row layout
   * has an icon view.
   */
  public static class ProjectMenuItem extends TwoLineMenuItem {
    public static final Parcelable.Creator<ProjectMenuItem> CREATOR = new SimpleCreator<>(
        ProjectMenuItem.class);

    private final Project project;

    public ProjectMenuItem(Project project) {
      super(0, 0, project.getTitle(), project.getTagline());
      this.project = project;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, superclass fields first and then
     * the project; both must change together.
     */
    public ProjectMenuItem(Parcel parcel) {
      super(parcel);
      // This class's loader is used so the Project class can be resolved while unparcelling.
      project = parcel.readParcelable(ProjectMenuItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeParcelable(project, flags);
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
      View view = super.createView(convertView, parent);
      // The icon bitmap is fetched on every createView and applied only when android.R.id.icon is
      // an ImageView, which is then made visible.
      Bitmap menuIcon = project.getMenuIcon(view.getContext());
      View viewIcon = view.findViewById(android.R.id.icon);
      if (viewIcon instanceof ImageView) {
        viewIcon.setVisibility(View.VISIBLE);
        ((ImageView)viewIcon).setImageBitmap(menuIcon);
      }
      return view;
    }

    public Project getProject() {
      return project;
    }
  }
}
