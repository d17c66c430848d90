package com.dalverio.afm.en;

import com.dalverio.afm.en.activity.MainActivity;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;

import start.Host;
import standin.MeterStandIn;

/** The tests' common start: a returning user (setting done, meter known) on the main screen, connected. */
final class Home {
	static Host connected() {
		Host host = new Host(true).withMeter();
		PreferenceManager pm = PreferenceManager.getInstance(host.app);
		Preference p = pm.getSetting();
		p.showTutorial = true;
		p.recentAddress = MeterStandIn.ADDRESS;
		pm.saveSetting(p);
		host.launch(MainActivity.class, null);
		host.idle(3000);
		return host;
	}
}
