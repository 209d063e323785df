// Stands in for the phone's TabHost under Robolectric: Robolectric's own shadow keeps the tabs but
// leaves the TabWidget empty, so a tab host's getTabWidget().getChildAt(i) fails. This one keeps the
// tabs as Robolectric does, puts each tab's indicator view into the TabWidget, where the tabs share
// the bar's width, and selects the current tab there (the first one added, then each new current
// tab), which the TabWidget needs to draw. Tab activities are still not started inside the host.
// Registered with shadows= in src/test/resources/robolectric.properties.
package device.standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow, with each indicator in the TabWidget, the current tab selected
 * there and a tap on an indicator selecting its tab (which calls the tab-change listener).
 */
@Implements(TabHost.class)
public class TabHostStandIn extends ShadowTabHost {

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		View indicator = Shadows.shadowOf(spec).getIndicatorAsView();
		TabWidget widget = getTabWidget();
		if (indicator == null || widget == null) {
			return;
		}
		((ViewGroup) indicator.getParent()).removeView(indicator);
		// As in the phone's TabWidget, the tabs share the bar's width.
		indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		widget.addView(indicator);
		final int index = widget.getTabCount() - 1;
		final TabHost host = (TabHost) realView;
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				host.setCurrentTab(index);
			}
		});
		// As the phone's TabHost, the first tab added is the selected one.
		if (index == 0) {
			widget.focusCurrentTab(0);
		}
	}

	/** The new current tab is selected in the TabWidget too, which draws the selected one. */
	@Override
	@Implementation
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		TabWidget widget = getTabWidget();
		if (widget != null && index >= 0 && index < widget.getTabCount()) {
			widget.focusCurrentTab(index);
		}
	}
}
