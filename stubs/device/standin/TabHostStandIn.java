// Stands in for the phone's TabHost under Robolectric: Robolectric's own shadow keeps the tabs but
// leaves the TabWidget empty, so a tab host's getTabWidget().getChildAt(i) fails. This one keeps the
// tabs as Robolectric does and puts each tab's indicator view into the TabWidget. Tab activities are
// still not started inside the host. Registered with shadows= in src/test/resources/robolectric.properties.
package device.standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow, with each indicator in the TabWidget and a tap on it selecting
 * its tab (which calls the tab-change listener).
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
		widget.addView(indicator);
		final int index = widget.getTabCount() - 1;
		final TabHost host = (TabHost) realView;
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				host.setCurrentTab(index);
			}
		});
	}
}
