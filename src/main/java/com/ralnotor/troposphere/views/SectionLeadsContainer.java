/*
 * An IndicatorContainer that inflates either the tablet or the phone section-leads layout into
 * itself and exposes the swipe-refresh layout and the section leads view found in it.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.utils.Utils;

public class SectionLeadsContainer extends IndicatorContainer {
    private SectionLeadsView sectionLeadsView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public SectionLeadsContainer(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated layout directly to the container.
        inflater.inflate(
            Utils.isTablet() ? R.layout.section_leads_tablet : R.layout.section_leads_phone, this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        sectionLeadsView = (SectionLeadsView) findViewById(R.id.section_leads);
    }

    public SectionLeadsView getSectionLeadsView() {
        return sectionLeadsView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }
}
