/*
 * Runs the first-launch flow: a launch screen where the user agrees to the terms and picks whether
 * to share anonymous data, then a paged walkthrough that ends by opening MainActivity on the
 * routes tab. The static startIfNeeded check reads the agreed terms version and the tutorial flag
 * from the shared preferences, or a config override, and starts this activity when either step is
 * still due. Progress is stored by the button handlers in onClick. Agreeing saves the terms
 * version and swaps in the walkthrough, and the start button sets the tutorial flag. The
 * walkthrough fragment tracks the current page and adds page layouts as the user advances.
 */
package au.gov.wa.transport.rightmoveperth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.LocationReporter;
import au.gov.wa.transport.rightmoveperth.fragments.RoutesFragment;
import au.gov.wa.transport.rightmoveperth.util.Config;
import au.gov.wa.transport.rightmoveperth.view.DotsProgressBar;

import ly.mens.layoutinderpolator.InderpolatorView;

public class OnboardActivity extends FragmentActivity implements View.OnClickListener {

    private static final String BOOL_DONE_TUTORIAL = "completed_tutorial";
    private static final String INT_TERMS_VERSION = "agreed_terms_version";
    /**
     * Raising this makes any stored agreement below it count as not agreed, so onboarding runs
     * again from the launch screen; a missing key reads as -1, which is always below it.
     */
    private static final int TERMS_VERSION = 1;
    /**
     * Set when the walkthrough finishes and read only when Config.FORCE_TERMS is non-null, so a
     * forced onboarding is shown once and not again until the process restarts.
     */
    private static boolean completedOnce = false;

    /**
     * Returns whether onboarding was started. With FORCE_TERMS set the preferences are ignored:
     * true shows it until completed in this process, false never shows it. Otherwise it is due
     * unless the stored terms version is at least TERMS_VERSION and the tutorial flag is set.
     */
    public static boolean startIfNeeded(Activity context) {
        boolean needed = true;
        if (Config.FORCE_TERMS != null) {
            needed = Config.FORCE_TERMS && !completedOnce;
        } else {
            SharedPreferences prefs = MoveCellar.getInstance(context).getPreferences();
            int agreedVersion = prefs.getInt(INT_TERMS_VERSION, -1);
            if (agreedVersion >= TERMS_VERSION) {
                boolean done = prefs.getBoolean(BOOL_DONE_TUTORIAL, false);
                needed = !done;
            }
        }

        if (needed) {
            Intent onboard = new Intent(context, OnboardActivity.class);
            context.startActivity(onboard);
        }

        return needed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboard);

