/*
 * Supplies a view pager with one fragment per associated application, each showing the
 * application's label, description and icon and passing taps to a shared listener. The pager calls
 * getItem and getCount, so the list has to be set through setAssociatedApplicationsList before the
 * pager asks for pages. Each fragment copies the listener reference when it is created, so the
 * listener should also be set before getItem runs. A page fragment inflates its item view and then
 * posts its binding step to the view's message queue. A fragment rebuilt by the framework through
 * the empty constructor skips that step.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.model.AssociatedApplication;
import com.melvarex.petrolette.R;
import com.melvarex.views.overview.AssociatedApplicationsItemView;
import com.melvarex.views.overview.AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter;

import java.util.List;

public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {

    private List<AssociatedApplication> associatedApplicationsList;
    private AssociatedApplicationClickListener associatedApplicationClickListener;

    public ApplicationsPagerAdapter(@NonNull final FragmentManager fm) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT moves only the visible page to the resumed state,
        // and neighbouring pages created ahead of time stay started. The state-saving base class
        // removes fragments that scroll out of range and keeps only their saved state.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setAssociatedApplicationsList(final List<AssociatedApplication> associatedApplicationsList) {
        // The reference itself is stored. Later changes to the list reach the pager only after the
        // owner calls notifyDataSetChanged.
        this.associatedApplicationsList = associatedApplicationsList;
    }

    public void setAssociatedApplicationClickListener(final AssociatedApplicationClickListener associatedApplicationClickListener) {
        // Only fragments created after this call get the new listener. Pages already built keep
        // the one passed to newInstance.
        this.associatedApplicationClickListener = associatedApplicationClickListener;
    }

    @NonNull
    @Override
    public Fragment getItem(final int position) {
        // Positions map one-to-one onto the list, so page 2 shows the third application.
        return AssociatedApplicationFragment.newInstance(associatedApplicationsList.get(position), associatedApplicationClickListener);
    }

    @Override
    public int getCount() {
        // Throws if the list was never set, so the setter must run before the pager attaches this
        // adapter.
        return associatedApplicationsList.size();
    }

    /**
     * The host implements this to react to a tapped page. The argument is the application held by
     * the fragment that was tapped.
     */
    public interface AssociatedApplicationClickListener {
        void onAssociatedApplicationClicked(final AssociatedApplication associatedApplication);
    }

    public static class AssociatedApplicationFragment extends Fragment {

        private AssociatedApplicationsItemView associatedApplicationsItemView;
        private AssociatedApplication associatedApplication;
        private AssociatedApplicationClickListener associatedApplicationClickListener;

        /**
         * The framework needs a public no-argument constructor to recreate the fragment. A
         * fragment made this way has null fields, so the posted bind step leaves it empty.
         */
        public AssociatedApplicationFragment() {
        }

        /**
         * Fields are assigned directly rather than through an arguments bundle, so these values
         * exist only in this instance and are gone after the framework recreates the fragment.
         */
        public static AssociatedApplicationFragment newInstance(@NonNull final AssociatedApplication associatedApplication, @NonNull final AssociatedApplicationClickListener associatedApplicationClickListener) {
            final AssociatedApplicationFragment associatedApplicationFragment = new AssociatedApplicationFragment();
            associatedApplicationFragment.associatedApplication = associatedApplication;
            associatedApplicationFragment.associatedApplicationClickListener = associatedApplicationClickListener;
            return associatedApplicationFragment;
        }

        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            // attachToRoot is false because the framework adds the returned view itself. The cast
            // only succeeds if the layout's root element is an AssociatedApplicationsItemView.
            associatedApplicationsItemView = (AssociatedApplicationsItemView) inflater.inflate(R.layout.overview_associated_applications_item, container, false);
            return associatedApplicationsItemView;
        }

        @Override
        public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
            // post defers binding until after onViewCreated returns. The null check covers a
            // fragment recreated without an application.
            requireView().post(() -> {
                if (associatedApplication == null) return;
                final AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter = new AssociatedApplicationsItemViewAdapter();
                associatedApplicationsItemViewAdapter.title = associatedApplication.label;
                associatedApplicationsItemViewAdapter.description = associatedApplication.description;
                associatedApplicationsItemViewAdapter.iconURL = associatedApplication.iconURL;
                // The format arguments of the accessibility string are filled with the label first
                // and the description second.
                associatedApplicationsItemViewAdapter.accessibilityDescription = getString(R.string.access_application_description, associatedApplication.label, associatedApplication.description);
                associatedApplicationsItemView.fillViewWithData(associatedApplicationsItemViewAdapter);
                // The click handler is attached only after data is bound, so a page left unbound
                // has no click handler.
                associatedApplicationsItemView.setOnClickListener(onClickListener);
            });
        }

        /**
         * This lambda is created once per fragment and reads both fields at tap time, so it
         * reports whatever application the fragment holds then.
         */
        private final View.OnClickListener onClickListener = view -> associatedApplicationClickListener.onAssociatedApplicationClicked(associatedApplication);
    }
}