        // Only add a fragment on a fresh start; after recreation the fragment manager restores the
        // one that was showing.
        if (savedInstanceState == null) {
            SharedPreferences prefs = MoveCellar.getInstance(this).getPreferences();
            int agreedVersion = prefs.getInt(INT_TERMS_VERSION, -1);
            // With the current terms agreed and the tutorial done, for example when FORCE_TERMS
            // starts onboarding again, the launch screen is skipped. Agreed but not done (version
            // 1, flag false) still shows the launch screen, so the terms are agreed again.
            if (agreedVersion >= TERMS_VERSION) {
                boolean done = prefs.getBoolean(BOOL_DONE_TUTORIAL, false);
                if (done) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_onboard, new WalkthroughFragment()).commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_onboard, new InitialLaunchFragment()).commit();
                }
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_onboard, new InitialLaunchFragment()).commit();
            }
        }

        getWindow().setBackgroundDrawableResource(R.color.white);
    }

    @Override
    public void onClick(View v) {
        // Handles the buttons of both fragments and the dialog trigger by id; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_next:
            case R.id.btn_main_next:
                // Both next buttons only act while the walkthrough is in the container; on the
                // launch screen they do nothing.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_onboard);
                if (fragment instanceof WalkthroughFragment) {
                    ((WalkthroughFragment) fragment).next();
                }
                break;
            case R.id.btn_terms:
                new TermsFragment().show(getSupportFragmentManager(), TermsFragment.class.getSimpleName());
                break;
            case R.id.btn_agree:
                // The data-sharing choice is applied and recorded only if this view exists and is
                // checkable; agreeing proceeds either way. A checked box sends the event
                // OnboardAnonDataOn.
                View anonData = findViewById(R.id.onboard_anon_data);
                if (anonData instanceof Checkable) {
                    boolean enabled = ((Checkable) anonData).isChecked();
                    MoveCellar.getInstance(this, LocationReporter.class).setEnabled(this, enabled);
                    MoveCellar.getInstance(this, Analytics.class).recordEvent(Analytics.OnboardAnonData, enabled);
                }

                // commit() writes synchronously, so the agreement is stored before the walkthrough
                // replaces the launch screen in the container.
                MoveCellar.getInstance(v.getContext()).getPreferences().edit().putInt(INT_TERMS_VERSION, TERMS_VERSION).commit();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_onboard, new WalkthroughFragment()).commit();
                break;
            case R.id.btn_start:
                MoveCellar.getInstance(this, Analytics.class).recordEvent(Analytics.OnboardFinishedWalkthrough);
                // Marks the tutorial done and sets completedOnce so a forced onboarding is not
                // repeated this process, then opens the main screen with the tab action and a URI
                // whose scheme-specific part is the RoutesFragment class name; finish() takes this
                // activity off the back stack.
                MoveCellar.getInstance(v.getContext()).getPreferences().edit().putBoolean(BOOL_DONE_TUTORIAL, true).commit();
                completedOnce = true;
                Intent main = new Intent(this, MainActivity.class);
                main.setAction("au.gov.wa.transport.rightmoveperth.tab");
                main.setData(Uri.fromParts("au.gov.wa.transport.rightmoveperth", RoutesFragment.class.getName(), null));
                startActivity(main);
                finish();
                break;
        }
    }

    /**
     * Inflates the launch layout and keeps no state of its own.
     */
    public static final class InitialLaunchFragment extends Fragment {


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_launch, container, false);
        }

    }

    /**
     * Uses whichever pager the walkthrough layout provides at R.id.main: an InderpolatorView that
     * gets page views added as the user advances, or a ViewPager fed by an adapter. currentPage is
     * updated by both listener paths and saved in the instance state, so recreation resumes on the
     * same page.
     */
    public static final class WalkthroughFragment extends Fragment implements InderpolatorView.OnPageChangeListener, ViewPager.OnPageChangeListener {

        private static final String INT_PAGE = "current_page";
        /**
         * Page order; its length sets the dot count, the adapter count and the last-page checks.
         */
        private static final int[] PAGES = {
                R.layout.onboard_1_intro,
                R.layout.onboard_2_incidents,
                R.layout.onboard_3_incidents_2,
                R.layout.onboard_4_add_routes,
                R.layout.onboard_5_record,
                R.layout.onboard_6_move,
                R.layout.onboard_6a_pins,
                R.layout.onboard_7_notifications,
                R.layout.onboard_8_start
        };

        private int currentPage = 0;
        private DotsProgressBar progressBar;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // Restores the page shown before recreation, keeping 0 if the key is absent.
                currentPage = savedInstanceState.getInt(INT_PAGE, currentPage);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result = inflater.inflate(R.layout.fragment_walkthrough, container, false);
            View main = result.findViewById(R.id.main);

            // Pages are children of the InderpolatorView, so every page up to the restored one is
            // inflated, starting from the count the pager already reports. With currentPage 2 and
            // none present, pages 0, 1 and 2 are added.
            if (main instanceof InderpolatorView) {
                InderpolatorView pager = (InderpolatorView) main;
                int page = pager.getPageCount();
                while (page <= currentPage) {
                    inflater.inflate(PAGES[page], pager, true);
                    page++;
                }
            }

            return result;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            progressBar = (DotsProgressBar) view.findViewById(R.id.progress_dots);
            // One dot per entry in PAGES, whichever pager is used.
            progressBar.setDotCount(PAGES.length);
            View main = view.findViewById(R.id.main);
            if (main instanceof InderpolatorView) {
                InderpolatorView pager = (InderpolatorView) main;
                pager.setOnPageChangeListener(this);
                pager.setCurrentPosition(currentPage);
            } else if (main instanceof ViewPager) {
                ViewPager pager = (ViewPager) main;
                // Pages are inflated on demand; each page's own next button is hidden, leaving
                // btn_main_next, toggled in onPageSelected.
                pager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return PAGES.length;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        // instantiateItem returns the page view itself, so identity is the match.
                        return view == o;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup collection, int position) {
                        View result = LayoutInflater.from(collection.getContext()).inflate(PAGES[position], collection, false);
                        result.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
                        collection.addView(result);
                        return result;
                    }

                    @Override
                    public void destroyItem(ViewGroup collection, int position, Object view) {
                        // Removes the page view that instantiateItem added.
                        if (view instanceof View) {
                            collection.removeView((View) view);
                        }
                    }
                });
                pager.setOnPageChangeListener(this);
                // false jumps to the restored page without animating.
                pager.setCurrentItem(currentPage, false);
            }
        }

        /**
         * The InderpolatorView advances itself; the ViewPager step is bounded by PAGES.length, so
         * on the last page (index 8) nothing happens.
         */
        public void next() {
            View view = getView();
            if (view != null) {
                view = view.findViewById(R.id.main);
                if (view instanceof InderpolatorView) {
                    ((InderpolatorView) view).next(true);
                } else if (view instanceof ViewPager) {
                    int page = currentPage + 1;
                    if (page < PAGES.length) {
                        ((ViewPager) view).setCurrentItem(page, true);
                    }
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(INT_PAGE, currentPage);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // onPageChange checks this for null, so callbacks arriving after the view is destroyed
            // do nothing.
            progressBar = null;
        }

        @Override
        public void onPageChange(InderpolatorView view, int page) {
            // Keeps one page ahead inflated: after page p, page p+1 is added only if it exists and
            // the pager holds exactly p+1 pages, so repeated callbacks never add it twice.
            // Reaching page 3 with 4 pages loaded adds page 4.
            if (progressBar != null) {
                progressBar.setSelectedIndex(page);
                currentPage = page;

                int nextPage = page + 1;
                if (nextPage < PAGES.length) {
                    if (nextPage == view.getPageCount()) {
                        LayoutInflater.from(view.getContext()).inflate(PAGES[nextPage], view, true);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            progressBar.setSelectedIndex(position);
            currentPage = position;
            // Hides the shared next button on the last page, index PAGES.length - 1, which is 8
            // here.
            getView().findViewById(R.id.btn_main_next).setVisibility(currentPage == PAGES.length - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Shows the terms layout in a dialog whose single neutral button dismisses it; as a
     * DialogFragment the fragment manager re-shows it after recreation.
     */
    public static final class TermsFragment extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setView(context.getLayoutInflater().inflate(R.layout.fragment_terms, null, false))
                    .setNeutralButton(R.string.terms_hide, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }
    }
}
